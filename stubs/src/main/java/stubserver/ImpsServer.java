/*
 * Stand-in for the IM operator's OMA IMPS (Wireless Village CSP 1.2) server that the messenger
 * MIDlet (003_part) talks to, part 1 of 2: the protocol. XML over HTTP POST at the context
 * "/imps": one WV-CSP-Message per POST, the reply in the response body. It signs users in with
 * the password, keeps session ids, contact lists, block lists,
 * presence, presence-authorisation requests, and passes messages from one signed-in user to
 * another on that user's next Polling-Request; everything in memory (ImpsDirectory).
 * Replies keep to what the client's parser reads (003_part Document, TransactionMessage): the
 * request's TransactionID is echoed, every reply but the Login-Response carries the SessionID in
 * its SessionDescriptor, a <Presence> comes before its <PresenceSubList>, and each transaction
 * is a plain <Transaction>. WBXML requests are not understood (415).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public final class ImpsServer implements HttpHandler {

    private static final String CSP = "xmlns=\"http://www.openmobilealliance.org/DTD/WV-CSP1.2\"";
    private static final String TRC = "xmlns=\"http://www.openmobilealliance.org/DTD/WV-TRC1.2\"";
    private static final String PA = "xmlns=\"http://www.openmobilealliance.org/DTD/WV-PA1.2\"";

    private final ImpsDirectory directory;

    public ImpsServer() throws IOException {
        try (InputStream in = ImpsServer.class.getResourceAsStream("/stubserver/imps/accounts.txt")) {
            directory = new ImpsDirectory(in);
        }
    }

    /** One transaction of a reply: the TransactionID it carries, its mode and its primitive. */
    private static final class Reply {
        final String transactionId;
        final String mode;
        final String primitive;

        Reply(String transactionId, String mode, String primitive) {
            this.transactionId = transactionId;
            this.mode = mode;
            this.primitive = primitive;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if ("GET".equals(exchange.getRequestMethod()) && exchange.getRequestURI().getPath().equals("/imps/subscribe")) {
                // the Subscription-Url the sign-in screen's Subscribe opens in the phone's browser
                byte[] page = ("<html><head><title>Messenger</title></head><body><p>Subscriptions are not sold here."
                        + " This server has " + directory.userCount() + " accounts; sign in with one of them.</p></body></html>")
                        .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            byte[] body = readAll(exchange.getRequestBody());
            if (body.length == 0 || body[0] == 3) {
                exchange.sendResponseHeaders(415, -1);
                return;
            }
            org.w3c.dom.Document request;
            try {
                request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
            } catch (Exception e) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            byte[] answer;
            synchronized (directory) {
                answer = answer(request.getDocumentElement()).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.wv.csp.xml; charset=UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
        } finally {
            exchange.close();
        }
    }

    private String answer(Element message) {
        Element sessionElement = child(message, "Session");
        String sessionId = text(child(child(sessionElement, "SessionDescriptor"), "SessionID"));
        ImpsDirectory.Session session = directory.session(sessionId.isEmpty() ? null : sessionId);
        List<Reply> replies = new ArrayList<>();
        boolean outband = false;
        for (Element transaction : children(sessionElement, "Transaction")) {
            Element descriptor = child(transaction, "TransactionDescriptor");
            String mode = text(child(descriptor, "TransactionMode"));
            String tid = text(child(descriptor, "TransactionID"));
            Element primitive = firstChild(child(transaction, "TransactionContent"));
            String name = primitive == null ? "" : primitive.getTagName();
            if (name.equals("Login-Request")) {
                Object result = login(primitive);
                if (result instanceof ImpsDirectory.Session) {
                    session = (ImpsDirectory.Session) result;
                    sessionId = session.id;
                    replies.add(new Reply(tid, "Response", el("Login-Response", result(200)
                            + textEl("SessionID", session.id) + el("KeepAliveTime", Long.toString(session.ttlSeconds)))));
                } else {
                    replies.add(new Reply(tid, "Response", (String) result));
                }
                outband = true;
            } else if (session == null) {
                // 604: the named session is unknown or over. A request naming no session gets 400:
                // the client sends a GetPresence with an empty SessionID right after a refused or
                // challenged Login-Request, and a 6xx there would end the sign-in it is still in.
                replies.add(new Reply(tid, "Response", status(sessionId.isEmpty() ? 400 : 604)));
            } else if (name.equals("Polling-Request")) {
                replies.addAll(poll(session, tid));
            } else {
                replies.add(new Reply(tid, "Response", request(session, name, primitive, mode)));
            }
        }
        ImpsDirectory.User user = session == null ? null : session.user;
        boolean more = user != null && user.session == session && !user.queue.isEmpty();
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><WV-CSP-Message ")
                .append(CSP).append("><Session><SessionDescriptor>");
        if (outband) {
            out.append("<SessionType>Outband</SessionType>");
        } else {
            out.append("<SessionType>Inband</SessionType>").append(textEl("SessionID", sessionId));
        }
        out.append("</SessionDescriptor>");
        for (Reply r : replies) {
            // Poll T: more transactions wait for this user's next Polling-Request
            out.append("<Transaction><TransactionDescriptor>").append(el("TransactionMode", r.mode))
                    .append(textEl("TransactionID", r.transactionId)).append(more ? "<Poll>T</Poll>" : "")
                    .append("</TransactionDescriptor><TransactionContent ").append(TRC).append(">")
                    .append(r.primitive).append("</TransactionContent></Transaction>");
        }
        return out.append("</Session></WV-CSP-Message>").toString();
    }

    /** A new Session, or the Login-Response primitive of a refusal. */
    private Object login(Element request) {
        ImpsDirectory.User user = directory.user(text(child(request, "UserID")));
        if (user == null) {
            return el("Login-Response", result(531));
        }
        String password = text(child(request, "Password"));
        if (password.isEmpty() || !password.equals(user.password)) {
            return el("Login-Response", result(409));
        }
        long ttl = 600;
        try {
            long asked = Long.parseLong(text(child(request, "TimeToLive")));
            if (asked >= 60 && asked <= 86400) {
                ttl = asked;
            }
        } catch (NumberFormatException e) {
            // no TimeToLive: the server's own
        }
        ImpsDirectory.Session session = directory.open(user, ttl);
        notifyWatchers(directory, user);
        return session;
    }

    /** Hands over the queued transactions, as many as the client takes in one message. */
    private List<Reply> poll(ImpsDirectory.Session session, String tid) {
        List<Reply> replies = new ArrayList<>();
        while (!session.user.queue.isEmpty() && replies.size() < Math.max(1, session.multiTrans)) {
            ImpsDirectory.Queued q = session.user.queue.removeFirst();
            replies.add(new Reply(q.transactionId, "Request", q.primitive));
        }
        if (replies.isEmpty()) {
            replies.add(new Reply(tid, "Response", status(200)));
        }
        return replies;
    }

    private String request(ImpsDirectory.Session session, String name, Element p, String mode) {
        ImpsDirectory.User user = session.user;
        if ("Response".equals(mode)) {
            // the client's answers to server transactions: Status (after a presence notification
            // or an authorisation request) and MessageDelivered; nothing more to do
            return status(200);
        }
        switch (name) {
            case "Service-Request":
                // Every Service-Request gets the same fixed feature set, whatever functions it
                // asks for. A WV-CSP server instead answers with the functions it agrees to, taken
                // from those the client requested.
                return el("Service-Response", result(200) + el("Functions", el("WVCSPFeat",
                        "<FundamentalFeat/><PresenceFeat/><IMFeat/>")));
            case "ClientCapability-Request": {
                // Every capability the client offers is agreed back unchanged, including whatever
                // MultiTrans it names. A WV-CSP server replies with the capabilities it accepts
                // and may lower them. Here only the CIR-related ones are left out.
                StringBuilder agreed = new StringBuilder();
                for (Element c : children(child(p, "CapabilityList"), null)) {
                    String n = c.getTagName();
                    if (n.equals("MultiTrans")) {
                        session.multiTrans = parse(text(c), 1);
                    }
                    // no CIR channel here: the client polls
                    if (!n.equals("SupportedCIRMethod") && !n.startsWith("UDP") && !n.startsWith("TCP")) {
                        agreed.append(textEl(n, text(c)));
                    }
                }
                return el("ClientCapability-Response", el("CapabilityList", agreed.toString()));
            }
            case "GetList-Request": {
                StringBuilder lists = new StringBuilder();
                for (String list : user.lists.keySet()) {
                    lists.append(textEl("ContactList", "wv:" + list));
                }
                if (user.defaultList() != null) {
                    lists.append(textEl("DefaultContactList", "wv:" + user.defaultList()));
                }
                return el("GetList-Response", lists.toString());
            }
            case "CreateList-Request": {
                String list = ImpsDirectory.normalise(text(child(p, "ContactList")));
                if (!list.startsWith(user.id + "/")) {
                    return status(403);
                }
                if (user.lists.containsKey(list)) {
                    return status(701);
                }
                user.lists.put(list, new java.util.LinkedHashMap<String, String>());
                return status(200);
            }
            case "ListManage-Request":
                return listManage(user, p);
            case "GetPresence-Request":
                return getPresence(user, p);
            case "UpdatePresence-Request": {
                Element sub = child(p, "PresenceSubList");
                Element online = child(sub, "OnlineStatus");
                Element availability = child(sub, "UserAvailability");
                Element clientInfo = child(sub, "ClientInfo");
                Element statusText = child(sub, "StatusText");
                if (online != null) {
                    user.onlineStatus = text(child(online, "PresenceValue"));
                }
                if (availability != null) {
                    user.availability = text(child(availability, "PresenceValue"));
                }
                if (clientInfo != null && child(clientInfo, "ClientType") != null) {
                    user.clientType = text(child(clientInfo, "ClientType"));
                }
                if (statusText != null) {
                    user.statusText = text(child(statusText, "PresenceValue"));
                }
                notifyWatchers(directory, user);
                return status(200);
            }
            case "PresenceAuth-User": {
                ImpsDirectory.User asker = directory.user(text(child(p, "UserID")));
                if (asker == null) {
                    return status(531);
                }
                user.asking.remove(asker.id);
                if ("T".equals(text(child(p, "Acceptance")))) {
                    user.allowed.add(asker.id);
                } else {
                    user.allowed.remove(asker.id);
                }
                if (asker.session != null && asker.hasContact(user.id)) {
                    directory.enqueue(asker, el("PresenceNotification-Request", presence(user, asker)), user.id);
                }
                return status(200);
            }
            case "BlockEntity-Request": {
                Element blockList = child(p, "BlockList");
                List<ImpsDirectory.User> changed = new ArrayList<>();
                for (Element id : children(child(blockList, "AddList"), "UserID")) {
                    ImpsDirectory.User other = directory.user(text(id));
                    if (other == null) {
                        return status(531);
                    }
                    user.blocked.add(other.id);
                    changed.add(other);
                }
                for (Element id : children(child(blockList, "RemoveList"), "UserID")) {
                    ImpsDirectory.User other = directory.user(text(id));
                    if (other != null && user.blocked.remove(other.id)) {
                        changed.add(other);
                    }
                }
                for (ImpsDirectory.User other : changed) {
                    if (other.session != null && other.hasContact(user.id)) {
                        directory.enqueue(other, el("PresenceNotification-Request", presence(user, other)), user.id);
                    }
                }
                return status(200);
            }
            case "GetBlockedList-Request": {
                StringBuilder ids = new StringBuilder();
                for (String id : user.blocked) {
                    ids.append(textEl("UserID", "wv:" + id));
                }
                String entities = ids.length() == 0 ? "" : el("EntityList", ids.toString());
                return el("GetBlockedList-Response", el("BlockList", el("InUse", "T") + entities));
            }
            case "SendMessage-Request":
                return sendMessage(user, p);
            case "KeepAlive-Request": {
                long ttl = parse(text(child(p, "TimeToLive")), 0);
                if (ttl >= 60 && ttl <= 86400) {
                    session.ttlSeconds = ttl;
                }
                return el("KeepAlive-Response", result(200) + el("KeepAliveTime", Long.toString(session.ttlSeconds)));
            }
            case "Logout-Request":
                directory.close(session);
                return el("Disconnect", result(200));
            default:
                return status(405); // Service not supported
        }
    }

    private String listManage(ImpsDirectory.User user, Element p) {
        String listId = ImpsDirectory.normalise(text(child(p, "ContactList")));
        Map<String, String> list = user.lists.get(listId);
        if (list == null) {
            return el("ListManage-Response", result(700));
        }
        Element add = child(p, "AddNickList");
        if (add != null) {
            for (Element e : children(add, null)) {
                boolean named = e.getTagName().equals("NickName");
                ImpsDirectory.User contact = directory.user(text(named ? child(e, "UserID") : e));
                if (contact == null) {
                    return el("ListManage-Response", result(531));
                }
                String nick = named ? text(child(e, "Name")) : "";
                list.put(contact.id, nick.isEmpty() ? contact.id : nick);
                // a new watcher: the contact is asked once whether this user may see its presence
                if (!contact.allowed.contains(user.id) && !contact.blocked.contains(user.id)
                        && contact.asking.add(user.id)) {
                    directory.enqueue(contact, el("PresenceAuth-Request", textEl("UserID", "wv:" + user.id)
                            + "<PresenceSubList " + PA + "><OnlineStatus/><ClientInfo/><UserAvailability/></PresenceSubList>"), null);
                }
            }
        }
        Element remove = child(p, "RemoveNickList");
        if (remove != null) {
            for (Element e : children(remove, "UserID")) {
                if (list.remove(ImpsDirectory.normalise(text(e))) == null) {
                    return el("ListManage-Response", result(531));
                }
            }
        }
        String nickList = "";
        if ("T".equals(text(child(p, "ReceiveList")))) {
            StringBuilder nicks = new StringBuilder();
            for (Map.Entry<String, String> entry : list.entrySet()) {
                nicks.append(el("NickName", textEl("Name", entry.getValue()) + textEl("UserID", "wv:" + entry.getKey())));
            }
            nickList = el("NickList", nicks.toString());
        }
        return el("ListManage-Response", result(200) + nickList);
    }

    private String getPresence(ImpsDirectory.User viewer, Element p) {
        List<ImpsDirectory.User> targets = new ArrayList<>();
        Element contactList = child(p, "ContactList");
        if (contactList != null) {
            Map<String, String> list = viewer.lists.get(ImpsDirectory.normalise(text(contactList)));
            if (list == null) {
                return el("GetPresence-Response", result(700));
            }
            for (String id : list.keySet()) {
                targets.add(directory.user(id));
            }
        }
        for (Element u : children(p, "User")) {
            ImpsDirectory.User target = directory.user(text(child(u, "UserID")));
            if (target == null) {
                return el("GetPresence-Response", result(531));
            }
            targets.add(target);
        }
        StringBuilder presences = new StringBuilder();
        for (ImpsDirectory.User target : targets) {
            presences.append(presence(target, viewer));
        }
        return el("GetPresence-Response", result(200) + presences);
    }

    private String sendMessage(ImpsDirectory.User sender, Element p) {
        Element info = child(p, "MessageInfo");
        Element recipient = child(info, "Recipient");
        if (child(recipient, "User") == null) {
            return el("SendMessage-Response", result(800)); // groups: none here
        }
        ImpsDirectory.User to = directory.user(text(child(child(recipient, "User"), "UserID")));
        if (to == null) {
            return el("SendMessage-Response", result(531));
        }
        if (to.blocked.contains(sender.id)) {
            return el("SendMessage-Response", result(532));
        }
        Element data = child(p, "ContentData");
        String content = data == null ? "" : data.getTextContent();
        String type = text(child(info, "ContentType"));
        String messageId = directory.nextMessageId();
        directory.enqueue(to, el("NewMessage", textEl("MessageID", messageId)
                + el("MessageInfo", textEl("ContentType", type.isEmpty() ? "text/plain" : type)
                        + el("ContentEncoding", "None") + el("ContentSize", Integer.toString(content.length()))
                        + el("Recipient", el("User", textEl("UserID", "wv:" + to.id)))
                        + el("Sender", el("User", textEl("UserID", "wv:" + sender.id)))
                        + el("Validity", "600"))
                + textEl("ContentData", content)), null);
        return el("SendMessage-Response", result(200) + textEl("MessageID", messageId));
    }

    /** The target's <Presence> as the viewer may see it. */
    private static String presence(ImpsDirectory.User target, ImpsDirectory.User viewer) {
        String id = textEl("UserID", "wv:" + target.id);
        if (target != viewer && !target.allowed.contains(viewer.id)) {
            return el("Presence", id); // not allowed: no attributes
        }
        StringBuilder sub = new StringBuilder();
        if (target.session != null && !target.blocked.contains(viewer.id)) {
            sub.append(el("OnlineStatus", el("Qualifier", "T") + textEl("PresenceValue", target.onlineStatus)));
            sub.append(el("ClientInfo", el("Qualifier", "T") + textEl("ClientType", target.clientType)));
            sub.append(el("UserAvailability", el("Qualifier", "T") + textEl("PresenceValue", target.availability)));
            if (target.statusText != null && !target.statusText.isEmpty()) {
                sub.append(el("StatusText", el("Qualifier", "T") + textEl("PresenceValue", target.statusText)));
            }
        } else {
            // offline, or the viewer is blocked and sees the target as offline
            sub.append(el("OnlineStatus", el("Qualifier", "T") + el("PresenceValue", "F")));
            sub.append(el("UserAvailability", el("Qualifier", "T") + el("PresenceValue", "NOT_AVAILABLE")));
        }
        return el("Presence", id + "<PresenceSubList " + PA + ">" + sub + "</PresenceSubList>");
    }

    /** Queues the user's presence for every signed-in user who has it in a contact list. */
    static void notifyWatchers(ImpsDirectory directory, ImpsDirectory.User user) {
        for (ImpsDirectory.User watcher : directory.watchers(user)) {
            directory.enqueue(watcher, el("PresenceNotification-Request", presence(user, watcher)), user.id);
        }
    }

    private static String status(int code) {
        return el("Status", result(code));
    }

    private static String result(int code) {
        String description = code == 200 ? "Successfully completed" : "Error";
        return el("Result", el("Code", Integer.toString(code)) + el("Description", description));
    }

    private static String el(String name, String content) {
        return content.isEmpty() ? "<" + name + "/>" : "<" + name + ">" + content + "</" + name + ">";
    }

    private static String textEl(String name, String value) {
        return el(name, escape(value));
    }

    private static String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&apos;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    private static int parse(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Element firstChild(Element parent) {
        List<Element> all = children(parent, null);
        return all.isEmpty() ? null : all.get(0);
    }

    private static Element child(Element parent, String name) {
        List<Element> all = children(parent, name);
        return all.isEmpty() ? null : all.get(0);
    }

    /** Child elements of that name (any name if null); none for a null parent. */
    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        if (parent != null) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && (name == null || ((Element) n).getTagName().equals(name))) {
                    result.add((Element) n);
                }
            }
        }
        return result;
    }

    private static String text(Element e) {
        return e == null ? "" : e.getTextContent().trim();
    }
}
