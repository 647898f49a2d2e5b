/*
 * Starts the trial build and waits on the home menu for the Warning dialog. It checks that the
 * dialog came only after the session minutes, that its message ends with " Day.", and that Buy
 * opens the browser.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** In trial mode the session warning comes after the session minutes (the server's X_MSPOT_EXPIRE_PLAYTIME: 2). */
public class TrialWarningTest {

    @Test
    public void sessionWarningWithBuy() throws Exception {
        RadioPhone phone = new RadioPhone("suite-trial.jad");
        RadioPhone.menu(AppStrings.appName + " Trial");
        long shown = System.currentTimeMillis();
        RadioPhone.await("warning", 150000, () -> RadioPhone.page() instanceof ConfirmDialog);
        // The server's 2 minutes are 120000 ms; requiring over 110000 ms allows the dialog up to
        // 10 s early but rules out one shown at once.
        assertTrue(System.currentTimeMillis() - shown > 110000);
        assertEquals("Warning", RadioPhone.page().title);
        assertTrue(((ConfirmDialog) RadioPhone.page()).message.endsWith(" Day."));
        RadioPhone.command("Buy");
        RadioPhone.await("browser", 5000, () -> phone.browsed.size() == 1);
        phone.stop();
    }
}
