/*
 * Draws one 15-letter word in black into a 40 by 100 image, limited to 40 pixels wide, and passes
 * if at least one pixel came out black.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A word wider than the width is drawn, cut over the lines, not dropped. */
public class WrappedTextTest {

    @Test
    public void wordWiderThanTheWidthIsDrawn() throws Exception {
        RadioPhone phone = new RadioPhone("suite.jad");
        Image image = Image.createImage(40, 100);
        Graphics g = image.getGraphics();
        g.setColor(0);
        Screen.drawWrappedText(g, "Extraordinarily", 0, 40, 100);
        int[] rgb = new int[40 * 100];
        image.getRGB(rgb, 0, 40, 0, 0, 40, 100);
        int drawn = 0;
        for (int p : rgb) {
            // The alpha bits are masked off. MIDP creates a mutable image all white, so any pixel
            // whose RGB is zero was drawn by the text.
            drawn += (p & 0xffffff) == 0 ? 1 : 0;
        }
        assertTrue("nothing drawn", drawn > 0);
        phone.stop();
    }
}
