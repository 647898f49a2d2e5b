/**
 * The target of a named anchor (<a name>): an empty box where the name points.
 */
public final class ActiveItem extends BoxElement {
    public ActiveItem(PageLoader page, Container parent, StyleSheet style) {
        super(page, parent, style, false, null);
    }

    public void layout(int x, int y, int w, int[] widths) {
        this.x = x;
        this.y = y;
        width = 0;
        height = 0;
    }
}
