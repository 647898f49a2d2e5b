import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

/** A track chosen in a list plays on the player screen; at its end the next one follows. */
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

    /** Streams that cannot seek (skip gives 0) are skipped by reading, within the current stream. */
    @Test
    public void concatSkipsStreamsThatCannotSeek() throws Exception {
        InputStream[] parts = new InputStream[2];
        for (int i = 0; i < 2; i++) {
            parts[i] = new ByteArrayInputStream(i == 0 ? "abc".getBytes() : "de".getBytes()) {
                public long skip(long n) {
                    return 0;
                }
            };
        }
        ConcatInputStream in = new ConcatInputStream(parts, false);
        assertEquals(2, in.skip(2));
        assertEquals('c', in.read());
        assertEquals('d', in.read());
    }
}
