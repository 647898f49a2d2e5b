/*
 * Drives alice's signed-in contact list through its menus in one long test. Each step is checked
 * both on screen and on the server side, through second clients that post requests to the same
 * StubServer. Steps wait on the screen instead of sleeping, because the MIDlet works on its own
 * threads. ImJobs.menu reads the menu of the canvas screen shown, so most steps first wait for the
 * list again. A second test checks the status picker once setting 116 is 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * For alice, from the contact list's menu against the stand-in
 * server, with carol and bob as second clients: add dave (who is asked for authorisation), rename
 * him, his contact info, block and unblock him from the chat, remove him; own status Away and
 * alias; refresh status (JAD ManualGetPresence); carol's authorisation request listed under Chats
 * (?carol) and accepted; a message fetched by hand; a chat with an address typed in.
 */
public class ContactJobsTest {

    @Test
    public void managesContactsAndPresence() throws Exception {
        // Starts the StubServer on a free port and the MIDlet against it; the finally block stops
        // the server whatever the outcome.
        MessengerPhone phone = new MessengerPhone();
        try {
            ImJobs.signIn("alice", "alice1");

            ImJobs.menu("Add contact");
            ImJobs.form("dave", "OK");
            ImJobs.form("Dave", "OK");
            ImJobs.awaitPanel("Dave added");
            String dave = ImJobs.other(phone, "dave", "dave1");
            // Adding dave leaves him an authorisation request, so dave's first poll, made as his
            // own session, carries alice's id.
            assertTrue(TransportBackgroundTest.post(phone.port, dave, "<Polling-Request/>").contains("<UserID>wv:alice</UserID>"));
            MessengerPhone.await("list", 5000, () -> ImJobs.rows().contains("Dave"));
            ImJobs.row("Dave");
            ImJobs.menu("Rename");
            ImJobs.form("Davey", "OK");
            ImJobs.awaitPanel("Updated");
            MessengerPhone.await("renamed", 5000, () -> ImJobs.rows().contains("Davey"));
            ImJobs.row("Davey");
            ImJobs.menu("Contact info");
            ImJobs.awaitPanel("dave");
            // The panel text is the assertion message, so a failure shows what was on screen.
            assertTrue(ImJobs.panel(), ImJobs.panel().contains("Davey"));
            ImJobs.menu("OK");

            // OK on the info panel goes back to the list, which the row step needs.
            MessengerPhone.await("list", 5000, () -> ImJobs.rows().contains("Davey"));
            ImJobs.row("Davey");
            ImJobs.menu("Chat");
            ImJobs.command("Block");
            ImJobs.awaitPanel("Block Davey?");
            ImJobs.menu("OK");
            // The blocked flag is read straight from the MIDlet's ContactBook and awaited, since
            // it may change only after OK returns.
            MessengerPhone.await("blocked", 5000, () -> (Boolean) MessengerPhone.call("ContactBook", "isBlocked", "dave"));
            ImJobs.command("Unblock");
            ImJobs.menu("OK");
            MessengerPhone.await("unblocked", 5000, () -> !(Boolean) MessengerPhone.call("ContactBook", "isBlocked", "dave"));
            // Back leaves the chat for the list so that the contact's menu can be reached again.
            ImJobs.command("Back");
            ImJobs.row("Davey");
            ImJobs.menu("Remove contact");
            ImJobs.awaitPanel("Remove Davey?");
            ImJobs.menu("OK");
            ImJobs.awaitPanel("dave removed");
            // rows() gives "" while a panel shows, so requiring Bob keeps the missing Davey from
            // passing on an empty screen.
            MessengerPhone.await("removed", 5000, () -> ImJobs.rows().contains("Bob") && !ImJobs.rows().contains("Davey"));

            ImJobs.menu("My status");
            ImJobs.row("Away");
            MessengerPhone.key(MessengerPhone.FIRE);
            // Picking Away must bring setting 7 to 3; bob's presence query must then report alice
            // as Away.
            MessengerPhone.await("away", 5000, () -> Integer.valueOf(3).equals(TransportFailureTest.config("getInt", 7)));
            String bob = ImJobs.other(phone, "bob", "bob1");
            MessengerPhone.await("bob sees alice away", 5000, () -> TransportBackgroundTest.post(phone.port, bob,
                    "<GetPresence-Request><User><UserID>wv:alice</UserID></User></GetPresence-Request>").contains(">Away<"));
            // The picker closes back to the list, whose first row is the Chats header; menu()
            // needs that screen.
            MessengerPhone.await("list", 5000, () -> ImJobs.rows().startsWith("Chats"));
            ImJobs.menu("My alias");
            ImJobs.form("Ali", "OK");
            // The typed alias lands in setting 8 unchanged.
            MessengerPhone.await("alias", 5000, () -> "Ali".equals(TransportFailureTest.config("getString", 8)));
            MessengerPhone.await("list", 5000, () -> ImJobs.rows().startsWith("Chats"));
            ImJobs.menu("Refresh status");
            ImJobs.awaitPanel("Updated");
            MessengerPhone.await("list", 5000, () -> ImJobs.rows().startsWith("Chats")); // the alert's timer ends

            // Carol adds alice to her friends list from her own session; the phone sees this
            // later, so the list is awaited for up to 40 s.
            String carol = ImJobs.other(phone, "carol", "carol1");
            TransportBackgroundTest.post(phone.port, carol, "<ListManage-Request><ContactList>wv:carol/friends</ContactList>"
                    + "<AddNickList><NickName><Name>Alice</Name><UserID>wv:alice</UserID></NickName></AddNickList>"
                    + "<ReceiveList>F</ReceiveList></ListManage-Request>");
            // The header count goes to 1 and carol's row comes straight after it.
            MessengerPhone.await("?carol under Chats", 40000, () -> ImJobs.rows().startsWith("Chats (1)\nCarol"));
            ImJobs.row("Carol");
            MessengerPhone.key(MessengerPhone.FIRE);
            ImJobs.awaitPanel("carol wants to add you");
            ImJobs.menu("Accept");
            // Once accepted, carol's presence query on alice returns an OnlineStatus element.
            MessengerPhone.await("carol sees alice", 5000, () -> TransportBackgroundTest.post(phone.port, carol,
                    "<GetPresence-Request><User><UserID>wv:alice</UserID></User></GetPresence-Request>").contains("OnlineStatus"));

            // Accepting empties the Chats group again; the Fetch step below relies on its count
            // being 0.
            MessengerPhone.await("list", 5000, () -> ImJobs.rows().startsWith("Chats (0)"));
            // lastKeepAlive is a declared static field of ImSession, so it is opened by reflection
            // and set with a null target.
            Field keepAlive = MessengerPhone.type("ImSession").getDeclaredField("lastKeepAlive");
            keepAlive.setAccessible(true);
            keepAlive.setLong(null, Long.MAX_VALUE / 2); // the timer's keep-alive poll waits: only Fetch brings bob's message
            ImJobs.say(phone, bob, "bob", "alice", "ping");
            ImJobs.menu("Fetch messages"); // group 0 is empty (Chats (0)): the fetch starts without a question
            // Bob's message shows as a row under Chats and raises the count to 1.
            MessengerPhone.await("bob under Chats", 5000, () -> ImJobs.rows().startsWith("Chats (1)\nBob"));

            ImJobs.menu("Chat with address");
            ImJobs.form("carol", "OK");
            // The chat opens as a Form, and the composer held in OzCommunicator.openChat has carol
            // as its path.
            MessengerPhone.await("chat with carol", 5000, () -> MessengerPhone.display().getCurrent() instanceof Form
                    && "carol".equals(MessengerPhone.get(MessengerPhone.type("MessageComposer").getField("path"),
                            MessengerPhone.get("OzCommunicator", "openChat"))));
            assertEquals(7, MessengerPhone.get("OzCommunicator", "state"));
        } finally {
            phone.stop();
        }
    }

