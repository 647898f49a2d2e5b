/*
 * Shows a scrolling list of text, lines, images and progress bars inside the framed screen's
 * content area. Every change to `entries` clears `rows`. `paintContent` then rebuilds `rows` for
 * the current width, picks the first row to show, and paints rows until the height runs out. The
 * key handler moves `firstRow` within the bounds that the last paint left in `visibleRows`.
 * `setBusy` and `onTick` animate the progress bars through the inherited `tickInterval`. The
 * static `busyPanels` list lets `disposeAll` stop every running animation at once.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text panel: wrapped paragraphs, single lines with inline codes, images and progress bars, drawn
 * in FramedScreen's content area and scrolled with up/down. Used for messages, alerts (TimedAlert),
 * the terms and the loading screen.
 */
public class TextPanel extends FramedScreen {

    /** Inline codes of addLine: ESC 'c' centres the line, ESC 's' draws it small, a bare ESC is a spacer. */
    private static final char ESC = '\u001b';

    /**
     * Entry kinds. Layout turns each `KIND_TEXT` paragraph into `KIND_LINE` rows, so `rows` holds
     * only line, image and progress kinds.
     */
    private static final int KIND_TEXT = 0;
    private static final int KIND_LINE = 1;
    private static final int KIND_IMAGE = 2;
    private static final int KIND_PROGRESS = 3;

    /** Panels whose busy animation runs; disposeAll stops them. */
    private static final Vector busyPanels = new Vector();

    /** Entries as added: {Integer kind, content, flags}. */
    private final Vector entries = new Vector();
    /** Rows laid out for the current width: {Integer kind, content, Integer flags}. */
    private Vector rows;
    /**
     * -1 matches no real width, so the first paint always lays out. The stored value is the text
     * width, that is the content width minus 8.
     */
    private int rowsWidth = -1;
    /**
     * Index into `rows` of the top row shown. Sticky mode recomputes it on each paint.
     */
    private int firstRow;
    /**
     * Number of rows the last paint fitted. DOWN scrolls only while `firstRow` plus this count is
     * below `rows.size()`.
     */
    private int visibleRows;

    /** Keeps the view on the last row when content is added. */
    public boolean sticky;
    /**
     * When set, every row is centred, whatever its own `FLAG_CENTRE`.
     */
    private boolean centred;
    private boolean labelsBold;
    private boolean busy;
    /**
     * Grows by one on each busy tick. It sets the position of the moving block in `paintRow`.
     */
    private int busyStep;

    private final Font textFont = TextUtils.getLabelFont();
    private final Font smallFont = TextUtils.getSmallFont();
    private final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    /**
     * Bit flags kept per entry and per row. `FLAG_PLAIN` marks an `addLine` line with no leading
     * ESC code, and `fontFor` bolds only those lines.
     */
    private static final int FLAG_CENTRE = 1;
    private static final int FLAG_SMALL = 2;
    private static final int FLAG_LINKS = 4;
    private static final int FLAG_PLAIN = 8;

    public TextPanel(final String title) {
        this(title, true);
    }

    /** withLogo false leaves out the watermark behind the text (alerts). */
    public TextPanel(final String title, final boolean withLogo) {
        super(title);
        if (!withLogo) {
            hideLogo();
        }
    }

    /**
     * Clears `busy` and `tickInterval` on every registered panel and empties the list. It holds
     * the same lock as `setBusy`, so a panel cannot register halfway through.
     */
    public static final void disposeAll() {
        synchronized (busyPanels) {
            for (int i = 0; i < busyPanels.size(); i++) {
                final TextPanel panel = (TextPanel) busyPanels.elementAt(i);
                panel.busy = false;
                panel.tickInterval = 0;
            }
            busyPanels.removeAllElements();
        }
    }

    /** Empties the panel and returns to its top. */
    public final void prepare() {
        // Clearing `rows` forces a fresh layout. `rowsWidth` is left alone because only the
        // content changed. Ids from `addProgress` no longer refer to anything once the entries are
        // emptied.
        synchronized (this.entries) {
            this.entries.removeAllElements();
            this.rows = null;
            this.firstRow = 0;
        }
    }

    public final void init() {
        prepare();
        // Turns on centring for all rows. `labelsBold` keeps its earlier value.
        this.centred = true;
    }

