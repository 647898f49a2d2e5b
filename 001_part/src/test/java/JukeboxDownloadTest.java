/*
 * Runs the shop on a local server and downloads item 1. It checks the progress text, the file's
 * byte count and the track's line in the index, then plays the track. A second download aimed at
 * port 1 on the loopback address must end in a connection error message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A track downloaded from the shop joins the library and plays; a server that is down gives an error. */
public class JukeboxDownloadTest {
    @Test
    public void downloadsFromTheShopAndPlays() throws Exception {
        JukeboxPhone phone = new JukeboxPhone(true, "shopUrl", JukeboxPhone.shopUrl("/shop/index.html"));
        JukeboxPhone.list("Music");
        JukeboxPhone.select("Music shop");
        JukeboxPhone.download("1", "Morning Drive");
        assertTrue(JukeboxPhone.downloaded().getText().contains("Downloading 100%"));
        // 40044 is the exact expected length of the file, so a short or padded write fails here.
        assertEquals(40044, phone.file("music/downloads/The Loopers - Morning Drive.wav").toFile().length());
        assertTrue(phone.read("music/jukebox/index.txt").contains("//music/downloads/The Loopers - Morning Drive.wav\tMorning Drive\tThe Loopers"));
        JukeboxPhone.command("Continue");
        JukeboxPhone.player("Morning Drive");
        AppService.getInstance().startTask(new DownloadRequest("btn.download", true, "http://127.0.0.1:1/download/1"));
        assertTrue(JukeboxPhone.message("Jukebox").contains("Connection refused"));
    }
}
