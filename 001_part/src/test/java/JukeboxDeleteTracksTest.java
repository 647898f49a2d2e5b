/*
 * Deletes one track of an artist through the Delete tracks picker. The first attempt has nothing
 * ticked and only shows a notice; the second ticks Rolling and confirms. Afterwards the test
 * checks the artist's page, the removed file and the index file, and it requires the other track's
 * file to remain.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

/** Deleting a ticked track of an artist removes its file; the artist's page shows what is left. */
public class JukeboxDeleteTracksTest {
    @Test
    public void deletesTrackFiles() throws Exception {
        JukeboxPhone phone = new JukeboxPhone();
        JukeboxPhone.list("Music");
        JukeboxPhone.select("Artists");
        JukeboxPhone.select("The Stones Below");
        JukeboxPhone.list("The Stones Below");
        JukeboxPhone.command("Delete tracks");
        JukeboxPhone.list("Delete tracks");
        // With no tick, the confirm dialog shows a notice instead of a question, and Back returns
        // to the picker.
        JukeboxPhone.command("Delete");
        assertEquals("No track is ticked.", JukeboxPhone.message("Please confirm"));
        JukeboxPhone.command("Back");
        // Selecting a row ticks it, as the question that follows shows.
        JukeboxPhone.select("Rolling");
        JukeboxPhone.command("Delete");
        assertEquals("Delete track from the phone?", JukeboxPhone.message("Please confirm"));
        JukeboxPhone.command("Yes");
        JukeboxPhone.list("The Stones Below");
        assertEquals("Gravel Road", JukeboxPhone.rows());
        assertFalse(Files.exists(phone.file("music/Rock/Loud Days/The Stones Below - Rolling.wav")));
        assertFalse(phone.read("music/jukebox/index.txt").contains("Rolling"));
        assertTrue(Files.exists(phone.file("music/Rock/Loud Days/The Stones Below - Gravel Road.wav")));
    }
}
