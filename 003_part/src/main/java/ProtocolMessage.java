/**
 * Abstract base class for all protocol message builders.
 */
public abstract class ProtocolMessage {
	/**
	 * Kept exactly as passed to the constructor; the abstract builders below take all their other
	 * inputs as parameters.
	 */
	public String xml;
	public String token;

	/**
	 * Captures the session's login name as token once, so OzCommunicator.instance and its session
	 * must already exist when a builder is made, and a later change of login name is not seen by
	 * this object.
	 */
	public ProtocolMessage(String xml) {
		this.xml = xml;
		token = OzCommunicator.instance.session.getLoginName();
	}
	/**
	 * Every builder below returns a finished request as a byte array; the encoding and any use of
	 * xml and token are left to subclasses.
	 */
	public abstract byte[] buildClientCapabilityRequest();
	public abstract byte[] buildKeepAliveRequest(String validity);
	public abstract byte[] buildPresenceAuthUser(String user, boolean accept);
	public abstract byte[] buildGetListRequest();
	public abstract byte[] buildPollingRequest(String name);
	public abstract byte[] buildStopSearchRequest(String searchId);
	public abstract byte[] buildServiceRequest();
	public abstract byte[] buildInviteRequest(String inviteType, String groupId, String inviteNote, String[] members, String screenName);
	public abstract byte[] buildInviteUserResponse(String groupId, String inviteId, String screenName, String clientId, boolean accept);
	public abstract byte[] buildListManageRequest(String opCode, String listId, String nick, String userId);
	public abstract byte[] buildCreateListRequest(String listId);
	/**
	 * Ten positional arguments with four booleans and several strings side by side, so callers
	 * must keep the exact order, since swapped arguments still compile.
	 */
	public abstract byte[] buildUpdatePresenceRequest(String onlineStatus, String availability, String imi, String statusText, String note, boolean wireless, String inviteListUser, boolean clientInfo, boolean summary, boolean flag);
	public abstract byte[] buildGetPresenceRequest(String nick, String list);
	public abstract byte[] buildSendMessageRequest(String sender, String recipient, String text, String contentType, String encoding);
	public abstract byte[] buildGetBlockedListRequest();
	/**
	 * Takes the user as its own argument, separate from the token field captured at construction.
	 */
	public abstract byte[] buildBlockEntityRequest(boolean inUse, boolean add, String user);
	public abstract byte[] buildMessageDelivered(String transactionId, String messageId);
	public abstract byte[] buildLoginRequest(String user, String password, String digestSchema, String digestBytes, String validity, String clientId);
	public abstract byte[] buildLogoutRequest(boolean ack);
	public abstract byte[] buildSearchRequest(String searchElement, String searchString, int limit, String searchId, int index);
	public abstract byte[] buildStatusResponse(String transactionId);
}
