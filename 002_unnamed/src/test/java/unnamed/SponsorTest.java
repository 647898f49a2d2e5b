package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The sponsor panel's command (label's first 3 letters) asks to leave for its link; OK opens it. */
public class SponsorTest {

    @Test
    public void sponsorLinkAfterConfirm() throws Exception {
        RadioPhone phone = new RadioPhone("suite.jad");
        TrackScreen page = RadioPhone.play(0, "Morning Light");
        // On a busy machine the player's report of a new status can reach the page after the track's
        // info; the page then keeps only the title panel, and the sponsor's comes with the next track.
        RadioPhone.await("sponsor panel", 15000, () -> RadioPhone.item("deals") != null);
        assertEquals("Concert tickets at half price this week!", RadioPhone.item("deals").messagePanel.text);
        RadioPhone.key(RadioPhone.FIRE);
        RadioPhone.await("sponsor shown", 3000, () -> page.currentItem == RadioPhone.item("deals") && page.pendingItem == null);
        RadioPhone.command("Dea");
        RadioPhone.await("confirm", 3000, () -> RadioPhone.page() instanceof ConfirmDialog);
        assertEquals(AppStrings.quitConfirmText + "\"Deals\" ? ", ((ConfirmDialog) RadioPhone.page()).message);
        RadioPhone.command(AppStrings.okLabel);
        RadioPhone.await("browser", 3000, () -> phone.browsed.size() == 1);
        assertEquals("http://127.0.0.1:" + phone.port + "/radio/web?p=offers", phone.browsed.get(0));
        phone.stop();
    }
}
