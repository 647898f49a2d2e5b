/*
 * Walks from the root list into each grouping and back, comparing the rows shown with the fixed
 * test library. Each list call names the page expected next before its rows are read.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The root list opens the artists, albums, genres, new tracks and their tracks; back returns. */
public class JukeboxBrowseTest {
    @Test
    public void browsesGroupsAndTracks() throws Exception {
        new JukeboxPhone();
        JukeboxPhone.list("Music");
        JukeboxPhone.select("Artists");
        JukeboxPhone.list("Artists");
        assertEquals("Ann Lee, The Stones Below", JukeboxPhone.rows());
        JukeboxPhone.select("The Stones Below");
        JukeboxPhone.list("The Stones Below");
        assertEquals("Rolling, Gravel Road", JukeboxPhone.rows());
        // The first Back leaves the artist's tracks and the second leaves the artist list, which
        // returns to the root list.
        JukeboxPhone.command("Back");
        JukeboxPhone.command("Back");
        JukeboxPhone.list("Music");
        JukeboxPhone.select("Albums");
        JukeboxPhone.list("Albums");
        JukeboxPhone.select("Blue Evening");
        JukeboxPhone.list("Blue Evening");
        assertEquals("Night Walk, Slow Rain", JukeboxPhone.rows());
        JukeboxPhone.command("Back");
        JukeboxPhone.command("Back");
        JukeboxPhone.select("Genres");
        JukeboxPhone.select("Rock");
        JukeboxPhone.list("Rock");
        // Rock holds the same two tracks as The Stones Below, in the same order.
        assertEquals("Rolling, Gravel Road", JukeboxPhone.rows());
        JukeboxPhone.command("Back");
        JukeboxPhone.command("Back");
        JukeboxPhone.select("New tracks");
        JukeboxPhone.list("New tracks");
        // New tracks holds a single row.
        assertEquals("Slow Rain", JukeboxPhone.rows());
    }
}
