/*
 * Plays Jazz Lounge and checks the title panel's artist, album, codec text and the page caption.
 * It then waits for the logo, the 8000 ms length, the artwork on panel "1" and the second track,
 * and finally for the return to the Stations menu at the end of transmission.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** A station over the chunked stream; the now-playing panel; back to the menu at EOT. */
public class PlayStationTest {

    @Test
    public void playsTheStationsTracksThenReturnsAtEot() throws Exception {
        RadioPhone phone = new RadioPhone("suite.jad");
        TrackScreen page = RadioPhone.play(1, "Blue Hour");
        MediaScreen panel = RadioPhone.item("title");
        assertEquals("Ellis Quartet", panel.artist);
        assertEquals("Blue Hour", panel.album);
        assertEquals("AAC 32k", panel.statusText);
        assertEquals("Jazz Lounge", page.caption);
        RadioPhone.await("station logo", 5000, () -> panel.logo != null);
        RadioPhone.await("track length", 5000, () -> panel.duration == 8000);
        assertNotNull(RadioPhone.item("1").artwork);
        RadioPhone.await("now playing Night Bus", 15000, () -> "Night Bus".equals(RadioPhone.item("title").trackTitle));
        RadioPhone.menu("Stations");
        // With 0 ms the wait fails at once unless the end-of-transmission request with sn=17579
        // and an empty token was already logged.
        phone.request("st=jazz&lt=l&v=2&in=400000&sn=17579&tk=", 0);
        phone.stop();
    }
}
