import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J5: a track chosen in a list plays on the player screen; at its end the next one follows. */
public class JukeboxPlayTest {
    @Test
    public void playsChosenTrackThenTheNext() throws Exception {
        new JukeboxPhone();
        JukeboxPhone.list("Music");
        JukeboxPhone.select("All tracks");
        JukeboxPhone.list("All tracks");
        JukeboxPhone.select("Slow Rain");
        JukeboxPhone.player("Slow Rain");
        assertEquals(3, MediaPlayerBase.getInstance().getDuration());
        JukeboxPhone.player("Rolling");
        assertEquals("//music/Rock/Loud Days/The Stones Below - Rolling.wav",
                AppContext.getInstance().settings.getValue("plSelSong"));
    }
}
