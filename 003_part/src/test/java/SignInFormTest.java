import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * The sign-in screen's own thread: two letters on the same key are two letters only
 * when the pending tap is committed after a second; the right soft key stores the fields.
 * Its menu reaches the connection settings form.
 */
public class SignInFormTest {

    @Test
    public void multiTapAndConnectionSettings() throws Exception {
        MessengerPhone phone = new MessengerPhone();
        MessengerPhone.await("language list", 10000, () -> MessengerPhone.is(MessengerPhone.screen(), "ScrollList"));
        MessengerPhone.key(MessengerPhone.FIRE);
        MessengerPhone.await("sign-in screen", 5000,
                () -> MessengerPhone.is(MessengerPhone.display().getCurrent(), "SignInScreen"));
        MessengerPhone.keys("2 66 66 2");
        MessengerPhone.command("Exit");
        assertEquals("anna", MessengerPhone.call("Config", "getString", (short) 101));

        MessengerPhone.command("Connection settings");
        MessengerPhone.await("settings form", 5000, () -> MessengerPhone.display().getCurrent() instanceof Form);
        TextField url = (TextField) ((Form) MessengerPhone.display().getCurrent()).get(1);
        assertEquals("Server address", url.getLabel());
        assertEquals("http://127.0.0.1:" + phone.port + "/imps", url.getString());
        phone.stop();
    }
}
