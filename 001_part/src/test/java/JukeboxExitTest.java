/*
 * Plays a Rock track from the genre list, posts EXIT and waits until the player's state is 4. It
 * then reads record 1 of the jukebox.settings store as UTF-8, checks that it names the genre list
 * and the track, and checks that no PlaylistScreen instance remains.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Exit from the root list ends the MIDlet and saves the list and track played last. */
public class JukeboxExitTest {
    @Test
    public void exitSavesAndEnds() throws Exception {
        new JukeboxPhone();
        JukeboxPhone.list("Music");
        JukeboxPhone.select("Genres");
        JukeboxPhone.select("Rock");
        JukeboxPhone.select("Gravel Road");
        JukeboxPhone.player("Gravel Road");
        PlaylistScreen.getInstance().post(AppCommand.EXIT);
        JukeboxPhone.await("player released", 5000, () -> MediaPlayerBase.getInstance().getState() == 4);
        // With false, openRecordStore throws if the store does not already exist.
        RecordStore rs = RecordStore.openRecordStore("jukebox.settings", false);
        String saved = new String(rs.getRecord(1), "UTF-8");
        rs.closeRecordStore();
        assertEquals(true, saved.contains("[genre=Rock]") && saved.contains("Gravel Road.wav"));
        assertNull(PlaylistScreen.getInstance());
    }
}
