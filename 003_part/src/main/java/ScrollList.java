/*
 * Draws a list of text rows with optional icons on a FramedScreen canvas and handles its
 * navigation. labels and icons are parallel vectors guarded by lock; selected marks the chosen row
 * and firstVisible the top row, which paintContent moves so the selection stays on screen. When
 * getExtraHeight is positive, there is also an off-edge position outside the rows, in which
 * getSelectedIndex reports -1. While a label too wide for its row is selected, a background thread
 * scrolls it back and forth, and digit keys jump to rows by first letter using phone multi-tap.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollList extends FramedScreen implements Runnable {
    private static final Font font = TextUtils.getBodyFont();
    private static final int fontHeight = font.getHeight();

    /**
     * Half the font height, used to centre text vertically within a row.
     */
    private static final int halfLine = fontHeight >> 1;
    private static final int defaultRowHeight = fontHeight + 2;
    private Vector labels;
    private Vector icons;
    /**
     * Number of rows, kept equal to the size of labels by every method that changes the rows.
     */
    public int count;
    /**
     * -1 means no row; appendItem selects row 0 when the first row arrives.
     */
    private int selected;
    private int firstVisible;
    /**
     * Static, so the multi-tap timing is shared by every list.
     */
    private static long lastKeyTime = 0L;
    /**
     * Letters of the digit keys in order; onKeyPressed computes an index into this array.
     */
    private final char[] keyLetters = { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z' };
    private int keyRepeat = 0;
    private char lastKey = '-';
    public Thread scrollThread = null;
    /**
     * Static text being scrolled, shared across lists; "_DEFAULT_" marks that no label is
     * scrolling.
     */
    public static String scrollText;
    /**
     * scrollOffset and scrollEnd bound the visible window of scrollText, both inclusive.
     */
    public int scrollOffset;
    public int scrollEnd;
    /**
     * Text x position of the scrolling row, used by run to judge whether the label still
     * overflows.
     */
    public int scrollStartX;
    public static String highlightText;
    public int highlightOffset;
    public int highlightEnd;
    public boolean needsScroll = false;
    public boolean pending = false;
    /**
     * True while the cursor sits in the extra area outside the rows.
     */
    public boolean offEdge;
    /**
     * Starts at font height plus 2 and only grows, following the tallest icon seen.
     */
    private int rowHeight;
    private final Object lock = new Object();

    public ScrollList(String title) {
        this.count = 0;
        this.labels = new Vector(24);
        this.icons = new Vector(24);
        this.selected = -1;
        this.firstVisible = 0;
        this.rowHeight = defaultRowHeight;
        ScrollList.scrollText = "_DEFAULT_";
        ScrollList.highlightText = "_DEFAULT_";
        this.setTitle(title);
    }

    public final int append(final String string2, final Image image) {
        final int appendItem = this.appendItem(string2, image, null);
        if (image != null && image.getHeight() > this.rowHeight) {
            this.rowHeight = image.getHeight() + 2;
        }
        this.repaint();
        return appendItem;
    }

    /**
     * Returns the new row's index, which is count minus one after the increment.
     */
    public final int appendItem(final String s, final Image image, final Image image2) {
        synchronized (this.lock) {
            this.labels.addElement(s);
            this.icons.addElement(image);
            if (image != null) {
                this.rowHeight = Math.max(this.rowHeight, image.getHeight());
            }
            ++this.count;
        }
        if (this.selected == -1) {
            this.selected = 0;
        }
        return this.count - 1;
    }

    /**
     * Positions 0 through size are accepted, size meaning append; any other index is ignored.
     * Example: with row 2 selected, inserting at 1 moves the selection to 3 so it stays on the
     * same label, while inserting at 2 leaves the selection on the new row.
     */
    public final void insertItem(final int n, final String s, final Image image, final Image image2) {
        synchronized (this.lock) {
            if (n < 0 || n > this.labels.size()) {
                return;
            }
            this.labels.insertElementAt(s, n);
            this.icons.insertElementAt(image, n);
            if (n < this.selected) {
                ++this.selected;
            }
            ++this.count;
        }
    }

    /**
     * Example: with three rows and row 2 selected, removing row 2 selects row 1; removing the only
     * row leaves selected at -1. Removing a selected row that is not last keeps the index, which
     * then names the following row.
     */
    public final void removeItem(final int n) {
        synchronized (this.lock) {
            if (n < 0 || n >= this.labels.size()) {
                return;
            }
            this.labels.removeElementAt(n);
            this.icons.removeElementAt(n);
            if (n < this.selected || (n == this.selected && n == this.count - 1)) {
                --this.selected;
            }
            --this.count;
        }
    }

    public final int getSelectedIndex() {
        if (this.offEdge) {
            return -1;
        }
        return this.selected;
    }

    /**
     * -1 is always stored; any other index is stored only when b is true and the list is not off
     * edge, and it must then lie within 0 to count minus 1 or checkIndex throws. The menu is
     * refreshed so its conditional commands can follow the new selection.
     */
    public final void setSelectedIndex(final int selected, final boolean b) throws IndexOutOfBoundsException {
        synchronized (this) {
            if (selected == -1) {
                this.selected = selected;
            }
            else if (b && !this.offEdge) {
                this.checkIndex(selected);
                this.selected = selected;
                this.offEdge = false;
                if (super.menu != null) {
                    super.menu.refresh();
                }
            }
        }
        this.repaint();
    }

    /**
     * Out-of-range indexes are ignored rather than throwing.
     */
    public final synchronized void setItem(final int n, final String s, final Image image, final Image image2) throws IndexOutOfBoundsException {
        synchronized (this.lock) {
            if (n < 0 || n >= this.labels.size()) {
                return;
            }
            this.labels.setElementAt(s, n);
            this.icons.setElementAt(image, n);
            if (image != null) {
                this.rowHeight = Math.max(image.getHeight(), this.rowHeight);
            }
        }
    }

    public final String getLabel(final int n) throws IndexOutOfBoundsException {
        synchronized (this.lock) {
            return (String) this.labels.elementAt(n);
        }
    }

    public final Image getIcon(final int n) throws IndexOutOfBoundsException {
        synchronized (this.lock) {
            return (Image) this.icons.elementAt(n);
        }
    }

    public final void checkIndex(final int n) throws IndexOutOfBoundsException {
        if (n < 0 || n >= this.count) {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * n and n2 are the content width and height. The number of rows that fit is n2 / rowHeight,
     * and a leftover of more than 8 pixels adds one partial row. Example: rowHeight 14 and height
     * 110 give 7 full rows and 12 spare pixels, so 8 rows are drawn and the eighth is clipped.
     */
    public final void paintContent(final Graphics graphics, final int n, final int n2) {
        int n3 = n2 / this.rowHeight;
        boolean b = false;
        if (n2 - n3 * this.rowHeight > 8) {
            ++n3;
            b = true;
        }
        // Adjusting first keeps the selected row within the range of rows about to be drawn.
        this.adjustViewport(this.selected, n3, b);
        if (this.count == 0) {
            // An empty list draws a message centred in the area; anchor 17 is HCENTER | TOP.
            final int y = (n2 >> 1) + 1 - ScrollList.halfLine;
            graphics.setFont(ScrollList.font);
            graphics.drawString(LangStrings.getString(51), n >> 1, y, 17);
            return;
        }
        final int firstVisible = this.firstVisible;
        int n4;
        if ((n4 = this.firstVisible + n3) > this.count) {
            n4 = this.count;
        }
        int firstVisible2 = 0;
        synchronized (this.lock) {
            for (int i = this.firstVisible; i < n4; ++i) {
                try {
                    // Each row sits rowHeight below the previous one, counted from firstVisible,
                    // and the highlight is suppressed while off edge. An exception while drawing
                    // one row is swallowed so the remaining rows still draw.
                    this.paintItem(graphics, i, 0, 0 + (i - firstVisible) * this.rowHeight, this.rowHeight, (String) this.labels.elementAt(i), (Image) this.icons.elementAt(i), i == this.selected && !this.offEdge, null);
                }
                catch (Exception ex) {}
            }
            if (firstVisible > 0) {
                firstVisible2 = 1;
            }
        }
        // The flags tell the frame whether rows lie above the top or below the last drawn row.
        this.setScrollFlags(firstVisible2 != 0, n4 < this.count);
    }

    /**
     * Left x offset for row n; here it returns n2 unchanged, and paintItem calls it with n2 = 0.
     */
    public int indentFor(final int n, final int n2) {
        return n2;
    }

    /**
     * n5 is the row's vertical centre and n7 the text x, after the indent, the icon width and 2
     * pixels. A label at least as wide as the space left beside the arrows needs scrolling.
     */
    private void paintItem(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final String s, final Image image, final boolean b, final Image image2) {
        final int n5 = n3 + (n4 >> 1) + 1;
        final boolean b2 = false;
        int width = 0;
        final boolean b3 = false;
        int n6 = width = this.indentFor(n, n2);
        if (image != null) {
            width += image.getWidth();
        }
        final int n7 = width + 2;
        final int n8 = n5 - ScrollList.halfLine;
        graphics.setFont(ScrollList.font);
        this.needsScroll = (ScrollList.font.stringWidth(s) >= MessengerMIDlet.screenWidth - n7 - super.arrowSize - 3);
        String s2;
        String substring;
        int h;
        if (b) {
            if (this.needsScroll) {
                // Scrolling restarts from the first character only when a different label is
                // selected or no thread is running.
                if (!ScrollList.scrollText.equals(s) || this.scrollThread == null) {
                    ScrollList.scrollText = s;
                    this.scrollOffset = 0;
                    this.scrollEnd = 5;
                    this.scrollStartX = n7;
                    // widen the visible window until it fills the row
                    while (ScrollList.font.stringWidth(ScrollList.scrollText.substring(this.scrollOffset, this.scrollEnd + 1)) < MessengerMIDlet.screenWidth - n7 - super.arrowSize - 3) {
                        ++this.scrollEnd;
                    }
                    // The loop stops at the first end whose window no longer fits; stepping back
                    // two leaves a window that fits with one character spare.
                    this.scrollEnd -= 2;
                    this.startScrollThread();
                }
            }
            else {
                ScrollList.scrollText = "_DEFAULT_";
            }
            substring = this.getDisplayText(s, b, n7);
            // For the selected row, a light frame or bar is drawn first, then an accent bar one
            // pixel up and to the left, then the text in black.
            graphics.setColor(TextUtils.lightColor);
            if (Config.isMode4()) {
                graphics.drawRect(0, n8 - 2, MessengerMIDlet.screenWidth - super.arrowSize - 5, ScrollList.fontHeight + 2 + 1);
            }
            else {
                graphics.fillRect(3, n8, MessengerMIDlet.screenWidth - super.arrowSize - 6, ScrollList.fontHeight + 2);
            }
            graphics.setColor(TextUtils.accentColor);
            graphics.fillRect(1, n8 - 1, MessengerMIDlet.screenWidth - super.arrowSize - 6, ScrollList.fontHeight + 2);
            int color;
            if (Config.isMode4()) {
                color = 0;
            }
            else {
                color = 0;
            }
            graphics.setColor(color);
        }
        else {
            substring = this.getDisplayText(s, b, n7);
            graphics.setColor(0);
        }
        if (image != null) {
            // Anchor 6 is VCENTER | LEFT, centring the icon on the row.
            graphics.drawImage(image, n6, n5, 6);
        }
        int n9;
        // Rows in the contact list's selection are drawn as plain strings at TOP | LEFT (anchor
        // 20); every other row goes through emoticon rendering.
        if (this.isSpecialIndex(n)) {
            n9 = 20;
            h = n8;
        }
        else {
            TextUtils.drawTextWithEmoticons(s2 = substring, graphics, n7 + 2, n8, ScrollList.font);
            return;
        }
        graphics.drawString(substring, n7 + 2, h, n9);
    }

    /**
     * At most one thread runs per list; run clears scrollThread when it ends, so a later call can
     * start another.
     */
    public final void startScrollThread() {
        if (this.scrollThread == null) {
            (this.scrollThread = new Thread(this)).start();
        }
    }

    /**
     * Every 400 ms shifts the window one character: right until scrollEnd reaches the last
     * character, then left until scrollOffset is 0, repeating while the selected label still
     * overflows. Example: a 30-character label with a 12-character window moves through offsets 0
     * to 18 and back. A second loop does the same for highlightText while off edge. Either loop
     * ends when the screen is hidden.
     */
    public final void run() {
        boolean b = true;
        while (this.getSelectedIndex() != -1 && ScrollList.font.stringWidth(this.getLabel(this.getSelectedIndex())) >= MessengerMIDlet.screenWidth - this.scrollStartX - super.arrowSize - 3 && !this.getLabel(this.getSelectedIndex()).equals("_DEFAULT_")) {
            try {
                Thread.sleep(400L);
            }
            catch (InterruptedException ex) {}
            if (!this.isShown()) {
                break;
            }
            // b is the direction: true moves right and false moves left, and it flips at either
            // end.
            if (b && this.scrollEnd < ScrollList.scrollText.length() - 1) {
                ++this.scrollEnd;
                ++this.scrollOffset;
            }
            else if (!b && this.scrollOffset > 0) {
                --this.scrollOffset;
                --this.scrollEnd;
            }
            this.repaint();
            this.flushRepaints();
            if (this.scrollOffset == 0) {
                b = true;
            }
            else {
                if (this.scrollEnd != ScrollList.scrollText.length() - 1) {
                    continue;
                }
                b = false;
            }
        }
        while (this.offEdge && TextUtils.getDefaultFont().stringWidth(Config.getString((short)8)) > MessengerMIDlet.screenWidth - this.scrollStartX - super.arrowSize - 3) {
            try {
                Thread.sleep(400L);
            }
            catch (InterruptedException ex2) {}
            if (!this.isShown()) {
                break;
            }
            if (b && this.highlightEnd < ScrollList.highlightText.length() - 1) {
                ++this.highlightEnd;
                ++this.highlightOffset;
            }
            else if (!b && this.highlightOffset > 0) {
                --this.highlightOffset;
                --this.highlightEnd;
            }
            this.repaint();
            this.flushRepaints();
            if (this.highlightOffset == 0) {
                b = true;
            }
            else {
                if (this.highlightEnd != ScrollList.highlightText.length() - 1) {
                    continue;
                }
                b = false;
            }
        }
        this.scrollThread = null;
    }

    /**
     * A selected overflowing label shows the current scroll window, an unselected one is cut to
     * fit by truncateText, and a label that fits is returned whole. needsScroll is the value
     * paintItem set for this row just before the call.
     */
    public final String getDisplayText(final String s, final boolean b, final int n) {
        if (this.needsScroll) {
            if (b) {
                return ScrollList.scrollText.substring(this.scrollOffset, this.scrollEnd + 1);
            }
            return PromptScreen.truncateText(s, MessengerMIDlet.screenWidth - super.arrowSize, n);
        }
        else {
            return s;
        }
    }

    /**
     * True when row n is one of the indices in the contact list screen's selection; false when
     * there is no communicator, screen or selection.
     */
    private boolean isSpecialIndex(final int n) {
        if (OzCommunicator.instance == null || OzCommunicator.instance.contactListScreen == null) {
            return false;
        }
        final int[] selection = OzCommunicator.instance.contactListScreen.getSelection();
        if (selection == null) {
            return false;
        }
        for (int i = 0; i < selection.length; ++i) {
            if (n == selection[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches forward with wrap-around from just after the current row for a label starting with
     * c in either case. Rows up to selection[1], and selection[2], are skipped. Needs
     * contactListScreen and a selection with at least three entries.
     */
    private void selectByChar(final char c) {
        if (this.count < 1) {
            return;
        }
        int i = this.getSelectedIndex();
        final int[] selection = OzCommunicator.instance.contactListScreen.getSelection();
        if (i == -1) {
            ++i;
        }
        int n;
        // Example: with selection[1] = 2 and row 0 current, the search starts at row 3.
        if (i <= selection[1]) {
            n = selection[1] + 1;
        }
        else {
            n = i + 1;
        }
        if (n == this.count) {
            n = 0;
        }
        // Stops after coming back around to the starting row, so with no match the selection is
        // unchanged.
        while (n != i) {
            final String label = this.getLabel(n);
            if (n > selection[1] && n != selection[2] && (label.charAt(0) == c || label.charAt(0) == Character.toUpperCase(c))) {
                try {
                    this.setSelectedIndex(n, true);
                    return;
                }
                catch (IndexOutOfBoundsException ex) {
                    return;
                }
            }
            if (++n == this.count) {
                n = 0;
            }
        }
    }

    public void onKeyPressed(final int n) {
        // Takes the object before lock, in the order of setItem and GroupedList's updates.
        synchronized (this) {
        synchronized (this.lock) {
            final int checkKeyCode = TextUtils.translateKey(this, n);
            final char c;
            // Digits select by letter and skip the superclass handler; other keys move the cursor
            // and then go to super.onKeyPressed.
            if (Character.isDigit(c = (char)n)) {
                // multi-tap: quick repeats of the same digit cycle through its letters
                if (System.currentTimeMillis() - ScrollList.lastKeyTime <= 450L && c == this.lastKey) {
                    ScrollList.lastKeyTime = System.currentTimeMillis();
                    // 7 and 9 cycle through four letters and the other keys from 2 to 8 through
                    // three; a quick repeat of 1 leaves keyRepeat as it was.
                    if (c == '7' || c == '9') {
                        this.keyRepeat = ++this.keyRepeat % 4;
                    }
                    else if (c > '1' && c < '9') {
                        this.keyRepeat = ++this.keyRepeat % 3;
                    }
                }
                else {
                    // A different key, or a pause of more than 450 ms, starts again at the key's
                    // first letter.
                    this.lastKey = c;
                    ScrollList.lastKeyTime = System.currentTimeMillis();
                    this.keyRepeat = 0;
                }
                // Key 2 starts at a, each following key starts three letters on, and keys above 7
                // add one more because 7 has four letters. Example: 9 pressed twice quickly gives
                // (9 - 2) * 3 + 1 + 1 = 23, the letter x. Keys 0 and 1 give negative indexes and
                // select nothing.
                final int n2 = (c - 48 - 2) * 3 + this.keyRepeat + ((c > '7') ? 1 : 0);
                if (n2 >= 0 && n2 < this.keyLetters.length) {
                    this.selectByChar(this.keyLetters[n2]);
                }
            }
            else {
                switch (checkKeyCode) {
                    case Canvas.UP:
                    case Canvas.LEFT: {
                        if (!this.offEdge && (this.getExtraHeight() != 0 || this.selected != 0)) {
                            // At row 0 with an extra area, the cursor moves off edge; otherwise it
                            // moves up one row.
                            if (this.getExtraHeight() > 0 && this.selected == 0 && !this.offEdge) {
                                this.offEdge = true;
                            }
                            else if (this.selected > 0) {
                                --this.selected;
                            }
                        }
                        else {
                            // Off edge, or at row 0 without an extra area, the cursor wraps to the
                            // last row; with an empty list this sets selected to -1.
                            this.offEdge = false;
                            this.selected = this.count - 1;
                            this.startScrollThread();
                        }
                        this.repaint();
                        break;
                    }
                    case Canvas.RIGHT:
                    case Canvas.DOWN: {
                        // Moves forward. From the last row it wraps to row 0, going off edge first
                        // when an extra area exists. An empty list has no row to select.
                        if (this.getExtraHeight() > 0 && this.offEdge) {
                            this.selected = 0;
                            this.offEdge = false;
                        }
                        else if (this.count > 0 && this.selected >= this.count - 1) {
                            this.selected = 0;
                            if (this.getExtraHeight() > 0) {
                                this.offEdge = true;
                            }
                        }
                        else if (this.selected < this.count - 1) {
                            ++this.selected;
                        }
                        this.repaint();
                        break;
                    }
                    default:
                        break;
                }
                super.onKeyPressed(n);
            }
        }
        }
    }

    /**
     * n2 counts rows including a partial one; when b marks that partial row, the selection is
     * treated as one row lower so it never lands on the clipped row. Example: n2 = 8 with b,
     * firstVisible 0 and row 9 selected gives firstVisible = 10 - 8 + 1 = 3, showing rows 3 to 10
     * with row 9 fully visible.
     */
    private void adjustViewport(final int n, final int n2, final boolean b) {
        if (n == -1) {
            return;
        }
        if (n < this.firstVisible) {
            this.firstVisible = n;
        }
        else {
            int n3 = n;
            if (b) {
                ++n3;
            }
            if (n3 >= this.firstVisible + n2) {
                this.firstVisible = n3 - n2 + 1;
            }
        }
    }
}
