import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A protected track (.sdc) from the shop asks for its licence when played; the licence service refuses. */
public class JukeboxLicenceTest {
    @Test
    public void protectedTrackEndsAtTheLicenceRefusal() throws Exception {
        JukeboxPhone phone = new JukeboxPhone(true, "shopUrl", JukeboxPhone.shopUrl("/shop/index.html"));
        JukeboxPhone.list("Music");
        JukeboxPhone.select("Music shop");
        JukeboxPhone.download("3", "Stone Steps");
        JukeboxPhone.downloaded();
        assertTrue(phone.file("music/downloads/KettleDrumStoneSteps.sdc").toFile().exists());
        JukeboxPhone.command("Continue");
        assertTrue(JukeboxPhone.message("Licence").contains("There is no valid licence for this.\n(HTTP 403"));
        assertTrue(PlaylistScreen.getCurrentTrack().needsLicense());
    }
}
