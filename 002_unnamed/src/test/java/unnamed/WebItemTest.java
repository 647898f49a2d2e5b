/*
 * Starts a phone from suite.jad and opens the app's menu. It presses DOWN twice and then FIRE,
 * then waits up to five seconds for one browsed URL and checks that it is the help page on the
 * phone's local port. It then waits for the current MIDlet to stop being the tested MIDlet class.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A row tagged W opens its page in the phone's browser, and the radio exits. */
public class WebItemTest {

    @Test
    public void helpRowGoesToTheBrowserAndTheRadioExits() throws Exception {
        RadioPhone phone = new RadioPhone("suite.jad");
        RadioPhone.menu(AppStrings.appName);
        RadioPhone.key(RadioPhone.DOWN);
        RadioPhone.key(RadioPhone.DOWN);
        RadioPhone.key(RadioPhone.FIRE);
        RadioPhone.await("browser", 5000, () -> phone.browsed.size() == 1);
        assertEquals("http://127.0.0.1:" + phone.port + "/radio/web?p=help", phone.browsed.get(0));
        RadioPhone.await("exit", 5000, () -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof com.lanbedex.ui.MSpotMIDlet));
        phone.stop();
    }
}
