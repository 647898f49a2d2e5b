/*
 * Checks the track info message for the second row of All tracks, and checks that Back from it
 * returns to the list.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Track info of the selected track. */
public class JukeboxTrackInfoTest {
    @Test
    public void showsTrackInfo() throws Exception {
        new JukeboxPhone();
        JukeboxPhone.list("Music");
        JukeboxPhone.select("All tracks");
        JukeboxPhone.list("All tracks");
        // DOWN moves the selection one row, onto Slow Rain.
        JukeboxPhone.key(JukeboxPhone.DOWN);
        JukeboxPhone.command("Track info");
        String info = JukeboxPhone.message("Track info");
        // startsWith lets the message carry further lines after Length.
        assertTrue(info, info.startsWith("Title: Slow Rain\nArtist: Ann Lee\nAlbum: Blue Evening\nGenre: Jazz\nLength: 0:03"));
        JukeboxPhone.command("Back");
        JukeboxPhone.list("All tracks");
    }
}
