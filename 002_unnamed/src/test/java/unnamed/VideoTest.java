/*
 * Plays the fourth station's Test Card and waits for the player's VideoControl. It then presses
 * FIRE until the streamingvideo panel, in mode 2, is current and the player is visible.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A video item: its player's VideoControl is put on the canvas, and the video panel (mode 2) shows it. */
public class VideoTest {

    @Test
    public void videoPanelShowsThePlayersVideo() throws Exception {
        RadioPhone phone = new RadioPhone("suite.jad");
        final TrackScreen page = RadioPhone.play(3, "Test Card");
        final AudioPlayerThread player = RadioPhone.canvas().playerThread;
        RadioPhone.await("video control", 5000, () -> player.videoControl != null);
        final MediaScreen video = RadioPhone.item("streamingvideo");
        assertEquals(2, video.mode);
        // Bounded by the panel count, so a video panel that never becomes current ends the loop.
        // Each press waits for pendingItem to clear before the next.
        for (int i = 0; i < page.panels.size() && page.currentItem != video; i++) {
            RadioPhone.key(RadioPhone.FIRE);
            RadioPhone.await("slide", 3000, () -> page.pendingItem == null);
        }
        RadioPhone.await("video shown", 3000, () -> page.currentItem == video && player.visible);
        phone.stop();
    }
}
