import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** An empty library: the "no tracks" message; its Download button goes through the licence check, which refuses. */
public class JukeboxNoTracksDownloadTest {
    @Test
    public void downloadButtonEndsAtTheLicenceCheck() throws Exception {
        new JukeboxPhone(false);
        assertEquals("There is no music on the phone yet.", JukeboxPhone.message("No music"));
        JukeboxPhone.command("Download");
        assertEquals("There is no valid licence for this.", JukeboxPhone.message("Jukebox"));
    }
}
