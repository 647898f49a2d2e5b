/*
 * Builds a playlist by ticking two rows of the track chooser with DOWN and FIRE, then names it in
 * the text prompt. It checks both the new row, with its track count, in the Music list and the M3U
 * file written to the phone's folder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new playlist from ticked tracks, named in the prompt; kept as a file. */
public class JukeboxNewPlaylistTest {
    @Test
    public void createsPlaylistFromTickedTracks() throws Exception {
        JukeboxPhone phone = new JukeboxPhone();
        JukeboxPhone.list("Music");
        JukeboxPhone.select("All tracks");
        JukeboxPhone.list("All tracks");
        JukeboxPhone.command("New playlist");
        JukeboxPhone.list("Choose tracks");
        // Each DOWN moves one row before FIRE ticks it. The expected file lists exactly those two
        // paths in list order, after the #EXTM3U and #PLAYLIST header lines.
        JukeboxPhone.key(JukeboxPhone.DOWN);
        JukeboxPhone.key(JukeboxPhone.FIRE);
        JukeboxPhone.key(JukeboxPhone.DOWN);
        JukeboxPhone.key(JukeboxPhone.FIRE);
        JukeboxPhone.command("OK");
        JukeboxPhone.await("prompt", 5000, () -> JukeboxPhone.page() instanceof TextEditPage);
        ((TextEditPage) JukeboxPhone.page()).setText("Road trip");
        JukeboxPhone.command("Save");
        JukeboxPhone.list("Music");
        assertTrue(JukeboxPhone.rows(), JukeboxPhone.rows().contains("Road trip (2)"));
        assertEquals("#EXTM3U\n#PLAYLIST:Road trip\n//music/Jazz/Blue Evening/Ann Lee - Slow Rain.wav\n"
                + "//music/Rock/Loud Days/The Stones Below - Rolling.wav\n", phone.read("music/jukebox/Road trip.m3u"));
    }
}
