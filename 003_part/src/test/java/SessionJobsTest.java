import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * About from the sign-in screen; Exit from the contact
 * list (Quit) keeps the session, so the next start resumes it on the contact list without a new
 * sign-in; Subscribe hands the Subscription-Url to the phone's browser and leaves;
 * a sign-in the server does not answer is cancelled back to the sign-in screen.
 */
public class SessionJobsTest {

    @Test
    public void aboutExitResumeSubscribeAndCancel() throws Exception {
        MessengerPhone phone = new MessengerPhone();
        try {
            toSignInScreen();
            ImJobs.command("About");
            MessengerPhone.await("about", 5000, () -> MessengerPhone.is(MessengerPhone.screen(), "AboutScreen"));
            MessengerPhone.key(MessengerPhone.FIRE);
            MessengerPhone.await("sign-in screen", 5000,
                    () -> MessengerPhone.is(MessengerPhone.display().getCurrent(), "SignInScreen"));
            autoSignIn("alice", "alice1");
            MessengerPhone.await("contact list", 20000, () -> ImJobs.rows().contains("Bob"));
            // The session the sign-in stored. It is compared after the restart.
            String session = (String) TransportFailureTest.config("getString", 3);

            ImJobs.menu("Exit");
            ImJobs.awaitPanel("Exit the messenger?");
            ImJobs.menu("Quit");
            // Either sign of exit is enough: the MIDlet's static midlet field is cleared, or the
            // app's session field is null.
            MessengerPhone.await("exited", 5000, () -> MessengerPhone.get("MessengerMIDlet", "midlet") == null
                    || MessengerPhone.get(MessengerPhone.type("OzCommunicator").getField("session"), ImJobs.app()) == null);
            phone.restart();
            MessengerPhone.await("resumed contact list", 10000, () -> ImJobs.rows().contains("Bob"));
            // The same string shows the session was resumed and not replaced by a new sign-in.
            assertEquals(session, TransportFailureTest.config("getString", 3));
            // State 7 is also the state SignInJobsTest waits for together with the GroupedList
            // contact list.
            assertEquals(7, MessengerPhone.get("OzCommunicator", "state"));
        } finally {
            phone.stop();
        }

        MessengerPhone second = new MessengerPhone();
        try {
            toSignInScreen();
            // Captured before Subscribe so the last wait can tell when a different MIDlet has
            // taken over.
            Object midlet = MIDletBridge.getCurrentMIDlet();
            ImJobs.command("Subscribe");
            ImJobs.awaitPanel("subscription page");
            ImJobs.menu("Exit");
            MessengerPhone.await("browser", 5000, () -> !second.browsed.isEmpty());
            String url = second.browsed.get(0);
            // The prefix is built from the second phone's own port.
            assertTrue(url, url.startsWith("http://127.0.0.1:" + second.port + "/imps/subscribe?t="));
            MessengerPhone.await("messenger left", 5000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
        } finally {
            second.stop();
        }

        MessengerPhone third = new MessengerPhone();
        // The socket is bound but nothing accepts or reads from it, so a request sent there gets
        // no reply. The socket is closed when the block ends.
        try (ServerSocket silent = new ServerSocket(0)) {
            toSignInScreen();
            TransportFailureTest.config("setString", 103, "http://127.0.0.1:" + silent.getLocalPort() + "/imps");
            autoSignIn("alice", "alice1");
            // The sign-in is pending, with a TextPanel on screen and state 4.
            MessengerPhone.await("signing in", 10000, () -> MessengerPhone.is(MessengerPhone.screen(), "TextPanel")
                    && MessengerPhone.get("OzCommunicator", "state").equals(4));
            ImJobs.menu("Cancel ");
            MessengerPhone.await("sign-in screen", 5000,
                    () -> MessengerPhone.is(MessengerPhone.display().getCurrent(), "SignInScreen"));
            // Cancelling brings the state back to 1 and stores no session.
            assertEquals(1, MessengerPhone.get("OzCommunicator", "state"));
            assertEquals("", TransportFailureTest.config("getString", 3));
        } finally {
            third.stop();
        }
    }

    static void toSignInScreen() throws Exception {
        MessengerPhone.await("language list", 10000, () -> MessengerPhone.is(MessengerPhone.screen(), "ScrollList"));
        // FIRE on the language list takes the entry that is already selected.
        MessengerPhone.key(MessengerPhone.FIRE);
        MessengerPhone.await("sign-in screen", 5000,
                () -> MessengerPhone.is(MessengerPhone.display().getCurrent(), "SignInScreen"));
    }

    /** The account stored for auto sign-in, then the MIDlet lets on from the sign-in screen. */
    static void autoSignIn(String user, String password) throws Exception {
        TransportFailureTest.config("setString", 101, user);
        TransportFailureTest.config("setString", 102, password);
        TransportFailureTest.config("setBoolean", 118, true);
        TransportFailureTest.config("setBoolean", 124, true);
        Object app = ImJobs.app();
        // updateState makes the app act on the values just stored. Unlike
        // TransportFailureTest.autoSignIn, this helper expects the caller to be on the sign-in
        // screen already.
        TransportFailureTest.invoke(app.getClass().getMethod("updateState"), app);
    }
}
