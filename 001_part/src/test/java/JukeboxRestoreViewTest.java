import org.junit.Test;
import org.microemu.MIDletBridge;

/** Back in the foreground (another page on screen meanwhile), the jukebox rescans and restores the player. */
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
        ScreenManager.getInstance().showMessage("Call", "", null, null, (CommandListener) null);
        JukeboxPhone.message("Call");
        midlet.startApp();
        JukeboxPhone.player("Rolling");
    }
}
