/*
 * Turns one transaction XML string into a typed message by plain string searches rather than an
 * XML parser. On construction parseHeader takes the TransactionContent element into text, reads
 * the name of its first tag, sets a two-letter typeCode and runs the matching process method,
 * which stores extracted values with putValue under short keys, often as nested Vectors. Repeated
 * elements are walked through the remaining field: an advancing getter starts the walk and
 * getNextField reads the next element and, when asked, cuts past its closing tag.
 */
import java.util.Vector;

/**
 * Protocol message parsed from a transaction XML payload.
 */
public final class TransactionMessage extends Document {
	/**
	 * Cursor for walking repeated elements; it stays null until getFieldAdvancing or
	 * getNestedFieldAdvancing sets it, so getNextField and its nested forms may only follow one of
	 * those.
	 */
	private String remaining = null;

	/**
	 * Parsing happens inside the constructor and reads the inherited title, so it must come after
	 * the superclass call.
	 */
	public TransactionMessage(String data) {
		super(data, (short) 1);
		parseHeader();
	}

	/**
	 * Looks up TransactionID inside TransactionDescriptor once and caches it in status; an empty
	 * result is cached too, since only null triggers the lookup.
	 */
	public final String getName() {
		if (status == null)
			status = extractTag(extractTag(title, "TransactionDescriptor"), "TransactionID");

		return status;
	}

	public final String getDescription() {
		if (statusDetail == null) {
			String sessionID = "";
			sessionID = extractTag(title, "SessionID");
			statusDetail = sessionID;
		}

		return statusDetail;
	}

	public final void refresh() {
	}

	private void parseHeader() {
		String message = "";
		text = extractTag(title, "TransactionContent");

		// Takes the first tag of the content: for '<Status/>' the text between '<' and '>' is
		// 'Status/', and turning '/' into a space lets the same cut at ' ' that drops attributes
		// also drop the slash.
		int end = text.indexOf(">");
		int beg = text.indexOf("<") + 1;
		message = text.substring(beg, end);
		message = Config.substringBefore(message.replace('/', ' '), ' ');

		mapMessageType(message);

		String p;
		// Poll is read from the whole transaction, not just its content; only T, in either case,
		// sets closed.
		if (!Config.isEmpty(p = extractTag(title, "Poll"))) {
			if (p.toUpperCase().equals("T"))
				closed = true;
		}

		checkResultCode();
	}

	/**
	 * A name not listed leaves typeCode untouched and runs no processor; a listed name runs its
	 * processor before typeCode is assigned.
	 */
	private void mapMessageType(String m) {
		if (m.equals("ClientCapability-Response")) {
			processClientCapability();
			typeCode = "PC";
		} else if (m.equals("Login-Response")) {
			processLogin();
			typeCode = "RL";
		} else if (m.equals("GetAttributeList-Response")) {
			typeCode = "AG";
		} else if (m.equals("NewMessage")) {
			processNewMessage();
			typeCode = "NM";
		} else if (m.equals("GetBlockedList-Response")) {
			processBlockedList();
			typeCode = "BG";
		} else if (m.equals("SendMessage-Response")) {
			typeCode = "MS";
		} else if (m.equals("Disconnect")) {
			typeCode = "DI";
		} else if (m.equals("PresenceNotification-Request")) {
			processPresence();
			typeCode = "PN";
		} else if (m.equals("Invite-Response")) {
			processInviteResponse();
			typeCode = "RI";
		} else if (m.equals("GetSPInfo-Response")) {
			typeCode = "SG";
		} else if (m.equals("GetPresence-Response")) {
			processPresence();
			typeCode = "PG";
		} else if (m.equals("CancelAuth-Request")) {
			typeCode = "CR";
		} else if (m.equals("PresenceAuth-Request")) {
			processPresenceAuth();
			typeCode = "PR";
		} else if (m.equals("CancelInviteUser-Request")) {
			typeCode = "CU";
		} else if (m.equals("InviteUser-Request")) {
			processInviteUser();
			typeCode = "IU";
		} else if (m.equals("ListManage-Response")) {
			processListManage();
			typeCode = "ML";
		} else if (m.equals("GetMessageList-Response")) {
			typeCode = "RM";
		} else if (m.equals("CancelInvite-Request")) {
			typeCode = "CI";
		} else if (m.equals("DeliveryReport-Request")) {
			typeCode = "DR";
		} else if (m.equals("GetGroupProps-Response")) {
			typeCode = "RG";
		} else if (m.equals("GetWatcherList-Response")) {
			typeCode = "WG";
		} else if (m.equals("GetMessage-Response")) {
			typeCode = "MX";
		} else if (m.equals("SubscribeGroupNotice-Response")) {
			typeCode = "US";
		} else if (m.equals("RejectList-Response")) {
			typeCode = "ER";
		} else if (m.equals("LeaveGroup-Response")) {
			processLeaveGroup();
			typeCode = "UL";
		} else if (m.equals("GetList-Response")) {
			processContactList();
			typeCode = "LG";
		} else if (m.equals("Search-Response")) {
			processSearch();
			typeCode = "RS";
		} else if (m.equals("CreateList-Response")) {
			typeCode = "LC";
		} else if (m.equals("GroupChangeNotice")) {
			processGroupChange();
			typeCode = "GG";
		} else if (m.equals("KeepAlive-Response")) {
			typeCode = "AK";
		} else if (m.equals("GetGroupMembers-Response")) {
			typeCode = "MG";
		} else if (m.equals("Service-Response")) {
			typeCode = "QS";
		} else if (m.equals("JoinGroup-Response")) {
			processJoinGroup();
			typeCode = "GJ";
		} else if (m.equals("Status")) {
			typeCode = "ST";
		}
	}

