package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A returning client (stored X_MSPOT_ID) is shown the page's announcement first; Back (raw key 91) returns to the page. */
public class AnnouncementTest {

    @Test
    public void announcementComesFirstAndBackShowsThePage() throws Exception {
        RadioPhone phone = new RadioPhone("suite.jad", new stubserver.RadioServer(), "nw-back-1");
        RadioPhone.await("dialog", 15000, () -> RadioPhone.page() instanceof ConfirmDialog);
        ConfirmDialog dialog = (ConfirmDialog) RadioPhone.page();
        assertEquals("Welcome back", dialog.title);
        assertTrue(dialog.message, dialog.message.startsWith("Tonight on Northwind radio"));
        RadioPhone.key(91);
        RadioPhone.menu(AppStrings.appName);
        phone.stop();
    }
}
