/**
 * A line box: the inline boxes between two blocks, flowed into lines of the container's width.
 * One made by a line break (wrap false) keeps the height of a line when it is empty.
 */
public final class AnonymousBox extends Container {
    private final boolean wrap;

    public AnonymousBox(PageLoader page, Container parent, StyleSheet style, boolean noContentWrap, BoxState state, boolean wrap) {
        super(page, parent, style, noContentWrap, state);
        this.wrap = wrap;
    }

    public void layout(int x, int y, int w, int[] widths) {
        this.x = x;
        this.y = y;
        width = w;
        LayoutContext context = new LayoutContext(x, y, w);
        for (int i = 0; i < children.size(); i++) {
            ((BoxElement) children.elementAt(i)).arrange(context);
        }
        context.finish();
        usedWidth = context.maxX - x;
        height = context.y - y;
        if (height == 0 && !wrap) height = style.getFont().getHeight();
    }

    public int getMarginTop() {
        return 0;
    }

    public int getMarginBottom() {
        return 0;
    }

    public void paint(javax.microedition.lcdui.Graphics g, PaintContext context) {
        for (int i = 0; i < children.size(); i++) {
            BoxElement child = (BoxElement) children.elementAt(i);
            if (context.intersects(child.x, child.getY(), Math.max(child.width, 1), Math.max(child.getHeight(), 1))) {
                child.paint(g, context);
            }
        }
    }
}
