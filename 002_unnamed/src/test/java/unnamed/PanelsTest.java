package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * FIRE on the now-playing page slides to the next panel (here the sponsor's), and round again.
 * A panel with a blank link takes its Vol command away again when hidden; a title narrower than
 * "..." is cut to "...".
 */
public class PanelsTest {

    @Test
    public void fireCyclesThePanels() throws Exception {
        RadioPhone phone = new RadioPhone("suite.jad");
        TrackScreen page = RadioPhone.play(0, "Morning Light");
        // On a busy machine the player's report of a new status can reach the page after the track's
        // info; the page then keeps only the title panel, and the sponsor's comes with the next track.
        RadioPhone.await("sponsor panel", 15000, () -> RadioPhone.item("deals") != null);
        int panels = page.panels.size();
        for (int i = 1; i <= panels; i++) {
            RadioPhone.key(RadioPhone.FIRE);
            final int index = i % panels;
            RadioPhone.await("panel " + index, 3000, () -> page.currentIndex == index && page.pendingItem == null);
        }
        assertEquals(RadioPhone.item("title"), page.currentItem);
        AppStrings.volumeCommandEnabled = true;
        MediaScreen panel = new MediaScreen(0, 0, page.width, page.height);
        panel.url = " ";
        panel.onShow();
        assertTrue(RadioPhone.labels().contains("|Vol|"));
        panel.onHide();
        assertFalse(RadioPhone.labels().contains("|Vol|"));
        AppStrings.volumeCommandEnabled = false;
        assertEquals("...", AppStrings.truncateToWidth(AppStrings.infoFont, "Morning Light", 1));
        phone.stop();
    }
}
