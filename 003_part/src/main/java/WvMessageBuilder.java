/**
 * Builds the XML requests and responses of the WV-CSP 1.2 protocol as encoded bytes. Each public
 * builder assembles its body from element, textElement and elementWithAttributes. buildTransaction
 * or wrapTransaction then nests that body inside TransactionContent, Transaction, Session and
 * WV-CSP-Message and encodes the result with Config.encode. Most requests take their transaction
 * id from the inherited xml field and their session id from the inherited token. Status and
 * delivery responses instead echo a transaction id given by the caller. User ids get the wv:
 * prefix through toWvId, and most are also lower-cased. buildInviteRequest also records the invite
 * in the session's pendingTexts table.
 */
public final class WvMessageBuilder
   extends ProtocolMessage
{
   public WvMessageBuilder(final String id)
   {
      super(id);
   }

   public final byte[] buildLoginRequest(final String nick, final String password, final String digestSchema, final String digestBytes, final String validity, String clientId)
   {
      // The UserID gets the wv: prefix when it lacks one and is lower-cased, so Bob becomes
      // wv:bob.
      String body = textElement("UserID", normalizeUserId(nick));
      // ClientID holds a URL element built from config string 134.
      body += element("ClientID", this.contactUrlElement());

      // Password and the two digest fields are each added only when non-empty.
      if (!Config.isEmpty(password))
      {
         body += textElement("Password", password);
      }

      if (!Config.isEmpty(digestSchema))
      {
         body += textElement("DigestSchema", digestSchema);
      }

      if (!Config.isEmpty(digestBytes))
      {
         body += textElement("DigestBytes", digestBytes);
      }

      // validity must be non-null; an empty value leaves out TimeToLive.
      if (validity.length() > 0)
      {
         body += textElement("TimeToLive", validity);
      }

      // Passing true selects the Outband session descriptor; the fixed SessionCookie element is
      // appended after the body.
      return wrapTransaction("Login-Request", body + element("SessionCookie", "123467"), "Request", super.xml, true);
   }

   public final byte[] buildClientCapabilityRequest()
   {
      String funcClntCapList = "";
      // These capability values are fixed; only the Dispatcher part depends on configuration.
      funcClntCapList += element("ClientType", "MOBILE_PHONE");

      funcClntCapList += element("InitialDeliveryMethod", "P");
      funcClntCapList += element("AcceptedContentType", "text/plain");
      funcClntCapList += element("AcceptedContentLength", "1024");
      funcClntCapList += element("SupportedBearer", "HTTP");
      funcClntCapList += element("MultiTrans", "3");
      funcClntCapList += element("ParserSize", "4024");

      int capabilityFlags = Config.getInt((short)123);
      // Appends whatever Dispatcher.getCapability returns for the configured flag value.
      funcClntCapList += Dispatcher.getCapability(capabilityFlags, true);

      funcClntCapList = element("CapabilityList", funcClntCapList);
      return buildTransaction("ClientCapability-Request", funcClntCapList);
   }

   public final byte[] buildServiceRequest()
   {
      StringBuffer stringBuffer = new StringBuffer();
      // Every feature element here gets empty content, so each one is written as a self-closing
      // tag.
      String features = new StringBuffer().append(element("FundamentalFeat", stringBuffer.toString())).append(element("PresenceFeat", "")).append(element("IMFeat", "")).append(element("GroupFeat", "")).toString();
      String functions = element("Functions", element("WVCSPFeat", features));
      // AllFunctionsRequest with T follows the Functions element.
      return buildTransaction("Service-Request", functions + element("AllFunctionsRequest", "T"));
   }

   public final byte[] buildKeepAliveRequest(final String validity)
   {
      // An empty validity leaves the body empty, which makes the request element self-closing.
      String str = validity.length() > 0 ? textElement("TimeToLive", validity) : "";
      return buildTransaction("KeepAlive-Request", str);
   }

   public final byte[] buildGetPresenceRequest(final String nick, final String clientId)
   {
      // Asks for three presence attributes of one user, or of the contact list when nick is empty.
      return this.buildPresenceRequest(nick, false, clientId, new String[]
      {
           "OnlineStatus", "ClientInfo", "UserAvailability"
      });
   }

   public final byte[] buildPresenceAuthUser(final String nick, final boolean flag)
   {
      String body = textElement("UserID", nick);
      // toYesNo writes the flag as T or F.
      body += element("Acceptance", WvMessageBuilder.toYesNo(flag));
      return buildTransaction("PresenceAuth-User", body);
   }

   public final byte[] buildGetListRequest()
   {
      return buildTransaction("GetList-Request", "");
   }

   public final byte[] buildLogoutRequest(final boolean flag)
   {
      return buildTransaction("Logout-Request", "");
   }

   public final byte[] buildPollingRequest(final String nick)
   {
      // Uses an empty transaction id with an Inband session, unlike buildTransaction, which passes
      // the inherited id.
      return wrapTransaction("Polling-Request", "", "Request", "", false);
   }

   public final byte[] buildInviteUserResponse(final String groupId, final String inviteId, final String validity, final String clientId, final boolean flag)
   {
      // Children appear in this order: InviteID, Acceptance, an empty ResponseNote, Sender, then
      // ScreenName only for a group.
      StringBuffer stringBuffer = new StringBuffer(textElement("InviteID", inviteId));
      stringBuffer.append(element("Acceptance", WvMessageBuilder.toYesNo(flag)));
      stringBuffer.append(element("ResponseNote", ""));
      stringBuffer.append(element("Sender", element("User", textElement("UserID", WvMessageBuilder.normalizeUserId(clientId)))));
      if (groupId != null)
      {
         // SName takes its text from the validity argument.
         String temp = textElement("SName", validity);
         temp += textElement("GroupID", groupId);
         stringBuffer.append(element("ScreenName", temp));
      }

      return buildTransaction("InviteUser-Response", stringBuffer.toString());
   }

   public final byte[] buildInviteRequest(final String inviteType, final String groupId, final String inviteNote, final String[] members, final String screenName)
   {
      // The inherited xml value serves both as InviteID here and, through buildTransaction, as
      // TransactionID.
      StringBuffer sb = new StringBuffer(textElement("InviteID", super.xml));
      sb.append(textElement("InviteType", inviteType));
      StringBuffer recipients = new StringBuffer("");

      if (members != null && members.length > 0 && members[0] != null)
      {
         // Stores the group and the first member under the invite id, joined by a newline: group
         // g1 and member a give g1, newline, a. A null groupId is appended as the text null.
         OzCommunicator.instance.session.pendingTexts.put(super.xml, new StringBuffer().append(groupId).append("\n").append(members[0]).toString());
      }

      // members must be non-null because the loop reads its length; null entries are skipped, and
      // ids are used as given, without normalising.
      for (int i = 0; i < members.length; ++i)
      {
         if (members[i] != null)
         {
            recipients.append(element("User", textElement("UserID", members[i])));
         }
      }

      sb.append(element("Recipient", recipients.toString()));
      // GroupID and ScreenName are added only when groupId is non-null.
      if (groupId != null)
      {
         sb.append(textElement("GroupID", groupId));
      }

      sb.append(textElement("InviteNote", inviteNote));
      if (groupId != null)
      {
         String snameElement = textElement("SName", screenName);
         snameElement += textElement("GroupID", groupId);
         sb.append(element("ScreenName", snameElement));
      }

      // Validity is always 600 here.
      sb.append(element("Validity", "600"));

      return buildTransaction("Invite-Request", sb.toString());
   }

   public final byte[] buildStatusResponse(final String transactionId)
   {
      // Always reports code 200 with the description OK.
      String code = element("Code", "200");
      String description = element("Description", "OK");
      String result = element("Result", code + description);
      // Echoes the caller's transactionId in Response mode instead of using the inherited id.
      return wrapTransaction("Status", result, "Response", transactionId, false);
   }

   public final byte[] buildListManageRequest(final String opCode, final String listId, final String nick, final String userId)
   {
      String str = "wv:";
      String s2 = listId;
      // Adds the wv: prefix only when it is missing: friends becomes wv:friends, and wv:friends
      // stays as it is.
      if (!listId.startsWith(str))
      {
         s2 = new StringBuffer().append(str).append(listId).toString();
      }

      String contactList = textElement("ContactList", s2);
      String str5 = "";
      String receiveList;
      // Any non-empty opCode sets ReceiveList to F, and an opCode other than the two handled adds
      // no list change; an empty or null opCode sends only ReceiveList T.
      if (!isEmpty(opCode))
      {
         if (opCode.equals("AddNickList"))
         {
            // Without a nick only the UserID is added; with one, Name and UserID are wrapped
            // together in NickName.
            if (isEmpty(nick))
            {
               str5 = element("AddNickList", textElement("UserID", userId));
            }
            else
            {
               String name = textElement("Name", nick);
               name += textElement("UserID", userId);

               str5 = element("AddNickList", element("NickName", name));
            }
         }
         else if (opCode.equals("RemoveNickList"))
         {
            str5 = element("RemoveNickList", textElement("UserID", userId));
         }

         receiveList = str5 + "<ReceiveList>F</ReceiveList>";
      }
      else
      {
         receiveList = str5 + "<ReceiveList>T</ReceiveList>";
      }

      return buildTransaction("ListManage-Request", contactList + receiveList);
   }

   public final byte[] buildCreateListRequest(final String s)
   {
      // Gets the wv: prefix but is not lower-cased, unlike normalizeUserId.
      String s2 = WvMessageBuilder.toWvId(s);
      s2 = textElement("ContactList", s2);
      return buildTransaction("CreateList-Request", s2);
   }

   public final byte[] buildUpdatePresenceRequest(final String onlineStatus, final String userAvailability, final String imi, final String statusText, final String note, final boolean wireless, final String inviteListUser, final boolean clientInfo, final boolean summary, boolean flag)
   {
      String correctBody = "";
      boolean textSet = statusText != null && statusText.length() > 0;
      // A non-empty statusText sends only StatusText; the other presence values are used only when
      // it is empty.
      if (textSet)
      {
         String qualifier = element("Qualifier", "T");
         String presenceValue = textElement("PresenceValue", statusText);
         correctBody += element("StatusText", qualifier + presenceValue);
      }
      else
      {
         if (!isEmpty(onlineStatus))
         {
            String qualifier2 = element("Qualifier", "T");
            String value2 = textElement("PresenceValue", onlineStatus);
            correctBody += element("OnlineStatus", qualifier2 + value2);
         }

         // Each attribute is added independently, so any combination of them, or none, may be
         // sent.
         if (clientInfo)
         {
            String qualifier3 = element("Qualifier", "T");
            String value3 = element("ClientType", "MOBILE_PHONE");
            correctBody += element("ClientInfo", qualifier3 + value3);
         }

         if (!isEmpty(userAvailability))
         {
            String qualifier4 = element("Qualifier", "T");
            String userAvailabilityElement = textElement("PresenceValue", userAvailability);
            correctBody += element("UserAvailability", qualifier4 + userAvailabilityElement);
         }
      }

      // When no attribute is chosen, PresenceSubList is self-closing but keeps its namespace
      // attribute.
      return buildTransaction("UpdatePresence-Request", elementWithAttributes("PresenceSubList", correctBody, presenceNamespace()));
   }

   private final byte[] buildPresenceRequest(final String nick, final boolean presenceAuth, final String clientId, final String[] groupIds)
   {
      String str5;
      // An empty nick targets the contact list named by clientId, prefixed but not lower-cased;
      // otherwise a single normalised user is targeted.
      if (Config.isEmpty(nick))
      {
         str5 = textElement("ContactList", WvMessageBuilder.toWvId(clientId));
      }
      else
      {
         str5 = element("User", textElement("UserID", normalizeUserId(nick)));
      }

      String str16 = "";
      if (groupIds != null)
      {
         for (int i = 0; i < groupIds.length; ++i)
         {
            // Each entry of groupIds becomes an empty element named after it, such as a
            // self-closing OnlineStatus.
            str16 += element(groupIds[i], "");
         }
      }

      String str14 = elementWithAttributes("PresenceSubList", str16, presenceNamespace());
      // With presenceAuth true, the request becomes SubscribePresence-Request with AutoSubscribe
      // F.
      if (presenceAuth)
      {
         return buildTransaction("SubscribePresence-Request", str5 + str14 + "<AutoSubscribe>F</AutoSubscribe>");
      }

      return buildTransaction("GetPresence-Request", str5 + str14);
   }

   public final byte[] buildSendMessageRequest(final String sender, final String recipient, final String text, final String contentType, final String contentEncoding)
   {
      String deliveryReport = element("DeliveryReport", "F");
      // ContentType defaults to text/plain and ContentEncoding to None when null; ContentSize
      // counts the characters of text before encoding.
      String contentInfo = new StringBuffer().append(textElement("ContentType", contentType == null ? "text/plain" : contentType))
            .append(textElement("ContentEncoding", contentEncoding == null ? "None" : contentEncoding))
            .append(element("ContentSize", Integer.toString(text.length()))).toString();
      String recipientElement;
      String senderElement;
      // A recipient containing a slash is a group
      if (recipient.indexOf("/") != -1)
      {
         // The GroupID is sent as given, while user recipients and the sender are normalised.
         recipientElement = element("Recipient", element("Group", textElement("GroupID", recipient)));
         senderElement = element("Sender", element("User", textElement("UserID", normalizeUserId(sender))));
      }
      else
      {
         recipientElement = element("Recipient", element("User", textElement("UserID", normalizeUserId(recipient))));
         senderElement = element("Sender", element("User", textElement("UserID", normalizeUserId(sender))));
      }
      // Validity is fixed at 600.
      String messageInfo = element("MessageInfo", contentInfo + recipientElement + senderElement + element("Validity", "600"));
      // The message text is passed through NetRequest.encodeString before it goes into
      // ContentData.
      String contentData = element("ContentData", NetRequest.encodeString(text));
      return buildTransaction("SendMessage-Request", deliveryReport + messageInfo + contentData);
   }

   public final byte[] buildMessageDelivered(final String transactionId, final String messageId)
   {
      // Acknowledges a delivered message by echoing the server's transaction id in Response mode.
      return wrapTransaction("MessageDelivered", textElement("MessageID", messageId), "Response", transactionId, false);
   }

   public static final String toYesNo(final boolean b)
   {
      return b ? "T" : "F";
   }

   public final byte[] buildSearchRequest(final String searchElement, final String searchString, final int limit, final String searchId, final int index)
   {
      StringBuffer stringBuffer = new StringBuffer();
      // When both search fields are set, a new search starts with a limit; otherwise the call
      // continues an earlier search by its id and index.
      if (!Config.isEmpty(searchElement) && !Config.isEmpty(searchString))
      {
         StringBuffer pairBuffer = new StringBuffer(textElement("SearchElement", searchElement));
         pairBuffer.append(textElement("SearchString", searchString));
         stringBuffer.append(element("SearchPairList", pairBuffer.toString()));
         // A limit of 20 gives a SearchLimit element with the text 20.
         stringBuffer.append(element("SearchLimit", String.valueOf(limit)));
      }
      else
      {
         stringBuffer.append(textElement("SearchID", searchId));
         stringBuffer.append(element("SearchIndex", String.valueOf(index)));
      }

      return buildTransaction("Search-Request", stringBuffer.toString());
   }

   public final byte[] buildGetBlockedListRequest()
   {
      return buildTransaction("GetBlockedList-Request", "");
   }

   public final byte[] buildBlockEntityRequest(final boolean flag, final boolean flag2, final String clientId)
   {
      // flag becomes InUse, and flag2 picks AddList over RemoveList for the UserID entry.
      return this.buildBlockList(flag, flag2, "UserID", clientId);
   }

   public final byte[] buildStopSearchRequest(final String searchId)
   {
      return buildTransaction("StopSearch-Request", textElement("SearchID", searchId));
   }

   private byte[] buildTransaction(String msgName, String content)
   {
      // The standard request uses Request mode, the inherited transaction id and an Inband
      // session.
      return wrapTransaction(msgName, content, "Request", super.xml, false);
   }

   /**
    * The result nests as WV-CSP-Message, then Session, which holds SessionDescriptor and
    * Transaction, which holds TransactionDescriptor and TransactionContent around the msgName
    * element; an XML declaration comes first.
    */
   private byte[] wrapTransaction(String msgName, String content,
         String transactionMode, String transactionId, boolean isClientInitiated)
   {
      String openTag = new StringBuffer().append("<").append(msgName).append(">").toString();
      new StringBuffer().append(openTag).append(content).toString();

      // Session Descriptor; an outband session carries no session id
      String sessionDescriptor;
      if (isClientInitiated)
      {
         sessionDescriptor = element("SessionDescriptor", element("SessionType", "Outband"));
      }
      else
      {
         // token is the inherited session id.
         sessionDescriptor = element("SessionDescriptor", element("SessionType", "Inband") + textElement("SessionID", token));
      }

      // Transaction Descriptor with mode
      String transDescriptor = element("TransactionDescriptor", element("TransactionMode", transactionMode) + textElement("TransactionID", transactionId));

      // Transaction Content wrapper with attribs
      String transContent = elementWithAttributes("TransactionContent", element(msgName, content), transactionNamespace());

      // Transaction
      String transaction = element("Transaction", transDescriptor + transContent);

      // Session wrapped in the message element with attribs
      String session = elementWithAttributes("WV-CSP-Message", element("Session", sessionDescriptor + transaction), cspNamespace());

      // The declaration names UTF-8; Config.encode turns the whole string into the returned bytes.
      return Config.encode("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + session);
   }

   private static String element(String elementName, String content)
   {
      return elementWithAttributes(elementName, content, "");
   }

   private static String textElement(String elementName, String value)
   {
      // Values pass through NetRequest.encodeString, and a null value stays null, which gives a
      // self-closing tag; nested element strings go through element instead, so they are not
      // encoded twice.
      return element(elementName, value == null ? null : NetRequest.encodeString(value));
   }

   /**
    * Attributes follow the name after one space; null or empty content gives a self-closing tag,
    * and any other content is placed between an opening and a closing tag.
    */
   private static String elementWithAttributes(String elementName, String content, String attributes)
   {
      StringBuffer stringBuffer = new StringBuffer();

      stringBuffer.append("<");

      stringBuffer.append(elementName);

      if (!Config.isEmpty(attributes))
      {
         stringBuffer.append(" ");
         stringBuffer.append(attributes);
      }

      if (Config.isEmpty(content))
      {
         stringBuffer.append("/>");
      }
      else
      {
         stringBuffer.append(">");

         stringBuffer.append(content);

         stringBuffer.append("</");
         stringBuffer.append(elementName);
         stringBuffer.append(">");
      }

      String elementString = stringBuffer.toString();

      return elementString;
   }

   private static final boolean isEmpty(final String s0)
   {
      // True for a null or zero-length string.
      return s0 == null  ||  s0.length() == 0;
   }

   private final byte[] buildBlockList(final boolean block, final boolean add, final String clientKey, final String clientId)
   {
      // block becomes InUse T or F, add chooses AddList or RemoveList, and clientKey names the
      // element that holds clientId.
      StringBuffer stringBuffer = new StringBuffer(element("InUse", WvMessageBuilder.toYesNo(block)));
      String listName = add ? "AddList" : "RemoveList";
      stringBuffer.append(element(listName, textElement(clientKey, clientId)));

      return buildTransaction("BlockEntity-Request", element("BlockList", stringBuffer.toString()));
   }

   private final String contactUrlElement()
   {
      // The URL value is config string 134, encoded like any other text value.
      String clientIdElement = textElement("URL", Config.getString((short)134));
      return clientIdElement;
   }

   private final String presenceNamespace()
   {
      // xmlns attribute for PresenceSubList elements.
      return "xmlns=\"http://www.openmobilealliance.org/DTD/WV-PA1.2\"";
   }

   private final String transactionNamespace()
   {
      // xmlns attribute for the TransactionContent element.
      return "xmlns=\"http://www.openmobilealliance.org/DTD/WV-TRC1.2\"";
   }

   private final String cspNamespace()
   {
      // xmlns attribute for the outer WV-CSP-Message element.
      return "xmlns=\"http://www.openmobilealliance.org/DTD/WV-CSP1.2\"";
   }

   private static final String normalizeUserId(final String clientId)
   {
      // Lower-cases after prefixing, so Bob becomes wv:bob.
      return toWvId(clientId).toLowerCase();
   }

   private static final String toWvId(final String sn)
   {
      String str = "wv:";
      // The prefix test is case-sensitive, and sn must be non-null.
      if (sn.startsWith(str))
      {
         return sn;
      }
      return new StringBuffer().append(str).append(sn).toString();
   }
}
