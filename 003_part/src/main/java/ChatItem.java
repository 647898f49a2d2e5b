/*
 * A CustomItem that shows a scrolling chat log under a header image, a title and an optional icon.
 * addMessage and addMessageAndScroll split incoming text on line breaks and pass each line to
 * addLine. addLine wraps it, appends the rows to messages and records each row's top in
 * rowOffsets, and old rows are trimmed once the buffer grows past a configured length. traverse
 * turns focus moves into one-row scrolls, and paint finds the rows under scrollOffset, colours
 * them by prefix and draws text and emoticon tokens beside a proportional scroll thumb. The images
 * are static, so all instances share them until releaseImages clears them.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

/**
 * Scrolling chat log under a header image. messages holds the wrapped display rows, tokenized
 * when they are painted, and rowOffsets the top y of each row within the log.
 */
public final class ChatItem extends CustomItem {

    /**
     * Holds one wrapped display row per element, in display order; paint casts each element to
     * String.
     */
    private final Vector messages = new Vector();

    /**
     * Indexed like messages; addLine grows it by 16 before the last slot is taken, so it always
     * has at least one entry more than there are rows.
     */
    private short[] rowOffsets = new short[64];

    /**
     * Pixel height of the whole log: addLine adds lineHeight per row and trimming in the add
     * methods subtracts lineHeight per dropped row.
     */
    private int totalRowHeight;

    /**
     * Step for one scroll key press; the constructor sets it equal to lineHeight.
     */
    private int rowHeight;

    /**
     * Item width; falls back to the display width when the constructor gets a zero width or
     * height.
     */
    public int contentWidth;

    private int contentHeight;

    /**
     * Optional; when present its minimum height is taken off this item's height in
     * getMinContentHeight.
     */
    private TextField inputField;

    private static Image headerImage;

    private static Image logoImage;

    private static Image scrollIcon;

    private final String title;

    private final int titleX;

    private final int titleY;

    /**
     * Pixels of log scrolled above the top of the viewport, kept between 0 and totalRowHeight -
     * visibleHeight by scrollBy, the add methods and paint.
     */
    private int scrollOffset = 0;

    private int textWidth;

    private int lineHeight;

    /**
     * Height of the log area below the header, fixed at construction.
     */
    private int visibleHeight;

    private int headerHeight = 0;

    /**
     * Set when traverse is entered with direction 0, cleared by traverseOut.
     */
    public boolean focused;

    private final Font font = TextUtils.getHeaderFont();

    /**
     * When set, the next paint jumps to the last rows and then clears the flag.
     */
    public boolean scrollToEnd = false;

    public ChatItem(MessageComposer composer, String title, int width, int height, TextField inputField) {
        super(null);
        this.inputField = inputField;
        // A zero in either dimension makes the item fill the display, e.g. (0, 200) still takes
        // both display sizes.
        if (width == 0 || height == 0) {
            this.contentWidth = MessengerMIDlet.displayWidth;
            this.contentHeight = MessengerMIDlet.displayHeight;
        } else {
            this.contentWidth = width;
            this.contentHeight = height;
        }
        // Images load only while the static header is null, so later instances reuse them until
        // releaseImages runs.
        if (headerImage == null) {
            headerImage = Config.getIcon((short)9216);
            logoImage = FramedScreen.logoImage;
        }
        // One row is as tall as the taller of the header font and the emoticon sheet, plus one
        // pixel of spacing.
        this.lineHeight = Math.max(font.getHeight(), TextUtils.emoticonSheet.getHeight()) + 1;
        this.rowHeight = this.lineHeight;
        this.headerHeight = headerImage.getHeight();
        this.titleX = TextUtils.getTitleX();
        Font font2 = TextUtils.getDefaultFont();
        // Centres the title vertically in the header, e.g. a 30-pixel header and 14-pixel font
        // give titleY 8.
        this.titleY = (this.headerHeight - font2.getHeight()) / 2;
        this.title = this.formatTitle(title, font2);
        // Removes the header and 4 more pixels, e.g. a minimum height of 280 with a 30-pixel
        // header leaves 246 for rows.
        this.visibleHeight = this.getMinContentHeight() - this.headerHeight - 4;
        // Leaves 21 pixels for margins and the 5-pixel scrollbar column, e.g. a 240-wide item
        // wraps text at 219.
        this.textWidth = this.contentWidth - 5 - 6 - 10;
    }

