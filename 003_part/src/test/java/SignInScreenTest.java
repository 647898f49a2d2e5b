import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * From the suite's start: the splash, the language list of the first run (the second
 * language switches the texts) and the sign-in screen, where signing in with an empty user ID
 * gives its error.
 */
public class SignInScreenTest {

    @Test
    public void startsToSignInScreen() throws Exception {
        MessengerPhone phone = new MessengerPhone();
        MessengerPhone.await("splash", 5000, () -> MessengerPhone.is(MessengerPhone.screen(), "ImageCanvas"));
        MessengerPhone.await("language list", 10000, () -> MessengerPhone.is(MessengerPhone.screen(), "ScrollList"));
        Object languages = MessengerPhone.screen();
        assertEquals(2, MessengerPhone.get(languages.getClass().getField("count"), languages));
        MessengerPhone.key(MessengerPhone.DOWN);
        MessengerPhone.key(MessengerPhone.FIRE);
        MessengerPhone.await("sign-in screen", 5000,
                () -> MessengerPhone.is(MessengerPhone.display().getCurrent(), "SignInScreen"));
        assertEquals("SIGN IN", MessengerPhone.call("LangStrings", "getString", 1030));

        // Down twice to the sign-in button, with both fields empty.
        MessengerPhone.key(MessengerPhone.DOWN);
        MessengerPhone.key(MessengerPhone.DOWN);
        MessengerPhone.key(MessengerPhone.FIRE);
        MessengerPhone.await("error alert", 5000, () -> MessengerPhone.is(MessengerPhone.screen(), "TimedAlert"));
        assertEquals(1, MessengerPhone.get("OzCommunicator", "state"));
        assertTrue(MessengerPhone.is(MessengerPhone.display().getCurrent(), "MainCanvas"));
        phone.stop();
    }
}
