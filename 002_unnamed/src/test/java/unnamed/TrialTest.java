package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The trial JAD: " Trial" after the title, Buy on the menus; Buy asks, then opens the buy page the server named and quits. */
public class TrialTest {

    @Test
    public void buyCommandOpensTheBuyPage() throws Exception {
        RadioPhone phone = new RadioPhone("suite-trial.jad");
        RadioPhone.menu(AppStrings.appName + " Trial");
        RadioPhone.command("Buy");
        RadioPhone.await("buy dialog", 5000, () -> RadioPhone.page() instanceof ConfirmDialog);
        assertEquals(AppStrings.buyMessage, RadioPhone.page().title);
        RadioPhone.command("Buy");
        RadioPhone.await("browser", 5000, () -> phone.browsed.size() == 1);
        assertEquals("http://127.0.0.1:" + phone.port + "/radio/web?p=buy", phone.browsed.get(0));
        RadioPhone.await("exit", 5000, () -> RadioPhone.midlet() == null);
        phone.stop();
    }
}
