/*
 * Steps through the All tracks list's mode commands and checks each one by polling shared static
 * state: the current list's order field, the media player's raw time, and the TrackList random and
 * full-screen flags.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Repeat track plays the track again at its end; the same mode again switches it off; random, full screen. */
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
        final long[] played = {0};
        // The track has started again when a poll reads a raw time below the highest time seen so
        // far, for example 0.2 after an earlier 2.8. That highest time is kept in a one-element
        // array because the lambda cannot assign a captured local. pendingThread must also be
        // null, so a restart still under way does not count.
        JukeboxPhone.await("Slow Rain from its start again", 10000, () -> {
            long t = MediaPlayerBase.getInstance().getRawMediaTime();
            played[0] = Math.max(played[0], t);
            return t >= 0 && t < played[0] && PlaylistScreen.getInstance().pendingThread == null;
        });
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
