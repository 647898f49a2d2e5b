/*
 * A list item box. Its content is laid out shifted right by half the font height plus 2 pixels.
 * paint draws the content, then a filled square bullet in the foreground colour left of the box's
 * x, centred on the height of the first line.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A list item (display: list-item) with a bullet left of its content.
 */
public final class ListBox extends BlockBox {
    /** index of the item in its list */
    public int itemCount;

    public ListBox(PageLoader page, Container parent, StyleSheet style, boolean noContentWrap, BoxState state, int itemIndex) {
        super(page, parent, style, noContentWrap, state);
        itemCount = itemIndex;
    }

    public void layout(int x, int y, int w, int[] widths) {
        // A 16-pixel font gives an 8-pixel gap, so the content starts at x + 10 with 10 pixels
        // less width.
        int bullet = style.getFont().getHeight() / 2;
        super.layout(x + bullet + 2, y, w - bullet - 2, widths);
    }

    public void paint(Graphics g, PaintContext context) {
        super.paint(g, context);
        // The bullet is a quarter of the font height but at least 3: 16 gives 4.
        int size = Math.max(3, style.getFont().getHeight() / 4);
        int lineHeight = children.size() > 0 ? ((BoxElement) children.elementAt(0)).getFirstLineHeight() : style.getFont().getHeight();
        g.setColor(paintStyle().getForeground());
        g.fillRect(x - size - 3, getY() + getTopInset() + (lineHeight - size) / 2, size, size);
    }
}
