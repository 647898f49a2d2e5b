import javax.microedition.lcdui.Graphics;

/**
 * The page's top box (html body or WML card) and its viewport: it scrolls the content under the
 * area the page was given, and keeps the state a released page saves (the scroll position).
 */
public final class RootBox extends BlockBox {
    /** height of the viewport */
    public int preferredHeight;
    /** the container the builder is filling */
    public Container currentContainer;
    /** URL a WML card forwards to */
    public String pendingUrl;
    private final Connection connection;
    private long expireTime = -1;
    private int scrollY;
    /** true while the boxes are laid out; they cannot move the view then */
    private boolean layingOut;

    public RootBox(PageLoader page, StyleSheet style, BoxState state, Connection connection, String nextUrl) {
        super(page, null, style, false, state);
        this.connection = connection;
        pendingUrl = nextUrl;
        form = new PageView(page, this);
        currentContainer = this;
    }

    public void layout(int x, int y, int w, int[] widths) {
        layingOut = true;
        try {
            super.layout(x, y, w, widths);
        } finally {
            layingOut = false;
        }
        scrollTo(scrollY);
    }

    public void setExpireTime(long time) {
        expireTime = time;
    }

    /** The state a released page keeps: its scroll position. */
    public int getState() {
        return scrollY;
    }

    public int getScrollY() {
        return scrollY;
    }

    public int getViewHeight() {
        return preferredHeight;
    }

    public int getViewportHeight() {
        return preferredHeight;
    }

    public int getOriginY() {
        return y;
    }

    public int getMaxScrollY() {
        return Math.max(0, height - preferredHeight);
    }

    /** Returns true if the position changed. */
    public boolean scrollTo(int position) {
        int old = scrollY;
        scrollY = Math.max(0, Math.min(position, getMaxScrollY()));
        return old != scrollY;
    }

    public int adjustForScroll(int value, boolean inverse) {
        return inverse ? value - scrollY : value + scrollY;
    }

    /** Scrolls so the page-y range is in view; true if it scrolled. */
    public boolean scrollIntoView(int itemY, int itemHeight) {
        if (layingOut) return false;
        int top = itemY - y;
        if (top < scrollY) return scrollTo(top);
        if (top + itemHeight > scrollY + preferredHeight) {
            return scrollTo(Math.min(top, top + itemHeight - preferredHeight));
        }
        return false;
    }

    public boolean scrollToItem(FlushableItem item) {
        return scrollIntoView(item.getY(), item.getHeight());
    }

    public boolean revealItem(int index) {
        FlushableItem item = page.getItem(index);
        return item != null && scrollToItem(item);
    }

    /**
     * After a jump of the view, moves the selection to the first item in view if the selected one
     * is out of it. Returns true if the selection changed.
     */
    public boolean adjustToSelection() {
        FlushableItem selected = page.getItem(page.selectedIndex);
        if (selected != null && isVisible(selected)) return false;
        int n = -1;
        for (int i = 0; page.getItem(i) != null; i++) {
            if (isVisible(page.getItem(i))) {
                n = i;
                break;
            }
        }
        return page.setSelectedIndex(n);
    }

    private boolean isVisible(FlushableItem item) {
        int top = item.getY() - y;
        return top + item.getHeight() > scrollY && top < scrollY + preferredHeight;
    }

    public void paint(Graphics g, PaintContext context) {
        PaintContext view = context.intersect(x, y, width, Math.max(preferredHeight, forcedHeight));
        view.apply(g);
        int background = style.getBackground();
        g.setColor(background >= 0 ? background : 0xffffff);
        g.fillRect(view.x, view.y, view.width, view.height);
        g.translate(0, -scrollY);
        PaintContext content = new PaintContext(view.x, view.y + scrollY, view.width, view.height);
        content.apply(g);
        super.paint(g, content);
        g.translate(0, scrollY);
        if (height > preferredHeight && preferredHeight > 0) {
            // position indicator at the right edge
            int bar = style.getBarWidth(width);
            int thumb = Math.max(6, preferredHeight * preferredHeight / height);
            int top = y + (preferredHeight - thumb) * scrollY / Math.max(1, getMaxScrollY());
            view.apply(g);
            g.setColor(style.getFillColor());
            g.fillRect(x + width - bar, y, bar, preferredHeight);
            g.setColor(style.getThumbColor());
            g.fillRect(x + width - bar, top, bar, thumb);
        }
        context.apply(g);
    }

    public void requestRepaint(int x, int y, int w, int h) {
        page.requestRepaint();
    }
}
