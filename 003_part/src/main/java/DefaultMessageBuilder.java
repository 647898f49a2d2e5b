/**
 * Builds requests in the compact binding that WvMessage reads (encType 0), one line each:
 * "WV1 0/1 TransactionID SessionID Code key=value ...". A request whose response has a type code
 * takes that code reversed (Login-Request LR for Login-Response RL, GetList-Request GL for LG);
 * the others have codes of their own (UP UpdatePresence, PL Polling, AU PresenceAuth-User, BE
 * BlockEntity, MD MessageDelivered, ST Status, LO Logout, UI InviteUser-Response, TS StopSearch).
 * Keys are the short names TransactionMessage uses where it has one. Values are escaped as
 * WvMessage reads them.
 */
public final class DefaultMessageBuilder extends ProtocolMessage {

	/**
	 * The builders below read the inherited token and xml fields.
	 */
	public DefaultMessageBuilder(String requestId) {
		super(requestId);
	}

	public final byte[] buildClientCapabilityRequest() {
		// Config value 123 is the CIR mask. Without xml, getCapability gives a parenthesised list
		// of short codes, or an empty string when no bit is set, and then SC is left out.
		String methods = Dispatcher.getCapability(Config.getInt((short) 123), false);
		// SC is appended raw because param would escape its parentheses and space.
		return message("CP", param("CT", "MP") + param("DM", "P") + param("AT", "text/plain") + param("AL", "1024")
			+ param("SB", "HTTP") + param("MT", "3") + param("PS", "4024") + (methods.length() > 0 ? " SC=" + methods : ""));
	}

	public final byte[] buildKeepAliveRequest(String validity) {
		// An empty validity leaves TL out altogether.
		return message("KA", validity.length() > 0 ? param("TL", validity) : "");
	}

	public final byte[] buildPresenceAuthUser(String user, boolean flag) {
		return message("AU", param("UI", user) + param("AC", flag));
	}

	public final byte[] buildGetListRequest() {
		return message("GL", "");
	}

	public final byte[] buildPollingRequest(String name) {
		// The transaction ID is empty and escape keeps it empty, so the line starts "WV1 0/1 "
		// followed by a second space and then the token.
		return line("", token, "PL", "");
	}

	public final byte[] buildStopSearchRequest(String searchId) {
		return message("TS", param("SD", searchId));
	}

	public final byte[] buildServiceRequest() {
		return message("SQ", param("AF", true));
	}

	public final byte[] buildInviteRequest(String inviteType, String groupId, String inviteNote, String[] members, String screenName) {
		StringBuffer recipients = new StringBuffer();
		// Null members are skipped. The first member kept opens with "(" and each later one
		// follows a space, so a and b give "(a b". The list is closed where RC is added.
		for(int i = 0; i < members.length; i++) {
			if(members[i] != null)
				recipients.append(recipients.length() == 0 ? "(" : " ").append(escape(members[i]));
		}
		// A null inviteNote drops IN, because param returns nothing for null. RC is added raw
		// because each member is already escaped.
		String params = param("II", xml) + param("IT", inviteType) + param("IN", inviteNote)
			+ (recipients.length() > 0 ? " RC=" + recipients + ")" : "");
		// GI and SN are sent only when a group ID is given.
		if(groupId != null)
			params += param("GI", groupId) + param("SN", screenName);
		return message("IR", params + param("VA", "600"));
	}

	public final byte[] buildInviteUserResponse(String groupId, String inviteId, String screenName, String clientId, boolean flag) {
		String params = param("II", inviteId) + param("AC", flag) + param("SE", wv(clientId));
		if(groupId != null)
			params += param("SN", screenName) + param("GI", groupId);
		return message("UI", params);
	}

	public final byte[] buildListManageRequest(String opCode, String listId, String nick, String userId) {
		// The wv: prefix is added only if it is missing, so "friends" becomes "wv:friends". Case
		// is kept, unlike with wv.
		String params = param("CL", listId.startsWith("wv:") ? listId : "wv:" + listId);
		// An empty opCode sends only CL with RL=T.
		if(Config.isEmpty(opCode)) {
			return message("LM", params + param("RL", true));
		}
		if(opCode.equals("AddNickList")) {
			// With a nick, AN=(nick user) is sent with each part escaped. Without one, AN holds
			// the user ID alone. Any other opCode adds nothing but CL and RL=F.
			params += Config.isEmpty(nick) ? param("AN", userId) : " AN=(" + escape(nick) + " " + escape(userId) + ")";
		} else if(opCode.equals("RemoveNickList")) {
			params += param("RN", userId);
		}
		return message("LM", params + param("RL", false));
	}

	public final byte[] buildCreateListRequest(String user) {
		return message("CL", param("CL", user.startsWith("wv:") ? user : "wv:" + user));
	}

	public final byte[] buildUpdatePresenceRequest(String onlineStatus, String availability, String imi, String statusText, String note,
			boolean wireless, String inviteListUser, boolean clientInfo, boolean summary, boolean flag) {
		// A non-empty status text sends TX alone and no other key.
		if(!Config.isEmpty(statusText))
			return message("UP", param("TX", statusText));
		String params = "";
		if(!Config.isEmpty(onlineStatus))
			params += param("OS", onlineStatus);
		if(clientInfo)
			params += param("CT", "MP");
		if(!Config.isEmpty(availability))
			params += param("UA", availability);
		return message("UP", params);
	}

