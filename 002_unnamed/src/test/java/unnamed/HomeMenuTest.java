package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Splash, then the home menu built from the served markup; Up/Down move the selection; FIRE opens a sub-menu. */
public class HomeMenuTest {

    @Test
    public void splashThenHomeMenuFromTheServer() throws Exception {
        RadioPhone phone = new RadioPhone("suite.jad");
        MenuScreen home = RadioPhone.menu(AppStrings.appName);
        assertNotNull(SplashScreen.splashImage);
        assertEquals("Stations, Charts, Help", RadioPhone.rows(home));
        RadioPhone.key(RadioPhone.DOWN);
        RadioPhone.key(RadioPhone.DOWN);
        RadioPhone.key(RadioPhone.UP);
        assertEquals(1, home.selectedIndex);
        RadioPhone.key(RadioPhone.UP);
        RadioPhone.key(RadioPhone.FIRE);
        assertEquals("Pop Hits, Jazz Lounge, Talk Live, Video Clips", RadioPhone.rows(RadioPhone.menu("Stations")));
        phone.stop();
    }
}
