/*
 * Stand-in for the IM operator's OMA IMPS (Wireless Village CSP 1.2) server, part 2 of 2: what the
 * server holds, in memory only. Accounts and their starting contact lists come from
 * stubs/src/main/resources/stubserver/imps/accounts.txt; sessions, contact lists, block lists,
 * presence, presence-authorisation requests and the queue of transactions each user gets on the
 * next poll live here until the server stops. ImpsServer speaks the protocol on top of it.
 */
package stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ImpsDirectory {

    /** One account. Ids are stored the way the client normalises them: lower case, no "wv:". */
    static final class User {
        final String id;
        final String password;
        /** list id ("alice/friends") -> contact id -> nickname, in the order added */
        final Map<String, Map<String, String>> lists = new LinkedHashMap<>();
        final Set<String> blocked = new LinkedHashSet<>();
        /** users this one has allowed to see its presence */
        final Set<String> allowed = new LinkedHashSet<>();
        /** users whose presence-authorisation request this one has not answered */
        final Set<String> asking = new LinkedHashSet<>();
        final LinkedList<Queued> queue = new LinkedList<>();
        String onlineStatus = "T";
        String availability = "AVAILABLE";
        String clientType = "MOBILE_PHONE";
        String statusText;
        Session session;

        User(String id, String password) {
            this.id = id;
            this.password = password;
        }

        String defaultList() {
            return lists.isEmpty() ? null : lists.keySet().iterator().next();
        }

        boolean hasContact(String contact) {
            for (Map<String, String> list : lists.values()) {
                if (list.containsKey(contact)) {
                    return true;
                }
            }
            return false;
        }
    }

    static final class Session {
        final String id;
        final User user;
        long ttlSeconds;
        long lastSeen;
        int multiTrans = 3;

        Session(String id, User user, long ttlSeconds) {
            this.id = id;
            this.user = user;
            this.ttlSeconds = ttlSeconds;
            this.lastSeen = System.currentTimeMillis();
        }
    }

    /** A server-originated transaction waiting for the user's next poll. */
    static final class Queued {
        final String transactionId;
        final String primitive;
        /** for a presence notification: whose presence it carries; else null */
        final String presence;

        Queued(String transactionId, String primitive, String presence) {
            this.transactionId = transactionId;
            this.primitive = primitive;
            this.presence = presence;
        }
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextTransaction = 1;
    private int nextMessage = 1;

    ImpsDirectory(InputStream accounts) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(accounts, StandardCharsets.UTF_8));
        List<String[]> contacts = new ArrayList<>();
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] words = line.split("\\s+");
            String id = normalise(words[0]);
            for (int i = 2; i < words.length; i++) {
                int eq = words[i].indexOf('=');
                if (eq > 0) {
                    contacts.add(new String[] {id, normalise(words[i].substring(eq + 1)), words[i].substring(0, eq)});
                }
            }
            User user = new User(id, words[1]);
            user.lists.put(id + "/friends", new LinkedHashMap<String, String>());
            users.put(id, user);
        }
        for (String[] c : contacts) {
            User owner = users.get(c[0]);
            User contact = users.get(c[1]);
            if (contact != null) {
                owner.lists.get(owner.defaultList()).put(contact.id, c[2]);
                contact.allowed.add(owner.id);
            }
        }
    }

    /** "wv:Bob" and "Bob" are both "bob" (everything up to the first ':' goes, as in the client). */
    static String normalise(String id) {
        if (id == null) {
            return "";
        }
        return id.substring(id.indexOf(':') + 1).trim().toLowerCase();
    }

    synchronized int userCount() {
        return users.size();
    }

    User user(String id) {
        return users.get(normalise(id));
    }

    String nextTransactionId() {
        return "s" + nextTransaction++;
    }

    String nextMessageId() {
        return "m" + nextMessage++;
    }

    /** Starts a session; an older session of the same user ends. */
    Session open(User user, long ttlSeconds) {
        if (user.session != null) {
            sessions.remove(user.session.id);
        }
        Session session = new Session(Long.toHexString(random.nextLong() & Long.MAX_VALUE), user, ttlSeconds);
        sessions.put(session.id, session);
        user.session = session;
        // presence news from before this session is stale: the client asks for presence afresh
        user.queue.removeIf(q -> q.presence != null);
        return session;
    }

    /** The live session of that id, or null; sessions silent longer than their time to live end. */
    Session session(String id) {
        long now = System.currentTimeMillis();
        for (Session s : new ArrayList<>(sessions.values())) {
            if (now - s.lastSeen > s.ttlSeconds * 1000L) {
                close(s);
            }
        }
        Session session = id == null ? null : sessions.get(id);
        if (session != null) {
            session.lastSeen = now;
        }
        return session;
    }

    /** Ends the session and tells the watchers the user went offline. */
    void close(Session session) {
        sessions.remove(session.id);
        if (session.user.session == session) {
            session.user.session = null;
            session.user.queue.removeIf(q -> q.presence != null);
            ImpsServer.notifyWatchers(this, session.user);
        }
    }

    /** Users who have this one in a contact list and are signed in. */
    List<User> watchers(User target) {
        List<User> result = new ArrayList<>();
        for (User u : users.values()) {
            if (u != target && u.session != null && u.hasContact(target.id)) {
                result.add(u);
            }
        }
        return result;
    }

    /** Queues a transaction; a newer presence notification replaces a waiting one about the same user. */
    void enqueue(User to, String primitive, String presenceOf) {
        if (presenceOf != null) {
            to.queue.removeIf(q -> presenceOf.equals(q.presence));
        }
        to.queue.add(new Queued(nextTransactionId(), primitive, presenceOf));
    }
}