	public final byte[] buildGetPresenceRequest(String nick, String list) {
		// An empty nick selects a whole list by CL, and otherwise one user by UI. PA is appended
		// raw so its parentheses and spaces stay unescaped.
		String who = Config.isEmpty(nick) ? param("CL", list.startsWith("wv:") ? list : "wv:" + list) : param("UI", wv(nick));
		return message("GP", who + " PA=(OS CT UA)");
	}

	public final byte[] buildSendMessageRequest(String sender, String recipient, String text, String contentType, String encoding) {
		// SZ counts the chars of text before escaping. For example, "hi there" gives SZ=8, while
		// MC carries hi%20there.
		String params = param("TY", contentType == null ? "text/plain" : contentType)
			+ param("EN", encoding == null ? "None" : encoding) + param("SZ", Integer.toString(text.length()));
		// A recipient containing a slash goes out unchanged as GI. Any other is normalised by wv,
		// so Bob becomes RC=wv:bob.
		params += recipient.indexOf("/") != -1 ? param("GI", recipient) : param("RC", wv(recipient));
		return message("SM", params + param("SE", wv(sender)) + param("VA", "600") + param("MC", text));
	}

	public final byte[] buildGetBlockedListRequest() {
		return message("GB", "");
	}

	public final byte[] buildBlockEntityRequest(boolean inUse, boolean add, String user) {
		// The add flag picks the key: AD when true, RM when false.
		return message("BE", param("IU", inUse) + param(add ? "AD" : "RM", user));
	}

	public final byte[] buildMessageDelivered(String transactionId, String messageId) {
		// This line carries the caller's transaction ID instead of the inherited xml.
		return line(transactionId, token, "MD", param("MI", messageId));
	}

	public final byte[] buildLoginRequest(String user, String password, String digestSchema, String digestBytes, String validity, String clientId) {
		// CI comes from config value 134. PW, DS and DB are each added only when their value is
		// non-empty.
		String params = param("UI", wv(user)) + param("CI", Config.getString((short) 134));
		if(!Config.isEmpty(password))
			params += param("PW", password);
		if(!Config.isEmpty(digestSchema))
			params += param("DS", digestSchema);
		if(!Config.isEmpty(digestBytes))
			params += param("DB", digestBytes);
		// validity must not be null here, since length() is called on it directly.
		if(validity.length() > 0)
			params += param("TL", validity);
		// The session field is empty rather than token.
		return line(xml, "", "LR", params);
	}

	public final byte[] buildLogoutRequest(boolean ack) {
		return message("LO", "");
	}

	public final byte[] buildSearchRequest(String searchElement, String searchString, int limit, String searchId, int index) {
		// With both an element and a string, it sends SP=(element string) and the limit SL.
		// Otherwise it sends SD with searchId and SX with index.
		if(!Config.isEmpty(searchElement) && !Config.isEmpty(searchString))
			return message("SR", " SP=(" + escape(searchElement) + " " + escape(searchString) + ")" + param("SL", Integer.toString(limit)));
		return message("SR", param("SD", searchId) + param("SX", Integer.toString(index)));
	}

	public final byte[] buildStatusResponse(String transactionId) {
		// The ST group is already in its final form, so it is appended raw.
		return line(transactionId, token, "ST", " ST=(200 OK)");
	}

	private byte[] message(String code, String params) {
		return line(xml, token, code, params);
	}

	private static byte[] line(String transactionId, String sessionId, String code, String params) {
		// code and params are not escaped again. Each param already starts with a space and holds
		// escaped values. Config.encode turns the finished line into the bytes returned.
		return Config.encode("WV1 0/1 " + escape(transactionId) + " " + escape(sessionId) + " " + code + params);
	}

	private static String param(String key, String value) {
		// A null value drops both the key and its value, so optional fields can be passed straight
		// through.
		return value == null ? "" : " " + key + "=" + escape(value);
	}

	private static String param(String key, boolean value) {
		// Booleans are written as T or F.
		return " " + key + "=" + (value ? "T" : "F");
	}

	// "wv:" and lower case, as the XML builder writes user IDs
	private static String wv(String id) {
		// The whole ID is lower-cased, so Alice becomes wv:alice.
		return (id.startsWith("wv:") ? id : "wv:" + id).toLowerCase();
	}

	private static String escape(String s) {
		// null escapes to an empty string, which leaves an empty field between the spaces of a
		// line.
		if(s == null)
			return "";
		StringBuffer sb = new StringBuffer(s.length());
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Only percent, space, parentheses, equals, CR and LF are escaped, as % and upper-case
			// hex. Space 0x20 gives %20, and LF 0x0A gives %0A because codes below 16 get a
			// leading zero.
			if("% ()=\r\n".indexOf(c) != -1)
				sb.append(c < 16 ? "%0" : "%").append(Integer.toHexString(c).toUpperCase());
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
