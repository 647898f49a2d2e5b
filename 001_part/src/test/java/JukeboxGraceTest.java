import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * J20: with subscrAutoRenew the start checks the subscription's grace period; the licence store holds
 * no licence (the licence service grants none), so no renewal starts and the root list shows.
 */
public class JukeboxGraceTest {
    @Test
    public void noLicenceNoGraceRenewal() throws Exception {
        new JukeboxPhone(true, "subscrAutoRenew", "true");
        JukeboxPhone.list("Music");
        assertEquals(null, Cleanup.getLicenseInfo());
        assertFalse(AppService.getInstance().isBusy());
        assertEquals(null, ShopBrowser.getInstance());
    }
}
