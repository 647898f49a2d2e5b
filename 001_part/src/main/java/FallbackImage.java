/*
 * Lays out a run of text as word fragments inside a LayoutContext, which decides where each word
 * goes and when lines break. arrange splits the text into words with the spaces before them. A
 * word that follows the previous fragment on the same line is joined to it; otherwise it starts a
 * new fragment with its own x, y and width. The fragment arrays grow together, and updateBounds
 * turns them into the element's box after arrange and after any fragment moves. setX, setY and
 * moveFragment shift fragments, and paint draws only the fragments that lie in the paint area.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A run of text (also an image's alt text). It is broken into fragments at spaces so it can wrap
 * over several lines; its box is the bounding box of the fragments.
 */
public final class FallbackImage extends BoxElement {
    final String text;
    private String[] fragText = new String[0];
    private int[] fragX = new int[0];
    private int[] fragY = new int[0];
    private int[] fragW = new int[0];
    private int count;
    /**
     * All fragments share one height, the font's height.
     */
    private int lineHeight;

    public FallbackImage(BasePage page, BoxElement parent, StyleSheet style, boolean noContentWrap, BoxState state, String text) {
        super(page, parent, style, noContentWrap, state);
        this.text = text;
    }

    public void arrange(LayoutContext context) {
        Font font = paintStyle().getFont();
        lineHeight = font.getHeight();
        count = 0;
        int pos = 0;
        int length = text.length();
        // When this holds, newlines break lines and spaces at a line start are kept.
        boolean pre = style.isInline();
        while (pos < length) {
            if (pre && text.charAt(pos) == '\n') {
                // A newline at a line start places a zero-wide piece, so an empty line still takes
                // up one line height; -2 is passed wherever no new fragment is made.
                if (context.atLineStart()) context.placeText(this, -2, 0, lineHeight);
                context.newLine();
                pos++;
                continue;
            }
            // a word with the spaces before it
            int end = pos;
            while (end < length && text.charAt(end) == ' ') end++;
            while (end < length && text.charAt(end) != ' ' && !(pre && text.charAt(end) == '\n')) end++;
            // For "  ab cd" the words are "  ab" and then " cd".
            String word = text.substring(pos, end);
            pos = end;
            int w = font.stringWidth(word);
            // The word wraps when it is wider than the width the context reports as available, but
            // not at a line start, where it would not fit any better on a new line.
            if (context.x + w > context.x + context.getAvailableWidth() && !context.atLineStart()) {
                context.newLine();
            }
            if (context.atLineStart() && !pre) {
                word = word.trim();
                w = font.stringWidth(word);
                // Leading spaces are dropped at a line start; spaces at the end of the text trim
                // to nothing and are skipped.
                if (word.length() == 0) continue;
            }
            // joins the word to the previous fragment when it follows on the same line
            if (count > 0 && fragY[count - 1] == context.y && fragX[count - 1] + fragW[count - 1] == context.x) {
                fragText[count - 1] += word;
                fragW[count - 1] += w;
                context.placeText(this, -2, w, lineHeight);
            } else {
                grow();
                fragText[count] = word;
                fragX[count] = context.x;
                fragY[count] = context.y;
                fragW[count] = w;
                context.placeText(this, count, w, lineHeight);
                count++;
            }
        }
        // Recomputed after every word is placed, so x, y, width and height cover all the
        // fragments.
        updateBounds();
    }

    public void layout(int x, int y, int w, int[] widths) {
        // A fresh context at the given position and width, closed by finish after arrange.
        LayoutContext context = new LayoutContext(x, y, w);
        arrange(context);
        context.finish();
    }

    private void grow() {
        if (count < fragText.length) return;
        // Capacity goes 0, 2, 6, 14 and so on; the arrays are copied only when count has reached
        // their length.
        int n = count * 2 + 2;
        String[] t = new String[n];
        int[] fx = new int[n], fy = new int[n], fw = new int[n];
        System.arraycopy(fragText, 0, t, 0, count);
        System.arraycopy(fragX, 0, fx, 0, count);
        System.arraycopy(fragY, 0, fy, 0, count);
        System.arraycopy(fragW, 0, fw, 0, count);
        fragText = t;
        fragX = fx;
        fragY = fy;
        fragW = fw;
    }

    void moveFragment(int fragment, int dy) {
        fragY[fragment] += dy;
        // A single fragment moved down changes the bounding box, so it is recomputed.
        updateBounds();
    }

    private void updateBounds() {
        // With no fragments the size is 0, and x and y keep their old values.
        if (count == 0) {
            width = 0;
            height = 0;
            return;
        }
        int left = fragX[0], top = fragY[0], right = left, bottom = top;
        for (int i = 0; i < count; i++) {
            left = Math.min(left, fragX[i]);
            top = Math.min(top, fragY[i]);
            right = Math.max(right, fragX[i] + fragW[i]);
            bottom = Math.max(bottom, fragY[i] + lineHeight);
        }
        x = left;
        y = top;
        width = right - left;
        // Fragments at (10, 0) 30 wide and (0, 12) 50 wide, with line height 12, give x 0, y 0,
        // width 50 and height 24.
        height = bottom - top;
    }

    public int getFirstLineHeight() {
        return count == 0 ? 0 : lineHeight;
    }

    public int getLastLineHeight() {
        return count == 0 ? 0 : lineHeight;
    }

    public void setX(int x) {
        int delta = x - this.x;
        // Every fragment moves with the box, so the bounds stay in step without another
        // updateBounds.
        for (int i = 0; i < count; i++) fragX[i] += delta;
        this.x = x;
    }

    public void setY(int y) {
        int delta = y - this.y;
        for (int i = 0; i < count; i++) fragY[i] += delta;
        this.y = y;
    }

    public void paint(Graphics g, PaintContext context) {
        LinkState link = getLinkState();
        // A hidden link draws nothing.
        if (link != null && link.hidden) return;
        StyleSheet s = paintStyle();
        g.setFont(s.getFont());
        int background = s.getBackground();
        for (int i = 0; i < count; i++) {
            if (!context.intersects(fragX[i], fragY[i], fragW[i], lineHeight)) continue;
            // A negative background means none is filled.
            if (background >= 0) {
                g.setColor(background);
                g.fillRect(fragX[i], fragY[i], fragW[i], lineHeight);
            }
            g.setColor(s.getForeground());
            g.drawString(fragText[i], fragX[i], fragY[i], Graphics.LEFT | Graphics.TOP);
        }
    }

    public void redraw() {
        // Repaints only the bounding box of the fragments.
        requestRepaint(x, y, width, height);
    }
}
