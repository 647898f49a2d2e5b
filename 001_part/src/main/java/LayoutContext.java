import java.util.Vector;

/**
 * Flows inline boxes into lines: (x, y) is the pen, the line breaks when a box does not fit in
 * the rest of the width. When a line is closed, its boxes are moved down so their bottoms line up.
 */
public final class LayoutContext {
    public int x;
    public int y;
    /** right end of the widest line so far */
    int maxX;
    private final int left;
    private final int right;
    private int lineHeight;
    /** boxes of the current line: {box, fragment index or -1, height} */
    private final Vector line = new Vector();

    public LayoutContext(int x, int y, int width) {
        this.x = x;
        this.y = y;
        left = x;
        right = x + width;
        maxX = x;
    }

    public int getAvailableWidth() {
        return right - x;
    }

    boolean atLineStart() {
        return x == left;
    }

    /** Puts a box of the given size on the line, starting a new line first if it does not fit. */
    public void place(BoxElement box, int w, int h, int baseline, boolean breakable) {
        if (breakable && x + w > right && x > left) newLine();
        if (box instanceof FormControl) {
            ((FormControl) box).setBounds(x, y, w);
        } else {
            box.setX(x);
            box.setY(y);
        }
        add(box, -1, w, h);
    }

    public void addBox(BoxElement box, int w, int h, int baseline, boolean breakable) {
        place(box, w, h, baseline, breakable);
    }

    /** Records a text fragment already put at the pen (-2: none of its own to move). */
    void placeText(FallbackImage text, int fragment, int w, int h) {
        add(text, fragment, w, h);
    }

    private void add(BoxElement box, int fragment, int w, int h) {
        line.addElement(new Object[] {box, new Integer(fragment), new Integer(h)});
        x += w;
        if (x > maxX) maxX = x;
        if (h > lineHeight) lineHeight = h;
    }

    public void newLine() {
        for (int i = 0; i < line.size(); i++) {
            Object[] entry = (Object[]) line.elementAt(i);
            int dy = lineHeight - ((Integer) entry[2]).intValue();
            if (dy == 0) continue;
            BoxElement box = (BoxElement) entry[0];
            int fragment = ((Integer) entry[1]).intValue();
            if (fragment >= 0) ((FallbackImage) box).moveFragment(fragment, dy);
            else if (fragment < -1) continue; // joined to an earlier fragment, or a pre line break
            else if (box instanceof FormControl) ((FormControl) box).setBounds(box.x, box.getY() + dy, box.width);
            else box.setY(box.getY() + dy);
        }
        line.removeAllElements();
        y += lineHeight;
        x = left;
        lineHeight = 0;
    }

    /** Closes the last line. */
    public void finish() {
        if (line.size() > 0 || x > left) newLine();
    }
}
