/*
 * Drives the player of All tracks through each transport command, checking after each one either
 * the track shown or the player's state.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Pause, resume, stop, restart, next and previous from the player. */
public class JukeboxTransportTest {
    @Test
    public void transportCommands() throws Exception {
        new JukeboxPhone();
        JukeboxPhone.list("Music");
        JukeboxPhone.select("All tracks");
        JukeboxPhone.list("All tracks");
        JukeboxPhone.select("Night Walk");
        JukeboxPhone.player("Night Walk");
        JukeboxPhone.command("Pause");
        // Pause and Stop take effect asynchronously, so the test polls the player's state for up
        // to five seconds; 3 is taken as paused and 4 as stopped.
        JukeboxPhone.await("paused", 5000, () -> MediaPlayerBase.getInstance().getState() == 3);
        JukeboxPhone.command("Play");
        JukeboxPhone.player("Night Walk");
        JukeboxPhone.command("Stop");
        JukeboxPhone.await("stopped", 5000, () -> MediaPlayerBase.getInstance().getState() == 4);
        JukeboxPhone.command("From the start");
        JukeboxPhone.player("Night Walk");
        JukeboxPhone.command("Next");
        JukeboxPhone.player("Slow Rain");
        JukeboxPhone.command("Previous");
        JukeboxPhone.player("Night Walk");
        // A second Previous steps back once more, from Night Walk to Gravel Road.
        JukeboxPhone.command("Previous");
        JukeboxPhone.player("Gravel Road");
    }
}
