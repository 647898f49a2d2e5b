import org.junit.Test;
import org.microemu.MIDletBridge;

/** J27: back in the foreground (after pauseApp), the jukebox rescans and restores the player that was playing. */
public class JukeboxRestoreViewTest {
    @Test
    public void restoresPlayerAfterPause() throws Exception {
        new JukeboxPhone();
        JukeboxPhone.list("Music");
        JukeboxPhone.select("All tracks");
        JukeboxPhone.select("Rolling");
        JukeboxPhone.player("Rolling");
        JukeboxMIDlet midlet = (JukeboxMIDlet) MIDletBridge.getCurrentMIDlet();
        midlet.pauseApp();
        midlet.startApp();
        JukeboxPhone.player("Rolling");
    }
}
