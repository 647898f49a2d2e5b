package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J6: a station over the chunked stream; the now-playing panel; back to the menu at EOT. */
public class PlayStationTest {

    @Test
    public void playsTheStationsTracksThenReturnsAtEot() throws Exception {
        RadioPhone phone = new RadioPhone("suite.jad");
        RadioPhone.menu(AppStrings.appName);
        RadioPhone.key(RadioPhone.FIRE);
        RadioPhone.menu("Stations");
        RadioPhone.key(RadioPhone.DOWN);
        RadioPhone.key(RadioPhone.FIRE);
        RadioPhone.await("now playing Blue Hour", 10000, () -> "Blue Hour".equals(item().message));
        MediaScreen panel = item();
        assertEquals("Ellis Quartet", panel.helpText);
        assertEquals("Jazz Lounge", RadioPhone.page().caption);
        RadioPhone.await("now playing Night Bus", 15000, () -> "Night Bus".equals(item().message));
        RadioPhone.menu("Stations");
        phone.stop();
    }

    static MediaScreen item() {
        return (MediaScreen) ((TrackScreen) RadioPhone.page()).currentItem;
    }
}
