/*
 * Renames the Mix playlist set up by JukeboxPlaylistFiles, then checks the prompt's starting text,
 * the root list's row and the files in the phone's folder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

/** Renaming a playlist renames its file and its entry in the root list. */
public class JukeboxRenamePlaylistTest {
    @Test
    public void renamesPlaylist() throws Exception {
        JukeboxPhone phone = JukeboxPlaylistFiles.withMix();
        // Index 5 is Mix's position in the root list, after All tracks, New tracks, Artists,
        // Albums and Genres.
        JukeboxPhone.list().focus(PlaylistScreen.getLibrary().tracks[5]);
        JukeboxPhone.command("Rename playlist");
        JukeboxPhone.await("prompt", 5000, () -> JukeboxPhone.page() instanceof TextEditPage);
        assertEquals("Mix", ((TextEditPage) JukeboxPhone.page()).getText());
        ((TextEditPage) JukeboxPhone.page()).setText("Evening");
        JukeboxPhone.command("Save");
        JukeboxPhone.await("renamed", 5000, () -> JukeboxPhone.rows().contains("Evening (2)"));
        assertTrue(Files.exists(phone.file("music/jukebox/Evening.m3u")));
        assertFalse(Files.exists(phone.file("music/jukebox/Mix.m3u")));
    }
}