    private String formatTitle(String title, Font font) {
        // Cuts the title to the width to the right of titleX, measured in the given font.
        return PromptScreen.truncateLabel(1041, title, this.contentWidth - this.titleX - 0, font);
    }

    public final int getMinContentWidth() {
        return this.contentWidth;
    }

    public final int getMinContentHeight() {
        // With an input field the item gives up 15 pixels plus the field's minimum height, e.g.
        // 320 - 15 - 40 = 265; without one it gives up 4.
        int inputHeight = this.inputField != null ? ((Item) this.inputField).getMinimumHeight() : 0;
        int inputShown = (this.inputField != null) ? 1 : 0;
        int result;
        if (this.inputField == null) {
            result = this.contentHeight - 4;
        } else {
            result = this.contentHeight - 15 - inputHeight * inputShown;
        }
        return result;
    }

    public final int getPrefContentWidth(int hint) {
        return this.contentWidth;
    }

    public final int getPrefContentHeight(int hint) {
        return this.getMinContentHeight();
    }

    public final void traverseOut() {
        this.focused = false;
    }

    /**
     * Direction 0 (Canvas.NONE) means focus just arrived and is always accepted; other directions
     * go to scrollBy, whose false return lets the form move focus on.
     */
    public final boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visibleRect_inout) {
        boolean handled;
        if (dir == 0) {
            this.focused = true;
            this.repaint();
            handled = true;
        } else {
            handled = this.scrollBy(dir, viewportWidth, viewportHeight, visibleRect_inout);
        }
        return handled;
    }

    /**
     * UP and LEFT (1, 2) move one rowHeight toward the top, DOWN and RIGHT (6, 5) one toward
     * maxScroll, clamping at each end; at an end it returns false. E.g. offset 10 with rowHeight
     * 16 goes to 0, and the next UP returns false.
     */
    private boolean scrollBy(int dir, int viewportWidth, int viewportHeight, int[] visibleRect_inout) {
        if (dir == 1 || dir == 2) {
            if (scrollOffset > 0) {
                scrollOffset -= rowHeight;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
                repaint();
                return true;
            }
            return false;
        }
        if (dir == 6 || dir == 5) {
            int maxScroll = totalRowHeight - visibleHeight;
            if (scrollOffset < maxScroll) {
                this.scrollOffset += this.rowHeight;
                if (this.scrollOffset > maxScroll) {
                    this.scrollOffset = maxScroll;
                }
                this.repaint();
                return true;
            }
            return false;
        }
        return false;
    }

    public synchronized final void addMessage(String text) {
        if (text == null) {
            return;
        }
        // Null text is ignored; this variant clears scrollToEnd and leaves the repaint to the
        // caller.
        this.scrollToEnd = false;
        int maxScroll = totalRowHeight - visibleHeight;
        // Measured before the new rows are added: within one line of the bottom, or a log that
        // fits, counts as at the end. E.g. total 400, visible 240, lineHeight 16: offset 150
        // follows new text, offset 100 stays put.
        boolean wasAtEnd = Math.abs(scrollOffset - maxScroll) <= lineHeight || visibleHeight >= totalRowHeight;
        int limit = Config.getInt((short)21);
        // Trims only once the buffer would pass the limit by more than a tenth, e.g. limit 1000
        // trims after 1100 characters, passing limit minus the new text's length as the target.
        int overflow = TextUtils.totalLength(messages) + text.length() - (limit + limit / 10);
        if (overflow > 0) {
            int removeOffset = TextUtils.trimVectorToWidth(messages, limit - text.length());
            // Drops the height of removeOffset + 1 leading rows from the total; a negative result
            // drops none.
            while (removeOffset >= 0) {
                totalRowHeight -= lineHeight;
                removeOffset--;
            }
        }
        // Splits on \n, drops a \r before it and skips the whole run of \r, \n and spaces after
        // it, so "a\r\n\nb" yields "a" and "b" and the blank line is lost.
        int idx = text.indexOf('\n');
        if (idx != -1) {
            Vector lines = new Vector();
            int lastLen = 0;
            while (idx != -1) {
                if (idx > 0 && text.charAt(idx - 1) == '\r') {
                    --idx;
                }
                TextUtils.addLine(lines, text.substring(lastLen, idx));
                int scanPos = idx;
                while (scanPos < text.length() && (text.charAt(scanPos) == '\r' || text.charAt(scanPos) == '\n' || text.charAt(scanPos) == ' ')) {
                    ++scanPos;
                }
                lastLen = scanPos;
                idx = text.indexOf('\n', lastLen);
            }
            if (lastLen < text.length()) {
                TextUtils.addLine(lines, text.substring(lastLen));
            }
            for (int j = 0; j < lines.size(); ++j) {
                addLine((String)lines.elementAt(j));
            }
        } else {
            addLine(text);
        }
        // Snaps to the new bottom, or to 0 while the log still fits.
        if (wasAtEnd) {
            scrollOffset = 0;
            scrollOffset = totalRowHeight - visibleHeight;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        }
        TextUtils.dumpVector(messages, "ChatBUFFER");
    }

    /**
     * Works like addMessage, except forceScroll both counts as being at the end and sets
     * scrollToEnd for the next paint, and it repaints itself after adding.
     */
    public synchronized final void addMessageAndScroll(String text, boolean forceScroll) {
        if (text == null) {
            return;
        }
        int maxScroll = totalRowHeight - visibleHeight;
        scrollToEnd = forceScroll;
        boolean wasAtEnd = forceScroll || Math.abs(scrollOffset - maxScroll) <= lineHeight || visibleHeight >= totalRowHeight;
        int limit = Config.getInt((short)21);
        int overflow = TextUtils.totalLength(messages) + text.length() - (limit + limit / 10);
        if (overflow > 0) {
            int removeOffset = TextUtils.trimVectorToWidth(messages, limit - text.length());
            while (removeOffset >= 0) {
                totalRowHeight -= lineHeight;
                removeOffset--;
            }
        }
        int idx = text.indexOf('\n');
        if (idx != -1) {
            Vector lines = new Vector();
            int lastLen = 0;
            while (idx != -1) {
                if (idx > 0 && text.charAt(idx - 1) == '\r') {
                    --idx;
                }
                TextUtils.addLine(lines, text.substring(lastLen, idx));
                int scanPos = idx;
                while (scanPos < text.length() && (text.charAt(scanPos) == '\r' || text.charAt(scanPos) == '\n' || text.charAt(scanPos) == ' ')) {
                    ++scanPos;
                }
                lastLen = scanPos;
                idx = text.indexOf('\n', lastLen);
            }
            if (lastLen < text.length()) {
                TextUtils.addLine(lines, text.substring(lastLen));
            }
            for (int j = 0; j < lines.size(); ++j) {
                addLine((String)lines.elementAt(j));
            }
        } else {
            addLine(text);
        }
        if (wasAtEnd) {
            scrollOffset = 0;
            scrollOffset = (totalRowHeight - visibleHeight);
            if (scrollOffset < 0) scrollOffset = 0;
        }
        repaint();
        TextUtils.dumpVector(messages, "ChatBUFFER");
    }

    /**
     * Wraps one line to textWidth; each wrapped piece becomes a row with its offset
     * and lineHeight of height.
     */
    private synchronized void addLine(String line) {
        String[] wrapped = TextUtils.wrapText(line, this.font, this.textWidth);
        for (int i = 0; i < wrapped.length; ++i) {
            int idx = this.messages.size();
            this.messages.addElement(wrapped[i]);
            // Grows before idx reaches the last slot, so rowOffsets[idx] is always in range.
            if (idx >= this.rowOffsets.length - 1) {
                short[] oldOffsets = this.rowOffsets;
                this.rowOffsets = new short[this.rowOffsets.length + 16];
                System.arraycopy(oldOffsets, 0, this.rowOffsets, 0, oldOffsets.length);
            }
            this.rowOffsets[idx] = (short)this.totalRowHeight;
            this.totalRowHeight += this.lineHeight;
        }
    }

    /**
     * Draws the icon only when the configured string is non-empty, loading it on first use; it
     * sits 8 pixels in from the header's right edge, centred vertically, with anchor 20 (TOP |
     * LEFT).
     */
    private void paintScrollbar(Graphics g) {
        if (!Config.isEmpty(Config.getString((short)15))) {
            if (scrollIcon == null) {
                scrollIcon = Config.getIcon((short)241);
            }
            int yOff = 0;
            g.drawImage(scrollIcon, headerImage.getWidth() - scrollIcon.getWidth() - 8, (headerImage.getHeight() - scrollIcon.getHeight()) / 2, 20);
        }
    }

    public final void paint(Graphics g, int w, int h) {
        g.getClipHeight();
        // A clip shorter than the item, as after repaintHeader, redraws only header, title and
        // icon and leaves the log as it is.
        if (g.getClipHeight() < h) {
            g.drawImage(headerImage, 0, 0, 20);
            g.setFont(TextUtils.getDefaultFont());
            g.setColor(TextUtils.getTitleColor());
            TextUtils.drawTextWithEmoticons(this.title, g, this.titleX, this.titleY, TextUtils.getDefaultFont());
            this.paintScrollbar(g);
            return;
        }
        // Full repaint: white fill, the logo centred 5 pixels above the middle, then the header
        // and the log frame.
        g.setGrayScale(255);
        g.fillRect(0, 0, w, h);
        g.setColor(0, 0, 0);
        g.drawImage(logoImage, (this.contentWidth - logoImage.getWidth() >> 1) + 0, (this.contentHeight - logoImage.getHeight() >> 1) - 5, 20);
        g.drawImage(headerImage, 0, 0, 20);
        Font defaultFont = TextUtils.getDefaultFont();
        g.setFont(defaultFont);
        g.setColor(TextUtils.getTitleColor());
        TextUtils.drawTextWithEmoticons(this.title, g, this.titleX, this.titleY, defaultFont);
        this.paintScrollbar(g);
        g.setFont(this.font);
        g.drawRect(0, this.headerHeight, w - 1, h - 1 - this.headerHeight);
        g.setGrayScale(0);
        if (!this.messages.isEmpty()) {
            int startRow;
            int endRow;
            if (this.scrollToEnd) {
                this.scrollOffset = this.totalRowHeight - this.visibleHeight;
                if (this.scrollOffset < 0) {
                    this.scrollOffset = 0;
                }
                this.scrollToEnd = false;
            }
            // When every row fits, all are drawn from the top and no scrollbar is shown.
            if (this.visibleHeight >= this.totalRowHeight) {
                startRow = 0;
                endRow = this.messages.size() - 1;
                this.scrollOffset = 0;
            } else {
                g.drawLine(w - 5, this.headerHeight, w - 5, h);
                startRow = 0;
                int rowCount = this.messages.size();
                // startRow ends as the last row whose top is at or above scrollOffset; with
                // offsets 0, 16, 32 and scrollOffset 20 the scan stops at 2 and steps back to 1.
                while (this.rowOffsets[startRow] <= this.scrollOffset) {
                    ++startRow;
                }
                --startRow;
                endRow = startRow;
                int viewBottom = this.scrollOffset + this.visibleHeight;
                // endRow stops at the first row whose top reaches the viewport bottom, or at the
                // last row; rows below the view are cut off by the clip.
                while (endRow < rowCount - 1 && this.rowOffsets[endRow] < viewBottom) {
                    ++endRow;
                }
                int barHeight = h - this.headerHeight;
                int trackY = this.headerHeight;
                int maxScroll = this.totalRowHeight - this.visibleHeight;
                int thumbHeight = this.lineHeight;
                // The thumb moves along the track in proportion to scrollOffset over maxScroll,
                // which is positive here because the log is taller than the view; track 250, thumb
                // 16 and offset 80 of 160 put it 117 pixels below the header.
                int thumbY = trackY + (barHeight - thumbHeight) * this.scrollOffset / maxScroll;
                g.fillRect(w - 5, thumbY, 5, thumbHeight);
            }
            // Keeps rows inside the frame and below the header; the clip handed in is given back
            // below, as a host may paint the Form's next items with the same Graphics.
            int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
            g.setClip(1, this.headerHeight + 1, w - 2, h - this.headerHeight - 2);
            // The config flag picks the ASCII prefixes "> " and "< " or the doubled ">>" and "<<";
            // "<" rows draw blue and ">" rows green.
            boolean useAscii = Config.getBoolean((short)113);
            String PREFIX_MINE = useAscii ? "> " : ">>";
            String PREFIX_THEIR = useAscii ? "< " : "<<";
            for (int row = startRow; row <= endRow; ++row) {
                int rowTop = this.rowOffsets[row] - this.scrollOffset + this.headerHeight + 1;
                Object rowData = this.messages.elementAt(row);
                if (rowData instanceof String) {
                    String msg = (String)rowData;
                    boolean isMine = false;
                    // isMine is set for either prefix, so it marks any row that starts a message.
                    if (msg.startsWith(PREFIX_THEIR)) {
                        g.setColor(0, 102, 204);
                        isMine = true;
                    }
                    if (msg.startsWith(PREFIX_MINE)) {
                        g.setColor(51, 153, 0);
                        isMine = true;
                    }
                    // 首个可见行继承前一条消息的颜色
                    if (row == startRow && !isMine) {
                        for (int back = row - 1; back >= 0; --back) {
                            String prev = (String) this.messages.elementAt(back);
                            if (prev.startsWith(PREFIX_THEIR)) 
                            {
                                g.setColor(0, 102, 204);
                                break;
                            }
                            if (prev.startsWith(PREFIX_MINE)) 
                            {
                                g.setColor(51, 153, 0);
                                break;
                            }
                        }
                    }
                    // 去除消息前缀
                    if (isMine && !useAscii) {
                        msg = msg.substring(2);
                    } else {
                        if (msg.length() > 0 && msg.charAt(0) == ' ') {
                            msg = msg.substring(1);
                        }
                    }
                    rowData = msg;
                }
                // The row is drawn from its text with the prefix or leading space stripped.
                Vector rowParts = TextUtils.tokenizeEmoticons((String)rowData);
                int xPos = 3;
                Enumeration enum_messageRows = rowParts.elements();
                while (enum_messageRows.hasMoreElements()) {
                    Object token = enum_messageRows.nextElement();
                    if (token != null) {
                        if (token instanceof String) {
                            String s = (String)token;
                            // Each text token is drawn with a trailing space but advances xPos by
                            // its own width only, so the next token starts over that space.
                            g.drawString(s + ' ', xPos, rowTop, 20);
                            xPos += this.font.stringWidth(s);
                        } else if (token instanceof Integer) {
                            int emIdx = (Integer)token;
                            // Emoticon emIdx is cut from a horizontal strip at emIdx *
                            // emoticonSize and followed by a one-pixel gap.
                            g.drawRegion(TextUtils.emoticonSheet, emIdx * TextUtils.emoticonSize, 0, TextUtils.emoticonSize, TextUtils.emoticonSize, 0, xPos, rowTop, 20);
                            xPos += TextUtils.emoticonSize + 1;
                        }
                    }
                }
            }
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    public final void refresh() {
        this.repaint();
    }

    public final void repaintHeader() {
        // Requests a repaint of only the header rectangle, which paint's short-clip branch serves;
        // once the images are released it falls back to the full item size.
        this.repaint(0, 0, headerImage != null ? headerImage.getWidth() : this.contentWidth, headerImage != null ? headerImage.getHeight() : this.getMinContentHeight());
    }

    /**
     * The next ChatItem constructor reloads header and logo, and paintScrollbar reloads the icon
     * when it is needed.
     */
    public static final void releaseImages() {
        logoImage = null;
        headerImage = null;
        scrollIcon = null;
    }
}
