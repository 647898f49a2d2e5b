/*
 * A vertical box layout: each child is laid out at the current y inside this box's border and
 * padding, and the next child starts below it and its bottom margin. layout also tracks usedWidth,
 * the widest child's content plus this box's insets, so a choice group's option box can shrink to
 * fit its text. paint, setX and setY pass down to the children, and setX and setY shift every
 * child by the same offset so the subtree keeps its shape.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A box holding other boxes, stacked top to bottom (blocks and line boxes). add does not
 * re-parent: a link's focus group holds boxes that their layout container holds too.
 */
public class Container extends BoxElement {
    public Vector children = new Vector();
    /** the state of the element that opened the container */
    public BoxState styleBox;
    /** width the content takes, insets included */
    int usedWidth;

    public Container(BasePage page, BoxElement parent, StyleSheet style, boolean noContentWrap, BoxState state) {
        super(page, parent, style, noContentWrap, state);
        styleBox = state;
    }

    public void add(BoxElement box) {
        children.addElement(box);
    }

    public BoxState getStyleBox() {
        return styleBox;
    }

    public void layout(int x, int y, int w, int[] widths) {
        int left = getMarginLeft(), right = getMarginRight();
        // cx and cy are read from this.x and this.y after super.layout, so the children start
        // inside the border and padding.
        super.layout(x + left, y + getMarginTop(), w, widths);
        int own = style.resolveWidth(w);
        // A width from the style wins; otherwise the box fills w less its side margins.
        width = own >= 0 ? own : w - left - right;
        int cx = this.x + borderLeft + padding;
        int cw = width - borderLeft - padding - style.padding[1] - borderRight;
        int cy = this.y + borderTop + paddingTop;
        int used = 0;
        for (int i = 0; i < children.size(); i++) {
            BoxElement child = (BoxElement) children.elementAt(i);
            child.layout(cx, cy, cw, null);
            // Children stack: the next one starts below this child's bottom plus its bottom
            // margin.
            cy = child.y + child.getHeight() + child.getMarginBottom();
            used = Math.max(used, child instanceof Container ? ((Container) child).usedWidth : child.width);
        }
        // Adds back the insets: with width 200, cw 180 and a widest child of 120, usedWidth is
        // 140.
        usedWidth = used + (width - cw);
        // a select's options take the width of their text
        if (parent instanceof ChoiceGroup && own < 0) width = Math.min(width, usedWidth);
        // Measured from the top of the content area, so the top border and padding are left out.
        contentHeight = cy - (this.y + borderTop + paddingTop);
        height = cy + paddingBottom + borderBottom - this.y;
        int own2 = style.resolveHeight(w);
        // A height from the style overrides the measured one.
        if (own2 >= 0) height = own2;
    }

    public void paint(Graphics g, PaintContext context) {
        super.paint(g, context);
        for (int i = 0; i < children.size(); i++) {
            BoxElement child = (BoxElement) children.elementAt(i);
            // The minimum size of 1 keeps empty boxes in the intersection test.
            if (context.intersects(child.x, child.getY(), Math.max(child.width, 1), Math.max(child.getHeight(), 1))) {
                child.paint(g, context);
            }
        }
    }

    public int getFirstLineHeight() {
        if (children.size() == 0) return getHeight();
        BoxElement first = (BoxElement) children.elementAt(0);
        // The first child's offset from this box's top plus that child's own first line; an empty
        // box counts its whole height.
        return first.getY() - getY() + first.getFirstLineHeight();
    }

    public int getLastLineHeight() {
        if (children.size() == 0) return getHeight();
        BoxElement last = (BoxElement) children.elementAt(children.size() - 1);
        // Space below the last child plus that child's last line.
        return getY() + getHeight() - (last.getY() + last.getHeight()) + last.getLastLineHeight();
    }

    public void setFocused(boolean focused) {
        // No change means no redraw of the children.
        if (this.focused == focused) return;
        super.setFocused(focused);
        for (int i = 0; i < children.size(); i++) {
            ((BoxElement) children.elementAt(i)).redraw();
        }
    }

    public void setX(int x) {
        // The delta must be taken before super.setX changes this.x.
        int delta = x - this.x;
        for (int i = 0; i < children.size(); i++) {
            BoxElement child = (BoxElement) children.elementAt(i);
            child.setX(child.x + delta);
        }
        super.setX(x);
    }

    public void setY(int y) {
        int delta = y - this.y;
        for (int i = 0; i < children.size(); i++) {
            BoxElement child = (BoxElement) children.elementAt(i);
            child.setY(child.getY() + delta);
        }
        super.setY(y);
    }
}
