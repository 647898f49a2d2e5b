import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A box of the page's render tree. Coordinates are page coordinates (the root box scrolls them
 * into view). Block boxes are laid out with layout(x, y, width, ...), the boxes of a line with
 * arrange(LayoutContext), which places them on the current line.
 */
public abstract class BoxElement {
    public BasePage page;
    public BoxElement parent;
    public StyleSheet style;
    public BoxState state;
    public boolean noContentWrap;
    /** the page view the box belongs to (taken from the parent) */
    public PageView form;

    public int x, y, width, height;
    public int relativeTop = Integer.MIN_VALUE, relativeLeft = Integer.MIN_VALUE;
    public int minWidth = Integer.MIN_VALUE, minHeight = Integer.MIN_VALUE;
    public int baseline;
    public int forcedHeight;
    public int contentHeight;
    /** left padding; the other insets are below */
    public int padding, paddingTop, paddingBottom;
    public int borderLeft, borderRight, borderTop, borderBottom;
    public boolean focused;

    public BoxElement(BasePage page, BoxElement parent, StyleSheet style, boolean noContentWrap, BoxState state) {
        this.page = page;
        this.parent = parent;
        this.style = style;
        this.noContentWrap = noContentWrap;
        this.state = state;
        if (parent != null) form = parent.form;
    }

    /** The style for the box's present state (link focus, visited, control focus). */
    StyleSheet paintStyle() {
        StyleSheet s = state != null ? state.getStyle(0) : null;
        return s != null ? s : style;
    }

    public int getMarginTop() {
        return style.margin[0];
    }

    public int getMarginRight() {
        return style.margin[1];
    }

    public int getMarginBottom() {
        return style.margin[2];
    }

    public int getMarginLeft() {
        return style.margin[3];
    }

    public final int getLeftMargin() {
        return getMarginLeft();
    }

    public final int getRightMargin() {
        return getMarginRight();
    }

    public int getTop() {
        return y;
    }

    /** Same as getTop, which boxes override. */
    public final int getY() {
        return getTop();
    }

    public int getHeight() {
        return height;
    }

    public int getFirstLineHeight() {
        return getHeight();
    }

    public int getLastLineHeight() {
        return getHeight();
    }

    /** Takes the insets from the style and puts the box at (x, y); subclasses size it. */
    public void layout(int x, int y, int w, int[] widths) {
        this.x = x;
        this.y = y;
        padding = style.padding[3];
        paddingTop = style.padding[0];
        paddingBottom = style.padding[2];
        borderTop = style.border[0];
        borderRight = style.border[1];
        borderBottom = style.border[2];
        borderLeft = style.border[3];
    }

    public final void layoutContent(int x, int y, int w, int[] widths) {
        layout(x, y, w, widths);
    }

    public final void layoutContents(int x, int y, int w, int[] widths) {
        layout(x, y, w, widths);
    }

    /** Lays the box out at the line's pen and places it on the line. */
    public void arrange(LayoutContext context) {
        layout(context.x, context.y, context.getAvailableWidth(), null);
        context.place(this, width, height, -1, true);
    }

    public void paint(Graphics g, PaintContext context) {
        LinkState link = getLinkState();
        if (link != null && link.hidden) return;
        StyleSheet s = paintStyle();
        paintOverlay(g, x, y, width, height, s.getBackground(), context);
        if (borderTop + borderRight + borderBottom + borderLeft > 0) {
            g.setColor(s.getFrameColor());
            g.fillRect(x, y, width, borderTop);
            g.fillRect(x, y + height - borderBottom, width, borderBottom);
            g.fillRect(x, y, borderLeft, height);
            g.fillRect(x + width - borderRight, y, borderRight, height);
        }
    }

    /** Fills the given area with the background colour, if there is one. */
    public void paintOverlay(Graphics g, int x, int y, int w, int h, int background, PaintContext context) {
        if (background >= 0) {
            g.setColor(background);
            g.fillRect(x, y, w, h);
        }
    }

    /** Turns a y below this box into one that takes the box's scrolling into account. */
    public int adjustForScroll(int value, boolean inverse) {
        return value;
    }

    public void setImage(Image image, int flags) {
    }

    public void redraw() {
        requestRepaint(x, y, width, height);
    }

    public void invalidate() {
        redraw();
    }

    public void refreshVisibility() {
        redraw();
    }

    /** Passes a repaint request up the tree; the top asks the page's host. */
    public void requestRepaint(int x, int y, int w, int h) {
        if (parent != null) parent.requestRepaint(x, y, w, h);
        else if (page != null) page.requestRepaint();
    }

    public LinkState getLinkState() {
        return state instanceof LinkState ? (LinkState) state : null;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        if (this.focused == focused) return;
        this.focused = focused;
        LinkState link = getLinkState();
        if (link != null) link.getLink().focused = focused;
        redraw();
    }

    /** Follows the box's link, if it is in one. */
    public void activate() {
        LinkTarget link = state != null ? state.getLink() : null;
        if (link != null && link.url != null) {
            LinkState.visit(link.url);
            page.handleEvent(link);
        }
    }
}