	/**
	 * Returns the text between the end of the first opening tag and the first closing tag, or
	 * empty if either is absent. For '<B id="1">hi</B>' and tag B, loc1 finds '<B', loc2 lands
	 * just past the next '>', loc0 finds '</B>', giving 'hi'; child tags stay in the result.
	 */
	private static String extractTag(String source, String tag) {
		int loc0 = source.indexOf("</" + tag + ">");
		int loc1 = source.indexOf("<" + tag);
		int loc2 = source.indexOf(">", loc1);
		loc2 += 1;
		if (loc1 == -1 || loc0 == -1)
			return "";

		return source.substring(loc2, loc0);
	}

	private final String getField(String tag) {
		return extractTag(text, tag);
	}

	private final String getNestedField(String external, String internal) {
		String tmpExternal = extractTag(text, external);
		return extractTag(tmpExternal, internal);
	}

	/**
	 * Returns everything after the first closing tag of chunk, or empty if there is none; for
	 * '<U>a</U><U>b</U>' and chunk U it returns '<U>b</U>'.
	 */
	private static String stripElement(String source, String chunk) {
		int loc0 = source.indexOf("</" + chunk + ">");
		int loc1 = source.indexOf(">", loc0);
		loc1 += 1;

		if (loc0 == -1)
			return "";

		return source.substring(loc1);
	} 

	/**
	 * Reads the first element from text and resets the cursor: with truth it points just past that
	 * element, without it at all of text, so a following non-advancing read sees the same element
	 * again.
	 */
	private String getFieldAdvancing(String for_this, boolean truth) {
		if (truth)
			remaining = stripElement(text, for_this);
		else remaining = text;

		return extractTag(text, for_this);
	}

	/**
	 * Reads from the cursor; truth moves it past the element just read, while false leaves it so
	 * another field of the same element can be read next.
	 */
	private String getNextField(String tag, boolean truth) {
		String result = extractTag(remaining, tag);
		if (truth)
			remaining = stripElement(remaining, tag);

		return result;
	}

	private final String getNestedFieldAdvancing(String external, String internal, boolean truth) {
		String tmpExternal = getFieldAdvancing(external, truth);
		return extractTag(tmpExternal, internal);
	}

	private final String getNestedNextField(String external, String internal, boolean truth) {
		String tmpExternal = getNextField(external, truth);
		return extractTag(tmpExternal, internal);
	}