    public final void setSticky(final boolean sticky) {
        this.sticky = sticky;
        // Drops the layout so the next paint recomputes the rows and, when sticky, the first row.
        this.rows = null;
    }

    /** centred: every line centred; labelsBold: lines without inline codes drawn bold. */
    public final void setStyle(final boolean centred, final boolean labelsBold) {
        this.centred = centred;
        this.labelsBold = labelsBold;
        this.rows = null;
    }

    public final Font getFont() {
        return this.textFont;
    }

    /**
     * Every entry has the same shape: {Integer kind, content, Integer flags}. The repaint is
     * requested after the lock is released.
     */
    private void add(final int kind, final Object content, final int flags) {
        synchronized (this.entries) {
            this.entries.addElement(new Object[] { new Integer(kind), content, new Integer(flags) });
            this.rows = null;
        }
        updateDisplay();
    }

    /** Continues the last paragraph (or starts one). */
    public final void append(final String text) {
        if (text == null) {
            return;
        }
        synchronized (this.entries) {
            // If the last entry is a paragraph, its StringBuffer is extended in place, so the
            // paragraph keeps its flags, for example `FLAG_LINKS`. Otherwise a new paragraph
            // starts with flags 0.
            if (this.entries.size() > 0) {
                final Object[] last = (Object[]) this.entries.lastElement();
                if (((Integer) last[0]).intValue() == KIND_TEXT) {
                    ((StringBuffer) last[1]).append(text);
                    this.rows = null;
                    updateDisplay();
                    return;
                }
            }
        }
        add(KIND_TEXT, new StringBuffer(text), 0);
    }

    public final void append(final Image image) {
        addImage(image);
    }

    /** A new paragraph, wrapped to the width. */
    public final void addText(final String text) {
        addText(text, false);
    }

    /** links: lines with an address in them are drawn in the link colour. */
    public final void addText(final String text, final boolean links) {
        if (text == null) {
            return;
        }
        add(KIND_TEXT, new StringBuffer(text), links ? FLAG_LINKS : 0);
    }

    /** One line; leading inline codes set its style. */
    public final void addLine(String line) {
        if (line == null) {
            return;
        }
        int flags = FLAG_PLAIN;
        while (line.length() > 0 && line.charAt(0) == ESC) {
            flags &= ~FLAG_PLAIN;
            if (line.length() == 1) {
                line = "";
                break;
            }
            final char code = line.charAt(1);
            if (code == 'c') {
                flags |= FLAG_CENTRE;
            } else if (code == 's') {
                flags |= FLAG_SMALL;
            } else {
                break;
            }
            line = line.substring(2);
        }
        add(KIND_LINE, line, flags);
    }

    public final void addImage(final Image image) {
        if (image != null) {
            // Images always carry `FLAG_CENTRE`, so they are centred even when the panel style is
            // not.
            add(KIND_IMAGE, image, FLAG_CENTRE);
        }
    }

    /** Adds a progress bar at the given percentage; returns its id for setProgress. */
    public final int addProgress(final Integer percent) {
        final int id;
        synchronized (this.entries) {
            // The id is the index the entry will take in `entries`, which is also what
            // `setProgress` and `indexOfItem` take.
            id = this.entries.size();
        }
        // The two-slot array {percent, message} is the entry's content, and `setProgress` changes
        // it in place. A null percent is drawn as 0.
        add(KIND_PROGRESS, new Object[] { percent, null }, FLAG_CENTRE);
        return id;
    }

    public final void setProgress(final int id, final Integer percent, final String message) {
        synchronized (this.entries) {
            // An id out of range, or one that now names a non-progress entry, is ignored without
            // error.
            if (id < 0 || id >= this.entries.size()) {
                return;
            }
            final Object[] entry = (Object[]) this.entries.elementAt(id);
            if (((Integer) entry[0]).intValue() != KIND_PROGRESS) {
                return;
            }
            final Object[] bar = (Object[]) entry[1];
            bar[0] = percent;
            bar[1] = message;
            // The message may add or remove wrapped lines above the bar, so the layout is rebuilt.
            this.rows = null;
        }
        updateDisplay();
    }

