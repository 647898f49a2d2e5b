/*
 * Reserves a fixed-size black panel in the page layout. When activated with autoplay set, it
 * creates and starts a media player for its URL on a background thread. activate and deactivate
 * share the player field under the object's lock, and status carries the outcome shown in the
 * panel's corner.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * An RTSP media object in the page (<object type="application/x-rtsp">), played through the
 * device's media engine while the page is shown.
 */
public final class MediaBox extends BoxElement implements PageRenderer {
    private final String url;
    private final int fixedWidth, fixedHeight;
    private final boolean autoPlay;
    private Player player;
    private String status = "";

    public MediaBox(PageLoader page, Container parent, StyleSheet style, boolean noContentWrap, BoxState state,
            String url, int width, int height, boolean autoPlay) {
        super(page, parent, style, noContentWrap, state);
        this.url = url;
        fixedWidth = width;
        fixedHeight = height;
        this.autoPlay = autoPlay;
    }

    public void layout(int x, int y, int w, int[] widths) {
        super.layout(x, y, w, widths);
        // Without a given size the panel is 96 by 72, and the width is clipped to the available
        // width w.
        width = Math.min(fixedWidth > 0 ? fixedWidth : 96, w);
        height = fixedHeight > 0 ? fixedHeight : 72;
    }

    public synchronized void activate() {
        if (!autoPlay || player != null) return;
        // Player creation and start run off the calling thread, and the result is shown by
        // repainting whether it succeeded or not.
        new Thread() {
            public void run() {
                try {
                    Player p = Manager.createPlayer(url);
                    synchronized (MediaBox.this) {
                        player = p;
                    }
                    p.start();
                    status = "playing";
                } catch (Exception e) {
                    status = "unavailable";
                    AppContext.logError(5114, e);
                }
                repaint();
            }
        }.start();
    }

    public synchronized void deactivate() {
        if (player != null) {
            player.close();
            // Clearing the field lets a later activate start a new player.
            player = null;
            status = "";
        }
    }

    public void repaint() {
        redraw();
    }

    public void paint(Graphics g, PaintContext context) {
        g.setColor(0x000000);
        g.fillRect(x, y, width, height);
        g.setColor(0xffffff);
        g.setFont(style.getFont());
        int cx = x + width / 2, cy = y + height / 2;
        // Eight vertical lines shrinking from 16 to 2 pixels draw a right-pointing play triangle
        // around the centre.
        for (int i = 0; i < 8; i++) g.drawLine(cx - 4 + i, cy - 8 + i, cx - 4 + i, cy + 8 - i);
        g.drawString(status, x + 2, y + 2, Graphics.LEFT | Graphics.TOP);
    }
}
