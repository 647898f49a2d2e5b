import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Screen that shows an image resource centered on a white background.
public final class ImageCanvas extends BaseScreen {
    private Image image;
    public int width;
    public int height;

    public ImageCanvas(ScreenController controller, String resourcePath) {
        setFullScreen(true);
        try {
            image = Image.createImage(resourcePath);
        } catch (Exception e) {
            // image load failed, render blank
        }
        // The canvas size is read once here; paint fills and centers with these stored values.
        width = getCanvasWidth();
        height = getCanvasHeight();
    }

    public final void paint(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, width, height);
        // Anchor 3 is HCENTER | VCENTER, so the image center sits at the canvas center. An image
        // that failed to load leaves the screen blank.
        if (image != null) {
            g.drawImage(image, width / 2, height / 2, 3);
        }
    }
}