    /** While busy, the progress bars show a moving block (driven by the canvas timer). */
    public final void setBusy(final boolean busy) {
        this.busy = busy;
        synchronized (busyPanels) {
            if (busy) {
                // 300 goes into the inherited `tickInterval`, and 0 stops it again. The contains
                // check keeps at most one list entry per panel.
                this.tickInterval = 300;
                if (!busyPanels.contains(this)) {
                    busyPanels.addElement(this);
                }
            } else {
                this.tickInterval = 0;
                busyPanels.removeElement(this);
            }
        }
    }

    /**
     * Ticks do nothing while not busy. Each busy step moves the block half a block width.
     */
    public final void onTick() {
        if (this.busy) {
            this.busyStep++;
            updateDisplay();
        }
    }

    /** Index of the entry with the given number, or -1. */
    public final int indexOfItem(final int item) {
        synchronized (this.entries) {
            // Item numbers are entry indices, so this is only a range check.
            return item >= 0 && item < this.entries.size() ? item : -1;
        }
    }

    public final void updateDisplay() {
        repaint();
    }

    public void onKeyPressed(final int keyCode) {
        handleKeyPress(keyCode);
    }

    /** Up and down scroll; every other key goes to the soft-key menu. */
    public void handleKeyPress(final int keyCode) {
        // UP and DOWN move by one row and are still passed on to the base class. Before the first
        // paint `rows` is null, so DOWN does nothing. With `sticky` on, the next paint overwrites
        // `firstRow` again.
        final int action = TextUtils.translateKey(this, keyCode);
        if (action == Canvas.UP) {
            if (this.firstRow > 0) {
                this.firstRow--;
                updateDisplay();
            }
            super.onKeyPressed(keyCode);
        } else if (action == Canvas.DOWN) {
            if (this.rows != null && this.firstRow + this.visibleRows < this.rows.size()) {
                this.firstRow++;
                updateDisplay();
            }
            super.onKeyPressed(keyCode);
        } else {
            super.onKeyPressed(keyCode);
        }
    }

    /**
     * Small wins over bold. Bold applies only to plain `addLine` lines when `labelsBold` is set.
     * Paragraph rows never carry `FLAG_PLAIN`, so they always use the text font.
     */
    private Font fontFor(final int kind, final int flags) {
        if ((flags & FLAG_SMALL) != 0) {
            return this.smallFont;
        }
        if (kind == KIND_LINE && this.labelsBold && (flags & FLAG_PLAIN) != 0) {
            return this.boldFont;
        }
        return this.textFont;
    }

    /**
     * Rows are built in a local Vector and assigned only at the end. A paragraph that wraps to
     * nothing still gets one empty row, so it keeps its height. A progress entry becomes its
     * centred message lines followed by one bar row that carries the percent.
     */
    private void layoutRows(final int width) {
        final Vector out = new Vector();
        synchronized (this.entries) {
            for (int i = 0; i < this.entries.size(); i++) {
                final Object[] entry = (Object[]) this.entries.elementAt(i);
                final int kind = ((Integer) entry[0]).intValue();
                final int flags = ((Integer) entry[2]).intValue();
                if (kind == KIND_TEXT) {
                    final String text = entry[1].toString();
                    final String[] lines = TextUtils.wrapText(text, fontFor(kind, flags), width);
                    if (lines.length == 0) {
                        out.addElement(new Object[] { new Integer(KIND_LINE), "", new Integer(flags) });
                    }
                    for (int j = 0; j < lines.length; j++) {
                        out.addElement(new Object[] { new Integer(KIND_LINE), lines[j], new Integer(flags) });
                    }
                } else if (kind == KIND_PROGRESS) {
                    final Object[] bar = (Object[]) entry[1];
                    if (bar[1] != null) {
                        final String[] lines = TextUtils.wrapText((String) bar[1], this.textFont, width);
                        for (int j = 0; j < lines.length; j++) {
                            out.addElement(new Object[] { new Integer(KIND_LINE), lines[j], new Integer(FLAG_CENTRE) });
                        }
                    }
                    out.addElement(new Object[] { new Integer(KIND_PROGRESS), bar[0], new Integer(flags) });
                } else {
                    out.addElement(new Object[] { new Integer(kind), entry[1], new Integer(flags) });
                }
            }
        }
        this.rows = out;
        this.rowsWidth = width;
    }

