import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The jukebox starts, loads the library and restores the last list and track it saved. */
public class JukeboxStartTest {
    @Test
    public void startsOnRootListWithSavedListAndTrack() throws Exception {
        new JukeboxPhone(true, "plSelList", "[artist=The Stones Below]",
                "plSelSong", "//music/Rock/Loud Days/The Stones Below - Gravel Road.wav");
        JukeboxPhone.list("Music");
        assertEquals("All tracks, New tracks, Artists, Albums, Genres, Music shop", JukeboxPhone.rows());
        assertEquals(4, PlaylistScreen.getCurrentList().type);
        assertEquals("The Stones Below", PlaylistScreen.getCurrentList().getName());
        assertEquals("Gravel Road", PlaylistScreen.getCurrentTrack().title);
    }
}