	/**
	 * Reads a value two levels inside the element at the cursor and turns any exception from the
	 * index arithmetic into an empty string.
	 */
	private final String getSafeField(String bigLabel, String middleLabel, String littleLabel, boolean truth) {
		String result = "";
		try {
			String bigNest = getNestedNextField(bigLabel, middleLabel, truth);
			result = extractTag(bigNest, littleLabel);
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Builds a message from whatever follows the first closing Transaction tag when that remainder
	 * holds another '<Transaction>' element, giving it this message's SessionID; otherwise returns
	 * null.
	 */
	public final Document copy() {
		TransactionMessage msg = null;
		String origin;
		if (((origin = stripElement(title, "Transaction")) != null) && (origin.indexOf("<" + "Transaction" + ">") != -1)) {
			msg = new TransactionMessage(origin);
			msg.statusDetail = getDescription();
		}

		return msg;
	}

	private final void checkResultCode() {
		String tmpCode = "";
		if (!Config.isEmpty(tmpCode = getNestedField("Result", "Code")))
			putValue("ST", tmpCode);
	}

	private final void processLogin() {
		String alive = getField("KeepAliveTime");
		String digest = getField("DigestSchema");
		String nonce = getField("Nonce");

		putValue("KA", alive);
		putValue("DI", digest);
		putValue("NO", nonce);
	}

	private final void processClientCapability() {
		Vector temp = new Vector();
		Vector result = new Vector();
		// Reads the first method and advances; the loop ends when a read finds no further element
		// and returns empty.
		String method = getFieldAdvancing("SupportedCIRMethod", true);
		boolean anyTCP = false;

		while (method.length() > 0) {
			// the table holds code/method-name pairs
			for (int z = 0; z < ProtocolTables.cirMethods.length; z += 2) {
				// Names sit at odd indexes with their code just before; a name missing from the
				// table adds nothing, and anyTCP is set only when STCP is in the table.
				if (ProtocolTables.cirMethods[z+1].equals(method)) {
					temp.addElement(ProtocolTables.cirMethods[z]);
					if (method.equals("STCP"))
						anyTCP = true;
				}
			}
			method = getNextField("SupportedCIRMethod", true);
		}

		// AP holds a Vector of [key, value] pairs: always ['SC', codes], plus ['TA', address] and
		// ['TP', port] when STCP matched.
		Vector tElement = new Vector();
		tElement.addElement("SC");
		tElement.addElement((Object) temp);
		result.addElement((Object) tElement);

		if (anyTCP) {
			Vector hElement = new Vector();
			Vector pElement = new Vector();
			hElement.addElement("TA");
			hElement.addElement(getField("TCPAddress"));
			pElement.addElement("TP");
			pElement.addElement(getField("TCPPort"));
			result.addElement((Object) hElement);
			result.addElement((Object) pElement);
		}

		putValue("AP", result);
	}

	private final void processContactList() {
		String defaultList = getField("DefaultContactList");
		// The false flag leaves the cursor at the start of text; ContactList is stored as its
		// inner text, child tags included.
		String contactList = getFieldAdvancing("ContactList", false);

		if (!Config.isEmpty(defaultList))
			putValue("DC", defaultList);
		if (!Config.isEmpty(contactList))
			putValue("CL", contactList);
	}

	private final void processListManage() {
		Vector result = new Vector(10);
		boolean hasNick = true;
		String nick = null;
		String user = null;

		// Without any NickName element the entries are bare UserID elements, and each entry uses
		// the user ID as its nick too.
		if (text.indexOf("<NickName>") == -1)
			hasNick = false;

		if (hasNick) {
			// The Name read must not advance, so the UserID read that follows comes from the same
			// NickName element; the UserID read then moves past it.
			nick = getNestedFieldAdvancing("NickName", "Name", false);
			user = getNestedFieldAdvancing("NickName", "UserID", true);
		} else {
			user = nick = getFieldAdvancing("UserID", true);
		}

		while (user.length() > 0) {
			Vector temp = new Vector(2);
			temp.addElement((Object) nick);
			temp.addElement((Object) user);
			result.addElement((Object) temp);
			if (hasNick) {
				nick = getNestedNextField("NickName", "Name", false);
				user = getNestedNextField("NickName", "UserID", true);
			} else {
				user = nick = getNextField("UserID", true);
			}
		}

		putValue("UN", result);
	}

	private void processPresence() {
		Vector result = new Vector(10);
		// This first read leaves the cursor at the start of text, so the three reads below see the
		// first Presence element.
		String user = getNestedFieldAdvancing("Presence", "UserID", false);

		while (user.length() > 0) {
			String tmp = null;
			String negation = null;
			int type = 0;

			Vector presence = new Vector(3);
			for (int i = 0; i < 3; i++) {
				Vector pair = new Vector(2);
				boolean flag = false;
				// advance past the current Presence element on the last lookup
				if (i == 2)
					flag = true;

				switch (i) {
					case (0) : {
						pair.addElement("OS");
						pair.addElement(this.getSafeField("Presence", "OnlineStatus", "PresenceValue", flag));
						presence.addElement((Object) pair);
						break;
					}
					case (1) : {
						pair.addElement("UA");
						String tmpAvail = "";
						tmpAvail = this.getSafeField("Presence", "UserAvailability", "PresenceValue", flag);
						// Availability is compared ignoring case and shortened to AV, DI or NA;
						// anything else, including empty, is stored as is.
						if (tmpAvail.toUpperCase().equals("AVAILABLE"))
							tmpAvail = "AV";
						else if (tmpAvail.toUpperCase().equals("DISCREET"))
							tmpAvail = "DI";
						else if (tmpAvail.toUpperCase().equals("NOT_AVAILABLE"))
							tmpAvail = "NA";
						pair.addElement(tmpAvail);
						presence.addElement(pair);
						break;
					}   
					case (2) : {
						pair.addElement("CT");
						String clientType = "";
						clientType = this.getSafeField("Presence", "ClientInfo", "ClientType", flag);
						if (clientType.equals("MOBILE_PHONE"))
							clientType = "MP";
						else if (clientType.equals("COMPUTER"))
							clientType = "CO";
						else if (clientType.equals("PDA"))
							clientType = "PD";
						else if (clientType.equals("CLI"))
							clientType = "CL";
						pair.addElement(clientType);
						presence.addElement((Object) pair);
						break;
					}   
				}
			}
			// Each entry is [user, [['OS', status], ['UA', availability], ['CT', client type]]];
			// the next UserID is read without advancing because the third read above already moved
			// past the current Presence.
			Vector pValue = new Vector(2);
			pValue.addElement((Object) user);
			pValue.addElement((Object) presence);
			user = getNestedNextField("Presence", "UserID", false);
			result.addElement((Object) pValue);
		}

		putValue("PR", result);
	}

	private void processNewMessage() {
		// A non-empty sender UserID goes to SE; otherwise [SName, GroupID] from Sender goes to SN.
		String name = getNestedField("Sender", "UserID");
		if (!Config.isEmpty(name)) {
			putValue("SE", name);
		} else {
			Vector temp = new Vector(2);
			name = getNestedField("Sender", "SName");
			temp.addElement((Object) name);
			String gi = getNestedField("Sender", "GroupID");
			temp.addElement((Object) gi);
			putValue("SN", temp);
		}

		putValue("ContentType", getNestedField("MessageInfo", "ContentType"));
		putValue("ContentEncoding", getNestedField("MessageInfo", "ContentEncoding"));
		putValue("ContentSize", getNestedField("MessageInfo", "ContentSize"));

		putValue("MC", Document.wrapText(getField("ContentData"), 0));
		putValue("MI", getField("MessageID"));
	}

	private void processPresenceAuth() {
		String name = getField("UserID");
		putValue("UI", name);
	}

	private void processInviteResponse() {
		putValue("II", getField("InviteID"));

		Vector temp = new Vector(2);
		String name = getNestedField("Sender", "SName");
		temp.addElement((Object) name);

		String gi = getNestedField("Sender", "GroupID");
		temp.addElement((Object) gi);

		putValue("SN", temp);
		putValue("UI", getField("Sender"));
		putValue("GI", getField("GroupID"));
		putValue("AC", getField("Acceptance"));
	}

	private void processInviteUser() {
		Vector result = new Vector(2);
		// A Group element inside Sender makes SN [SName, GroupID] from Sender; otherwise SN is
		// [UserID, ClientID] from User.
		boolean group = (getNestedField("Sender", "Group").length() > 0);

		if (group) {
			result.addElement(getNestedField("Sender", "SName"));
			result.addElement(getNestedField("Sender", "GroupID"));
		} else {
			result.addElement(getNestedField("User", "UserID"));
			result.addElement(getNestedField("User", "ClientID"));
		}

		putValue("SN", result);
		putValue("GI", getField("GroupID"));
		putValue("IR", getField("InviteNote"));
		putValue("II", getField("InviteID"));
		putValue("IT", getField("InviteType"));
	}

	private void processLeaveGroup() {
		putValue("GI", getField("GroupID"));
	}

	private void processGroupChange() {
		putValue("GI", getField("GroupID"));

		// A non-empty Joined element yields JU from each Mapping's first SName; otherwise LU is
		// built from each Left element's first SName, each list in document order.
		if (getField("Joined").length() > 0) {
			Vector results = new Vector(5);
			String name = getNestedFieldAdvancing("Mapping", "SName", true);

			while (name.length() > 0) {
				results.addElement(name);
				name = getNestedNextField("Mapping", "SName", true);
			}

			putValue("JU", results);
		} else {
			Vector results = new Vector(5);
			String name = getNestedFieldAdvancing("Left", "SName", true);

			while (name.length() > 0) {
				results.addElement(name);
				name = getNestedNextField("Left", "SName", true);
			}

			putValue("LU", results);
		}
	}

	private void processJoinGroup() {
		Vector results = new Vector(5);
		String name = getNestedFieldAdvancing("ScreenName", "SName", true);

		while (name.length() > 0) {
			results.addElement(name);
			name = getNestedNextField("ScreenName", "SName", true);
		}

		putValue("JU", results);
		putValue("WT", getNestedField("WelcomeNote", "ContentData"));
	}

	private void processSearch() {
		putValue("SD", getField("SearchID"));
		putValue("SF", getField("SearchFindings"));
		putValue("CF", getField("CompletionFlag"));
		putValue("SX", getField("SearchIndex"));

		Vector results = new Vector(10);
		// SR lists every UserID element in the content in order, stopping at the first empty read.
		String userID = getFieldAdvancing("UserID", true);

		while (userID.length() > 0) {
			results.addElement(userID);
			userID = getNextField("UserID", true);
		}

		putValue("SR", results);
	}

	private void processBlockedList() {
		Vector results = new Vector(10);
		String userID = getFieldAdvancing("UserID", true);

		while (userID.length() > 0) {
			results.addElement(userID);
			userID = getNextField("UserID", true);
		}

		putValue("BL", results);
	}
}
