import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Resume and DELETE_SRL: a download that breaks off stays pending in the library and in the
 * resume list (offered for deletion with showDeleteSRL and subscription); playing it resumes the
 * download from where the file ends, and the complete track plays.
 */
public class JukeboxResumeDownloadTest {
    @Test
    public void brokenDownloadIsResumedWhenPlayed() throws Exception {
        JukeboxPhone phone = new JukeboxPhone(true, "shopUrl", JukeboxPhone.shopUrl("/shop/index.html"),
                "showDeleteSRL", "true", "subscription", "true");
        JukeboxPhone.list("Music");
        JukeboxPhone.select("Music shop");
        JukeboxPhone.download("2", "Night Bus");
        assertTrue(JukeboxPhone.message("Jukebox").contains("broke off"));
        assertEquals(24022, phone.file("music/downloads/The Loopers - Night Bus.wav").toFile().length());
        JukeboxPhone.command("Back");
        JukeboxPhone.command("Close");
        JukeboxPhone.list("Music");
        assertTrue(Cleanup.hasSrl());
        JukeboxPhone.command("Delete resume list");
        JukeboxPhone.list("Music");
        assertFalse(Cleanup.hasSrl());
        JukeboxPhone.select("Pending downloads");
        JukeboxPhone.list("Pending downloads");
        JukeboxPhone.select("Night Bus");
        JukeboxPhone.downloaded();
        assertEquals(48044, phone.file("music/downloads/The Loopers - Night Bus.wav").toFile().length());
        JukeboxPhone.command("Continue");
        JukeboxPhone.player("Night Bus");
    }
}
