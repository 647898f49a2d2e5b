/*
 * Plays the second station, then sends the flip-closed key and checks that the mini player
 * replaces the canvas and the canvas is marked inactive. Flip-open must bring the same canvas
 * back, active again.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Flip closed (key -95) shows the mini player with the playing track and its image; flip open (-92) returns. */
public class MiniPlayerTest {

    @Test
    public void flipClosedAndOpen() throws Exception {
        RadioPhone phone = new RadioPhone("suite.jad");
        RadioPhone.play(1, "Blue Hour");
        GameCanvas canvas = RadioPhone.canvas();
        RadioPhone.key(-95);
        RadioPhone.await("mini player", 3000, () -> RadioPhone.display().getCurrent() instanceof MiniPlayerCanvas);
        assertTrue(!canvas.displayActive);
        MiniPlayerCanvas mini = (MiniPlayerCanvas) RadioPhone.display().getCurrent();
        // Paints once onto an off-screen image of the mini player's size, so the assertion below
        // sees the state a real paint leaves.
        mini.paint(Image.createImage(mini.getWidth(), mini.getHeight()).getGraphics());
        assertNotNull(mini.placeholder);
        RadioPhone.key(-92);
        RadioPhone.await("back", 3000, () -> RadioPhone.display().getCurrent() instanceof GameCanvas);
        assertTrue(canvas.displayActive);
        phone.stop();
    }
}
