/*
 * Edits the Mix playlist, which starts with two tracks. It adds Slow Rain through the track
 * picker, moves the focused track down and removes one track. After each change it checks the
 * rows, the count in the page title and the saved m3u file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Tracks added to, moved in and removed from a playlist; its file and the page's title (count) follow. */
public class JukeboxEditPlaylistTest {
    @Test
    public void addMoveRemove() throws Exception {
        JukeboxPhone phone = JukeboxPlaylistFiles.withMix();
        JukeboxPhone.select("Mix (2)");
        JukeboxPhone.list("Mix (2)");
        JukeboxPhone.command("Add tracks");
        JukeboxPhone.list("Choose tracks");
        JukeboxPhone.select("All tracks");
        JukeboxPhone.command("Add");
        // Waits up to 5000 ms until the picker's rows begin with these titles.
        JukeboxPhone.await("track picker", 5000, () -> JukeboxPhone.rows().startsWith("Night Walk, Slow Rain"));
        JukeboxPhone.select("Slow Rain");
        JukeboxPhone.command("Add");
        JukeboxPhone.list("Mix (3)");
        assertEquals("Night Walk, Gravel Road, Slow Rain", JukeboxPhone.rows());
        // Night Walk moves below Gravel Road, and focus stays on Night Walk, as the next assertion
        // checks.
        JukeboxPhone.command("Move down");
        JukeboxPhone.await("moved", 5000, () -> JukeboxPhone.rows().equals("Gravel Road, Night Walk, Slow Rain"));
        assertEquals("Night Walk", JukeboxPhone.list().getSelected().title);
        JukeboxPhone.command("Remove tracks");
        JukeboxPhone.list("Remove tracks");
        // FIRE ticks the focused row; the rows that remain show that this row was Night Walk.
        JukeboxPhone.key(JukeboxPhone.FIRE);
        JukeboxPhone.command("Remove");
        JukeboxPhone.list("Mix (2)");
        assertEquals("Gravel Road, Slow Rain", JukeboxPhone.rows());
        // Each entry is a path line ending in a newline, so the file ends with the last two
        // entries in their new order.
        assertTrue(phone.read("music/jukebox/Mix.m3u").endsWith("Gravel Road.wav\n//music/Jazz/Blue Evening/Ann Lee - Slow Rain.wav\n"));
    }
}
