/*
 * Runs the trial JAD against a server that adds X_MSPOT_EXPIRED: 1 to every /radio/ answer. It
 * checks that startup stops at the Trial Expired dialog and that its Buy hands one URL to the
 * browser.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import stubserver.RadioServer;

import org.junit.Test;

/** In trial mode, a home page sent with X_MSPOT_EXPIRED: 1 stops at the expiry dialog with Buy. */
public class TrialExpiredTest {

    @Test
    public void expiredTrialShowsTheExpiryDialog() throws Exception {
        final RadioServer radio = new RadioServer();
        RadioPhone phone = new RadioPhone("suite-trial.jad", ex -> {
            ex.getResponseHeaders().set("X_MSPOT_EXPIRED", "1");
            radio.handle(ex);
        }, null);
        RadioPhone.await("expiry dialog", 10000, () -> RadioPhone.page() instanceof ConfirmDialog);
        assertEquals("Trial Expired", RadioPhone.page().title);
        assertEquals("Your trial of Northwind radio has ended.", ((ConfirmDialog) RadioPhone.page()).message);
        RadioPhone.command("Buy");
        RadioPhone.await("browser", 5000, () -> phone.browsed.size() == 1);
        phone.stop();
    }
}