    private int rowHeight(final Object[] row) {
        final int kind = ((Integer) row[0]).intValue();
        final int flags = ((Integer) row[2]).intValue();
        if (kind == KIND_IMAGE) {
            // The extra 2 pixels give the 1-pixel offset `paintRow` uses above the image and one
            // below it.
            return ((Image) row[1]).getHeight() + 2;
        }
        if (kind == KIND_PROGRESS) {
            return this.textFont.getHeight();
        }
        return fontFor(kind, flags).getHeight();
    }

    public void paintContent(final Graphics g, final int width, final int height) {
        // This leaves 4 pixels on each side, matching the left text origin of 4. For example, a
        // content width of 176 wraps text to 168.
        final int textWidth = width - 8;
        if (this.rows == null || this.rowsWidth != textWidth) {
            layoutRows(textWidth);
        }
        final Vector rows = this.rows;
        // With sticky on, the view ends on the last row.
        if (this.sticky) {
            int total = 0;
            int first = rows.size();
            while (first > 0 && total + rowHeight((Object[]) rows.elementAt(first - 1)) <= height - 4) {
                total += rowHeight((Object[]) rows.elementAt(first - 1));
                first--;
            }
            this.firstRow = first;
        }
        // Keeps `firstRow` in range when the content has shrunk since the last scroll.
        if (this.firstRow > rows.size()) {
            this.firstRow = rows.size();
        }
        int y = 2;
        int row = this.firstRow;
        while (row < rows.size()) {
            final Object[] r = (Object[]) rows.elementAt(row);
            final int h = rowHeight(r);
            // The `row > firstRow` test ensures at least one row is painted, even when that row is
            // taller than the area.
            if (y + h > height && row > this.firstRow) {
                break;
            }
            paintRow(g, r, width, y);
            y += h;
            row++;
        }
        this.visibleRows = row - this.firstRow;
        // Arrows are shown for rows above `firstRow` and for any rows that did not fit below.
        setScrollFlags(this.firstRow > 0, row < rows.size());
    }

    private void paintRow(final Graphics g, final Object[] row, final int width, final int y) {
        final int kind = ((Integer) row[0]).intValue();
        final int flags = ((Integer) row[2]).intValue();
        final boolean centre = this.centred || (flags & FLAG_CENTRE) != 0;
        if (kind == KIND_IMAGE) {
            final Image image = (Image) row[1];
            g.drawImage(image, centre ? (width - image.getWidth()) / 2 : 4, y + 1, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (kind == KIND_PROGRESS) {
            // Percent is clamped to 0..100. With width 176 the bar is 160 wide, and 50% fills
            // (159*50)/100 = 79 pixels.
            final int percent = row[1] == null ? 0 : Math.max(0, Math.min(100, ((Integer) row[1]).intValue()));
            final int barWidth = width - 16;
            final int barHeight = this.textFont.getHeight() - 6;
            final int x = 8;
            final int top = y + 3;
            g.setColor(TextUtils.textColor);
            g.drawRect(x, top, barWidth, barHeight);
            g.setColor(TextUtils.accentColor);
            g.fillRect(x + 1, top + 1, (barWidth - 1) * percent / 100, barHeight - 1);
            if (this.busy) {
                // The block bounces between the bar's ends. With `barWidth` 160, block is 20 and
                // span is 140, so pos = `busyStep`*10 mod 280. At step 15 pos is 150, which is
                // past the span, so the block is drawn at 280-150 = 130.
                final int block = Math.max(4, barWidth / 8);
                final int span = barWidth - block;
                final int pos = span <= 0 ? 0 : (this.busyStep * block / 2) % (2 * span);
                g.setColor(TextUtils.textColor);
                g.fillRect(x + 1 + (pos < span ? pos : 2 * span - pos), top + 1, block - 1, barHeight - 1);
            }
            return;
        }
        final String text = (String) row[1];
        final Font f = fontFor(kind, flags);
        g.setFont(f);
        // The link colour needs both the flag and a "://" inside this wrapped row.
        if ((flags & FLAG_LINKS) != 0 && text.indexOf("://") != -1) {
            g.setColor(TextUtils.linkColor);
        } else {
            g.setColor(TextUtils.textColor);
        }
        // Centred text uses the full width's middle. Other text starts 4 pixels in.
        if (centre) {
            g.drawString(text, width / 2, y, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.drawString(text, 4, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
