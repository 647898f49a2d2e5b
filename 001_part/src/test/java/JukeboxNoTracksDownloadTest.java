import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The "no tracks" message's Download button goes through the licence check, which refuses. */
public class JukeboxNoTracksDownloadTest {
    @Test
    public void downloadButtonEndsAtTheLicenceCheck() throws Exception {
        new JukeboxPhone(false);
        JukeboxPhone.message("No music");
        JukeboxPhone.command("Download");
        assertEquals("There is no valid licence for this.", JukeboxPhone.message("Jukebox"));
    }
}
