/**
 * Abstract base class for all protocol message builders.
 */
public abstract class ProtocolMessage {
	/**
	 * Raw payload passed in by the subclass; kept as given.
	 */
	public String xml;
	public String token;

	/**
	 * The session token is read once, here, so a message built before the session token changes
	 * keeps the old value.
	 */
	public ProtocolMessage(String xml) {
		this.xml = xml;
		token = OzCommunicator.instance.session.getLoginName();
	}
	public abstract byte[] buildDefaultRequest();
	public abstract byte[] buildSimpleRequest(String attr);
	public abstract byte[] buildFlaggedRequest(String attr, boolean flag);
	public abstract byte[] buildEmptyRequest();
	public abstract byte[] buildLookupRequest(String name);
	public abstract byte[] buildRemoveRequest(String name);
	public abstract byte[] buildListRequest();
	public abstract byte[] buildArrayRequest(String user, String attribute, String outerTag, String[] array, String innerTag);
	public abstract byte[] buildToggleRequest(String key, String type, String friendlyName, String element, boolean flag);
	public abstract byte[] buildQuadRequest(String userID, String attribute, String element, String value);
	public abstract byte[] buildQueryRequest(String username);
	public abstract byte[] buildFullRequest(String form, String user, String name, String alias, String group, boolean required, String text, boolean pr, boolean pf, boolean prc);
	public abstract byte[] buildPairRequest(String attribute, String reference);
	public abstract byte[] buildQuintRequest(String t, String l, String n, String u, String g);
	public abstract byte[] buildStatusRequest();
	/**
	 * Takes its own token argument, separate from the token field captured at construction.
	 */
	public abstract byte[] buildOptionRequest(boolean sgm, boolean cd, String token);
	public abstract byte[] buildTaggedRequest(String tag, String data);
	public abstract byte[] buildSubmitRequest(String attribute, String outerTag, String innerTag, String option, String value, String type);
	public abstract byte[] buildFlagRequest(boolean ack);
	public abstract byte[] buildNumberedRequest(String l, String r, int sc, String o, int pc);
	public abstract byte[] buildRequestByName(String name);
}
