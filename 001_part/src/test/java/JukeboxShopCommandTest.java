/*
 * Runs Shop with a shop URL set and expects the licence refusal. OK runs the command again to the
 * same refusal, and Cancel returns to the Music list.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The shop command reaches the licence check, which refuses; OK tries the parked command again. */
public class JukeboxShopCommandTest {
    @Test
    public void shopCommandEndsAtTheLicenceCheck() throws Exception {
        new JukeboxPhone(true, "shopUrl", JukeboxPhone.shopUrl("/shop/index.html"));
        JukeboxPhone.list("Music");
        JukeboxPhone.command("Shop");
        assertEquals("There is no valid licence for this.", JukeboxPhone.message("Jukebox"));
        Object refused = JukeboxPhone.page();
        JukeboxPhone.command("OK");
        // Waiting for the refusal page to be replaced keeps the second message check from passing
        // on the first page.
        JukeboxPhone.await("the shop command again", 5000, () -> JukeboxPhone.page() != refused);
        assertEquals("There is no valid licence for this.", JukeboxPhone.message("Jukebox"));
        JukeboxPhone.command("Cancel");
        JukeboxPhone.list("Music");
    }
}
