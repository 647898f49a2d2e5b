import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J8: repeat track plays the track again at its end; the same mode again switches it off; random, full screen. */
public class JukeboxModesTest {
    @Test
    public void repeatRandomFullScreen() throws Exception {
        new JukeboxPhone();
        JukeboxPhone.list("Music");
        JukeboxPhone.select("All tracks");
        JukeboxPhone.list("All tracks");
        JukeboxPhone.command("Repeat track");
        JukeboxPhone.await("repeat one", 5000, () -> JukeboxPhone.list().getCurrentList().order == 2);
        JukeboxPhone.select("Slow Rain");
        JukeboxPhone.player("Slow Rain");
        Thread.sleep(3500);
        JukeboxPhone.player("Slow Rain");
        JukeboxPhone.command("Random on");
        JukeboxPhone.command("Full screen");
        JukeboxPhone.await("random, full screen", 5000, () -> TrackList.isRandom() && TrackList.isFullScreen());
        JukeboxPhone.command("Back");
        JukeboxPhone.list("All tracks");
        JukeboxPhone.command("Repeat track");
        JukeboxPhone.await("repeat off", 5000, () -> JukeboxPhone.list().getCurrentList().order == 0);
        JukeboxPhone.command("Play once");
        JukeboxPhone.await("play once", 5000, () -> JukeboxPhone.list().getCurrentList().order == 3);
    }
}
