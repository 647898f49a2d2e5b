/*
 * Hides Night Walk through the Hide tracks picker and checks that All tracks no longer lists it.
 * It also checks that the track's index line holds the expected fields, then reopens the picker to
 * find the first row ticked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Tracks ticked in "hide tracks" leave the lists and stay hidden in the index; the picker shows them ticked. */
public class JukeboxHideTracksTest {
    @Test
    public void hidesTracks() throws Exception {
        JukeboxPhone phone = new JukeboxPhone();
        JukeboxPhone.list("Music");
        JukeboxPhone.command("Hide tracks");
        JukeboxPhone.list("Hide tracks");
        JukeboxPhone.select("Night Walk");
        JukeboxPhone.command("Save");
        JukeboxPhone.list("Music");
        JukeboxPhone.select("All tracks");
        JukeboxPhone.list("All tracks");
        assertEquals("Slow Rain, Rolling, Gravel Road", JukeboxPhone.rows());
        // The index line is tab-separated, starting with title, artist, album and genre.
        assertTrue(phone.read("music/jukebox/index.txt").contains("Night Walk\tAnn Lee\tBlue Evening\tJazz\t4\t32044\t32044\th-"));
        JukeboxPhone.command("Back");
        JukeboxPhone.command("Hide tracks");
        JukeboxPhone.list("Hide tracks");
        // Index 0 is Night Walk, which is the first of all tracks before hiding.
        assertTrue(JukeboxPhone.list().getChecked()[0]);
    }
}
