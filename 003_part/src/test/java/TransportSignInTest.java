import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The sign-in round trip through SmsTransport (J5c, auto sign-in): the login sequence goes as HTTP
 * POSTs to the in-process stand-in server, each reply reaches ImSession through onMessage, and the
 * session ends signed in with the server's session id, on the contact list.
 */
public class TransportSignInTest {

    @Test
    public void signsInThroughTheServer() throws Exception {
        MessengerPhone phone = new MessengerPhone();
        try {
            TransportFailureTest.autoSignIn("alice", "alice1");
            Object session = MessengerPhone.get(MessengerPhone.type("OzCommunicator").getField("session"),
                    MessengerPhone.get("OzCommunicator", "instance"));
            MessengerPhone.await("signed in", 20000, () -> MessengerPhone.get("OzCommunicator", "state").equals(7)
                    && (Boolean) TransportFailureTest.invoke(session.getClass().getMethod("isAuthenticated"), session));
            assertFalse(((String) TransportFailureTest.config("getString", 3)).isEmpty());
            MessengerPhone.await("contact list", 10000, () -> MessengerPhone.is(MessengerPhone.screen(), "GroupedList"));
        } finally {
            phone.stop();
        }
    }
}