    /** With setting 116 at 1: the status picker offers Available and the second status with their own icons. */
    @Test
    public void statusPickerOfTheTwoStatusSet() throws Exception {
        MessengerPhone phone = new MessengerPhone();
        try {
            ImJobs.signIn("alice", "alice1");
            // Both settings change after sign-in and before My status, so the picker it opens sees
            // them.
            TransportFailureTest.config("setInt", 116, 1);
            TransportFailureTest.config("setInt", 7, 2);
            ImJobs.menu("My status");
            // rows() ends every label with a newline, which split drops, so a length of 2 means
            // exactly two rows.
            MessengerPhone.await("status picker", 5000, () -> MessengerPhone.is(MessengerPhone.screen(), "ScrollList")
                    && ImJobs.rows().split("\n").length == 2);
            Object picker = MessengerPhone.screen();
            // Icons are compared by identity with ContactBook's static icons, not by their pixels.
            assertTrue(MessengerPhone.invoke(picker, "getIcon", 0) == MessengerPhone.get("ContactBook", "availableIcon"));
            assertTrue(MessengerPhone.invoke(picker, "getIcon", 1) == MessengerPhone.get("ContactBook", "extraIcon"));
            // With setting 7 at 2, the selection rests on the second row, index 1.
            assertEquals(1, GroupToggleTest.selected());
        } finally {
            phone.stop();
        }
    }
}
