import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A track played from a filtered list plays on in it: Next after its last track goes round to its first. */
public class JukeboxFilterPlayTest {
    @Test
    public void nextKeepsToTheFilteredList() throws Exception {
        new JukeboxPhone();
        JukeboxPhone.list("Music");
        JukeboxPhone.command("Find tracks");
        JukeboxPhone.list("Find tracks");
        JukeboxPhone.key('r');
        JukeboxPhone.key('o');
        JukeboxPhone.select("Gravel Road");
        JukeboxPhone.player("Gravel Road");
        JukeboxPhone.command("Next");
        JukeboxPhone.await("the next track", 5000, () -> !"Gravel Road".equals(PlaylistScreen.getCurrentTrack().title));
        assertEquals("Rolling", PlaylistScreen.getCurrentTrack().title);
    }
}
