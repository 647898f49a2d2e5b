/*
 * Keeps the offset and geometry of a vertical scroll bar. The owner sets visible, then calls
 * setMetrics, assigns viewLength and calls layout with the content length. layout places the track
 * at the right edge, sizes the thumb to the visible fraction and clamps the offset. setOffset and
 * scrollBy keep the offset between 0 and maxOffset and move the thumb. setTrackX and setTrackY
 * shift the track and thumb together.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollBar {
    public int offset;
    public int maxOffset;
    public int viewLength;
    public boolean visible;

    private int barWidth;
    private int barMargin;
    private PaintContext trackRect;
    private PaintContext thumbRect;

    public ScrollBar(BoxElement owner) {
        this.trackRect = new PaintContext(0, 0, 0, 0);
        this.thumbRect = new PaintContext(0, 0, 0, 0);
    }

    public final void setMetrics(StyleSheet style, int width) {
        this.barWidth = style.getBarWidth(width);
        this.barMargin = style.getBarMargin(width);
    }

    public final void layout(int x, int y, int width, int contentLength) {
        if (this.visible) {
            // The track is inset by the margin from the right edge and from the top, and its
            // height is the view length minus both margins.
            this.maxOffset = contentLength - this.viewLength;
            this.trackRect.x = x + width - this.barWidth - this.barMargin;
            this.trackRect.y = y + this.barMargin;
            this.trackRect.width = this.barWidth;
            this.trackRect.height = this.viewLength - 2 * this.barMargin;
            this.updateThumb(contentLength);
            this.setOffset(this.offset);
        } else {
            this.maxOffset = 0;
        }
    }

    public final int getTrackX() {
        return this.trackRect.x;
    }

    public final void setTrackX(int x) {
        // The thumb moves by the same amount as the track, so it keeps its place within it.
        this.thumbRect.x += x - this.trackRect.x;
        this.trackRect.x = x;
    }

    public final int getTrackY() {
        return this.trackRect.y;
    }

    public final void setTrackY(int y) {
        this.thumbRect.y += y - this.trackRect.y;
        this.trackRect.y = y;
    }

    public final boolean setOffset(int value) {
        int offset = this.offset;
        // The value is clamped first to 0 and then to maxOffset. The method returns true only if
        // the stored offset changed.
        this.offset = Math.min(Math.max(value, 0), this.maxOffset);
        if (offset != this.offset) {
            this.updateThumbOffset();
            return true;
        }
        return false;
    }

    public final boolean scrollBy(int delta) {
        return this.setOffset(this.offset + delta);
    }

    public final int getRequiredSize() {
        if (this.visible) return this.barWidth + 2 * this.barMargin;
        return 0;
    }

    private void updateThumb(int contentLength) {
        if (contentLength == 0) {
            this.thumbRect.height = 0;
        } else {
            // The thumb's share of the track follows the view's share of the content, with a
            // minimum of 5 pixels, or the whole track if that is shorter. Example: track height
            // 102, view 40 and content 200 give 20.
            int trackLength = Math.max(this.trackRect.height - 2, 0);
            int minimum = Math.min(trackLength, 5);
            this.thumbRect.height = Math.max(trackLength * this.viewLength / contentLength, minimum);
        }
        this.thumbRect.x = this.trackRect.x + 1;
        this.thumbRect.width = this.trackRect.width - 2;
        this.updateThumbOffset();
    }

    private void updateThumbOffset() {
        // The thumb moves linearly over the free track. Example: a range of 80 with offset 50 of a
        // maximum of 100 moves it down 40.
        int range = Math.max(this.trackRect.height - 2 - this.thumbRect.height, 0);
        this.thumbRect.y = this.trackRect.y + 1;
        if (this.maxOffset > 0) {
            this.thumbRect.y += range * this.offset / this.maxOffset;
        }
    }

    public final void paint(Graphics graphics, StyleSheet style) {
        if (this.visible) {
            int borderColor = style.getBorderColor();
            int fillColor = style.getFillColor();
            int thumbColor = style.getThumbColor();
            // -2 marks a colour that is not drawn.
            if (borderColor != -2) {
                graphics.setColor(borderColor);
                // The track gets a one-pixel outline and a fill inside it, and the thumb is inset
                // by that pixel.
                graphics.drawRect(this.trackRect.x, this.trackRect.y, this.trackRect.width - 1, this.trackRect.height - 1);
            }
            if (fillColor != -2) {
                graphics.setColor(fillColor);
                graphics.fillRect(this.trackRect.x + 1, this.trackRect.y + 1, this.trackRect.width - 2, this.trackRect.height - 2);
            }
            if (thumbColor != -2) {
                graphics.setColor(thumbColor);
                graphics.fillRect(this.thumbRect.x, this.thumbRect.y, this.thumbRect.width, this.thumbRect.height);
            }
        }
    }
}
