package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** About on the home page shows the copyright with version 2.4.0.257.M5. */
public class AboutTest {

    @Test
    public void aboutDialog() throws Exception {
        RadioPhone phone = new RadioPhone("suite.jad");
        RadioPhone.menu(AppStrings.appName);
        RadioPhone.command("About");
        // The dialog appears asynchronously, so the test waits up to five seconds for it.
        RadioPhone.await("About dialog", 5000, () -> RadioPhone.page() instanceof ConfirmDialog);
        assertEquals("About Northwind mobile radio", RadioPhone.page().title);
        assertEquals("Northwind mobile radio (c) 2007, Fabrikam, Inc. All Rights Reserved.2.4.0.257.M5",
                ((ConfirmDialog) RadioPhone.page()).message);
        phone.stop();
    }
}
