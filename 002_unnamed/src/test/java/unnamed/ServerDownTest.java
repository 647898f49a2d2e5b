package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** With the server gone, a button's ping fails five times and the network-error dialog comes up. */
public class ServerDownTest {

    @Test
    public void networkErrorWhenTheServerIsDown() throws Exception {
        RadioPhone phone = new RadioPhone("suite.jad");
        RadioPhone.menu(AppStrings.appName);
        phone.stop();
        RadioPhone.command("Refresh");
        RadioPhone.await("error dialog", 5000, () -> RadioPhone.page() instanceof QuitConfirm);
        assertEquals("Network Error", RadioPhone.page().title);
        RadioPhone.command(AppStrings.quitLabel);
        RadioPhone.await("exit", 5000, () -> RadioPhone.midlet() == null);
    }
}
