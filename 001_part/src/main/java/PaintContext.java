import javax.microedition.lcdui.Graphics;

/**
 * A clip rectangle handed down while painting.
 */
public final class PaintContext {
    public int x;
    public int y;
    public int width;
    public int height;

    public PaintContext(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** The part of this rectangle inside the given one (empty if none). */
    public PaintContext intersect(int x0, int y0, int w0, int h0) {
        int left = Math.max(x, x0);
        int top = Math.max(y, y0);
        int right = Math.min(x + width, x0 + w0);
        int bottom = Math.min(y + height, y0 + h0);
        return new PaintContext(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
    }

    public void apply(Graphics g) {
        g.setClip(x, y, width, height);
    }

    boolean intersects(int x0, int y0, int w0, int h0) {
        return x0 < x + width && x0 + w0 > x && y0 < y + height && y0 + h0 > y;
    }
}
