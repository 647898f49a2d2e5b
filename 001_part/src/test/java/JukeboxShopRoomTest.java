import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The root list's shop entry opens the shop only with room at the download level. */
public class JukeboxShopRoomTest {
    @Test
    public void noRoomForDownloadsKeepsTheShopClosed() throws Exception {
        new JukeboxPhone(true, "shopUrl", JukeboxPhone.shopUrl("/shop/index.html"), "downloadLevel", "100000000000000");
        JukeboxPhone.list("Music");
        JukeboxPhone.select("Music shop");
        assertEquals("There is not enough room for downloads. Delete some tracks first.", JukeboxPhone.message("Not enough memory"));
        assertEquals(null, ShopBrowser.getInstance());
    }
}
