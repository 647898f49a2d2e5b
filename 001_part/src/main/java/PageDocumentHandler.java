/*
 * Lays out and paints a one-line title bar. layout stores the position and width and takes the
 * height from the style's font and its top and bottom padding; paint fills the bar and draws the
 * title, shortened to fit. layout must run before paint, because paint uses the stored bounds.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The page's title bar, drawn in the page's "title" style above the content.
 */
public final class PageDocumentHandler {
    public boolean visible = true;
    private StyleSheet style;
    String title;
    private int x, y, width, height;

    public PageDocumentHandler(BasePage page, StyleSheet style, StyleSheet baseStyle, String title) {
        this.style = style;
        this.title = title;
    }

    public void setStyleRules(StyleSheet style, StyleSheet baseStyle) {
        this.style = style;
    }

    public void setSource(String title) {
        this.title = title;
    }

    public void layout(int x, int y, int width, int[] widths) {
        this.x = x;
        this.y = y;
        this.width = width;
        // Padding is read as top, right, bottom, left (indices 0 to 3), so a 16-pixel font with 2
        // above and 2 below gives a height of 20.
        height = style.getFont().getHeight() + style.padding[0] + style.padding[2];
        if (widths != null && widths.length > 0) widths[0] = width;
    }

    public int getHeight() {
        return height;
    }

    public void paint(Graphics g, PaintContext context) {
        context.apply(g);
        int background = style.getBackground();
        g.setColor(background >= 0 ? background : 0x224466);
        g.fillRect(x, y, width, height);
        Font font = style.getFont();
        g.setFont(font);
        g.setColor(style.getForeground());
        String text = title == null ? "" : title;
        int room = width - style.padding[1] - style.padding[3];
        // Characters are dropped from the end until the text plus "..." fits in room; if no
        // character fits, only "..." is drawn.
        if (font.stringWidth(text) > room) {
            while (text.length() > 0 && font.stringWidth(text + "...") > room) text = text.substring(0, text.length() - 1);
            text = text + "...";
        }
        g.drawString(text, x + style.padding[3], y + style.padding[0], Graphics.LEFT | Graphics.TOP);
    }
}
