/*
 * Presses each soft-key command of the home page and checks its effect: Refresh and News each send
 * a ping request to the server, News opens its dialog, and Web site hands out a link and ends the
 * application.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The page's buttons as soft-key commands, in the zones Continue, Alert (with its dialog) and other (a link). */
public class ButtonsTest {

    @Test
    public void continueAlertAndLinkButtons() throws Exception {
        RadioPhone phone = new RadioPhone("suite.jad");
        RadioPhone.menu(AppStrings.appName);
        RadioPhone.command("Refresh");
        phone.request("ping?b=refresh", 5000);
        RadioPhone.command("News");
        phone.request("ping?b=news", 5000);
        RadioPhone.await("News dialog", 5000, () -> "News".equals(RadioPhone.page().title));
        RadioPhone.command("Close");
        phone.request("ping?b=close", 5000);
        RadioPhone.menu(AppStrings.appName);
        RadioPhone.command("Web site");
        assertEquals("http://127.0.0.1:" + phone.port + "/radio/web?p=site", phone.browsed.get(0));
        // After handing out the web site link the midlet exits, which shows as midlet() becoming
        // null.
        RadioPhone.await("exit", 5000, () -> RadioPhone.midlet() == null);
        phone.stop();
    }
}
