import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Find tracks: typed letters narrow all tracks to those whose title or artist holds them. */
public class JukeboxFilterTest {
    @Test
    public void typedLettersFilterTracks() throws Exception {
        new JukeboxPhone();
        JukeboxPhone.list("Music");
        JukeboxPhone.command("Find tracks");
        JukeboxPhone.list("Find tracks");
        JukeboxPhone.key('r');
        JukeboxPhone.key('o');
        assertEquals("Rolling, Gravel Road", JukeboxPhone.rows());
        JukeboxPhone.key('l');
        assertEquals("Rolling", JukeboxPhone.rows());
        assertEquals(13, JukeboxPhone.list().getCurrentList().type);
        JukeboxPhone.key(JukeboxPhone.FIRE);
        JukeboxPhone.player("Rolling");
    }
}
