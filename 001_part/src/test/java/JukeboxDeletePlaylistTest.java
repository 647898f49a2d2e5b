/*
 * Starts from a phone that has a playlist named Mix, deletes the playlist through the confirmation
 * dialog, then checks the root list and the file system.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.file.Files;

import org.junit.Test;

/** Deleting a playlist, after confirming, removes its file and its entry. */
public class JukeboxDeletePlaylistTest {
    @Test
    public void deletesPlaylist() throws Exception {
        JukeboxPhone phone = JukeboxPlaylistFiles.withMix();
        // The confirmation text shows that index 5 of the library is the Mix entry, and Delete
        // playlist acts on that focused entry.
        JukeboxPhone.list().focus(PlaylistScreen.getLibrary().tracks[5]);
        JukeboxPhone.command("Delete playlist");
        assertEquals("Delete the playlist \"Mix\"?", JukeboxPhone.message("Please confirm"));
        JukeboxPhone.command("Yes");
        JukeboxPhone.list("Music");
        assertEquals("All tracks, New tracks, Artists, Albums, Genres, Music shop", JukeboxPhone.rows());
        assertFalse(Files.exists(phone.file("music/jukebox/Mix.m3u")));
    }
}
