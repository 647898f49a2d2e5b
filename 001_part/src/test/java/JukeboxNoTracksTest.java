import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J1 with an empty library: the "no tracks" message, with a download button. */
public class JukeboxNoTracksTest {
    @Test
    public void emptyLibraryShowsNoTracks() throws Exception {
        new JukeboxPhone(false);
        assertEquals("There is no music on the phone yet.", JukeboxPhone.message("No music"));
        JukeboxPhone.command("Download");
    }
}
