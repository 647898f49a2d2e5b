import javax.microedition.lcdui.Graphics;

/**
 * A form control box: text input, check box or radio button, button, or select. It is one of the
 * page's focusable items and takes the keys while selected (handleKeyAction).
 */
public abstract class FormControl extends BoxElement implements FlushableItem, KeyHandler {
    /** the form the control belongs to, or null */
    public FormBox form;
    public String name;
    public String value;
    public boolean enabled;

    public FormControl(BasePage page, BoxElement parent, StyleSheet style, boolean noContentWrap, BoxState state,
            FormBox form, String name, String value, boolean enabled) {
        super(page, parent, style, noContentWrap, state);
        this.form = form;
        this.name = name;
        this.value = value;
        this.enabled = enabled;
    }

    public abstract String[] getSelectedValues(boolean submitting) throws FormDataException;

    public abstract void selectByValue(String value);

    /** Back to the initial state (form reset); true if something changed. */
    public abstract boolean resetSelection();

    public int getExpandedX() {
        return x;
    }

    public void setLayoutWidth(int width) {
        layout(x, getY(), width, null);
    }

    public void setBounds(int x, int y, int width) {
        setX(x);
        setY(y);
    }

    public int getExpandedHeight() {
        return height;
    }

    public void arrange(LayoutContext context) {
        layout(context.x, context.y, context.getAvailableWidth(), null);
        context.addBox(this, width, getExpandedHeight(), -1, true);
    }

    public int getLeftPadding() {
        return borderLeft + padding;
    }

    public int getRightPadding() {
        return borderRight + style.padding[1];
    }

    public int getTopPadding() {
        return borderTop + paddingTop;
    }

    public int getBottomPadding() {
        return borderBottom + paddingBottom;
    }

    /** A page y as a y on the screen (after the scrolling of the boxes above). */
    public int toRootY(int pageY) {
        for (BoxElement box = parent; box != null; box = box.parent) {
            pageY = box.adjustForScroll(pageY, true);
        }
        return pageY;
    }

    /**
     * Darkens the area by about alpha/255 with a pattern of diagonal black lines (the phone's
     * graphics draw no translucent pixels).
     */
    public void drawShade(Graphics g, int x, int y, PaintContext area, int alpha) {
        if (area.width <= 0 || area.height <= 0 || alpha <= 0) return;
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        area.apply(g);
        g.setColor(0x000000);
        int step = Math.max(2, 255 / alpha);
        for (int k = 0; k < area.width + area.height; k += step) {
            g.drawLine(area.x + k, area.y, area.x + k - area.height, area.y + area.height);
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** flags: 1 draws the top and left edges in light, 2 the bottom and right edges in dark. */
    public void drawFrame(Graphics g, int x, int y, int w, int h, int light, int dark, int flags) {
        if ((flags & 1) != 0) {
            g.setColor(light);
            g.drawLine(x, y, x + w - 1, y);
            g.drawLine(x, y, x, y + h - 1);
        }
        if ((flags & 2) != 0) {
            g.setColor(dark);
            g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
            g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
        }
    }

    /** Tells the page the control's state changed, and repaints it. */
    public void notifyStateChanged() {
        redraw();
        page.onItemToggled(this, this instanceof ToggleItem && ((ToggleItem) this).isChecked());
    }

    public boolean handleKeyAction(int keyCode, int gameAction) {
        return false;
    }

    public boolean handleKey(int keyCode, int gameAction) {
        return enabled && handleKeyAction(keyCode, gameAction);
    }

    public boolean handleRelease() {
        return false;
    }

    public void requestRepaint(int x, int y, int w, int h) {
        super.requestRepaint(x, y, w, h);
    }
}
