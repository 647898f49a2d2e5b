package unnamed;

import org.junit.Test;

/**
 * OK on the announcement follows its ms://0|1 link: Stations, row 1 (Jazz Lounge) plays; Back leads to Stations
 * with Jazz Lounge highlighted, then to the root with Stations highlighted and its own commands (About, no OK).
 */
public class DeepLinkTest {

    @Test
    public void msLinkWalksTheMenusAndPlays() throws Exception {
        RadioPhone phone = new RadioPhone("suite.jad", new stubserver.RadioServer(), "nw-back-2");
        RadioPhone.await("dialog", 15000, () -> RadioPhone.page() instanceof ConfirmDialog);
        RadioPhone.key(RadioPhone.FIRE);
        RadioPhone.await("Jazz Lounge playing", 10000, () -> RadioPhone.page() instanceof TrackScreen
                && "Jazz Lounge".equals(RadioPhone.page().title));
        phone.request("stream?st=jazz", 10000);
        RadioPhone.key(RadioPhone.LEFT);
        org.junit.Assert.assertEquals(1, RadioPhone.menu("Stations").selectedIndex);
        RadioPhone.key(RadioPhone.LEFT);
        RadioPhone.await("root with its own commands", 5000, () -> RadioPhone.page().title.equals(AppStrings.appName)
                && RadioPhone.labels().contains("|About|") && !RadioPhone.labels().contains("|OK|"));
        org.junit.Assert.assertEquals(0, ((MenuScreen) RadioPhone.page()).selectedIndex);
        phone.stop();
    }
}
