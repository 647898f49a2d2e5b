import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Rescan finds the file the index lacked (new tracks: it alone) and keeps it in the index; the
 * rescan on restart (back from pauseApp) marks a track whose file went away.
 */
public class JukeboxRescanTest {
    @Test
    public void rescanAndRescanOnRestart() throws Exception {
        JukeboxPhone phone = new JukeboxPhone();
        JukeboxPhone.list("Music");
        JukeboxPhone.command("Rescan media");
        JukeboxPhone.list("Music");
        JukeboxPhone.select("New tracks");
        JukeboxPhone.list("New tracks");
        assertEquals("Morning", JukeboxPhone.rows());
        assertTrue(phone.read("music/jukebox/index.txt").contains("//music/Pop/Sunny/Mia - Morning.wav\tMorning\tMia\tSunny\tPop\t4\t"));
        Files.delete(phone.file("music/Rock/Loud Days/The Stones Below - Rolling.wav"));
        JukeboxMIDlet midlet = (JukeboxMIDlet) MIDletBridge.getCurrentMIDlet();
        midlet.pauseApp();
        midlet.startApp();
        JukeboxPhone.await("Rolling marked", 5000, () ->
                PlaylistScreen.getAllTracks().findByPath("//music/Rock/Loud Days/The Stones Below - Rolling.wav").isUnavailable());
    }
}
