package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J1, J2: splash, then the home menu built from the served markup; Up/Down move the selection. */
public class HomeMenuTest {

    @Test
    public void splashThenHomeMenuFromTheServer() throws Exception {
        RadioPhone phone = new RadioPhone("suite.jad");
        RadioPhone.await("splash", 5000, () -> RadioPhone.page() instanceof SplashScreen);
        MenuScreen home = RadioPhone.menu(AppStrings.appName);
        assertEquals("Stations, Charts, Help", RadioPhone.rows(home));
        RadioPhone.key(RadioPhone.DOWN);
        RadioPhone.key(RadioPhone.DOWN);
        RadioPhone.key(RadioPhone.UP);
        assertEquals(1, home.selectedIndex);
        phone.stop();
    }
}
