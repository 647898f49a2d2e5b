import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Typed on the sign-in screen: a new user ID brings the terms (Continue, OK),
 * the network's settings asking for the phone number (Cfg131 1) bring its prompt, the wrong
 * password gives the server's refusal (409), and the password mended on the same screen signs in
 * to the contact list without asking again.
 */
public class SignInJobsTest {

    @Test
    public void wrongThenRightPasswordAfterTermsAndPhoneNumber() throws Exception {
        MessengerPhone phone = new MessengerPhone();
        try {
            MessengerPhone.await("language list", 10000, () -> MessengerPhone.is(MessengerPhone.screen(), "ScrollList"));
            TransportFailureTest.config("setInt", 131, 1);
            MessengerPhone.key(MessengerPhone.FIRE);
            MessengerPhone.await("sign-in screen", 5000,
                    () -> MessengerPhone.is(MessengerPhone.display().getCurrent(), "SignInScreen"));
            // User ID field; DOWN then moves to the password field.
            MessengerPhone.keys("2 555 444 222 33");
            MessengerPhone.key(MessengerPhone.DOWN);
            MessengerPhone.keys("2 555 444 222 33");
            MessengerPhone.key(MessengerPhone.DOWN);
            // The second DOWN reaches the sign-in button.
            MessengerPhone.key(MessengerPhone.FIRE);

            ImJobs.awaitPanel("provided by");
            ImJobs.menu("Continue");
            ImJobs.awaitPanel("accept the terms");
            ImJobs.menu("OK");
            ImJobs.form("5550100", "OK");
            ImJobs.awaitPanel("cannot be used");
            // After the refusal no session string is stored in key 3.
            assertEquals("", TransportFailureTest.config("getString", 3));
            // Both 127 and 131 read 2 after the phone number has been given.
            assertEquals(2, TransportFailureTest.config("getInt", 127));
            assertEquals(2, TransportFailureTest.config("getInt", 131));
            // Config's private static store is read directly, because the typed number is only
            // checked under FAKEMSISDN.
            java.lang.reflect.Field f = MessengerPhone.type("Config").getDeclaredField("store");
            f.setAccessible(true);
            Object store = MessengerPhone.get(f, null);
            assertEquals("5550100", ((String[]) MessengerPhone.invoke(store, "getValues", "FAKEMSISDN"))[0]);

            ImJobs.menu("OK");
            MessengerPhone.await("sign-in screen", 5000,
                    () -> MessengerPhone.is(MessengerPhone.display().getCurrent(), "SignInScreen"));
            // Back in the password field, which still holds "alice". The keys * * 1 change it, and
            // this time the sign-in reaches state 7 and the GroupedList with no further prompt.
            MessengerPhone.key(MessengerPhone.UP);
            MessengerPhone.keys("* * 1");
            MessengerPhone.key(MessengerPhone.DOWN);
            MessengerPhone.key(MessengerPhone.FIRE);
            MessengerPhone.await("contact list", 20000, () -> MessengerPhone.get("OzCommunicator", "state").equals(7)
                    && MessengerPhone.is(MessengerPhone.screen(), "GroupedList"));
            assertFalse(((String) TransportFailureTest.config("getString", 3)).isEmpty());
            assertTrue(GroupToggleTest.rows().contains("Bob"));
        } finally {
            phone.stop();
        }
    }
}
