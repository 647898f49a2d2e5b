/*
 * A form button that draws either a loaded image or a centred text label, and on FIRE resets or
 * submits its form. Its image arrives through setImage after the constructor asks the page to load
 * it, which triggers a new layout because the button's size depends on the image.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A form button: submit (2), reset (1), push button (3), or an image that submits. A submit adds
 * its own name and value to the form's data.
 */
public final class ChoiceItem extends FormControl {
    private final int type;
    private final String label;
    private Image image;

    public ChoiceItem(PageLoader page, Container parent, StyleSheet style, boolean noContentWrap, ActiveBox state,
            FormBox form, String name, String value, boolean enabled, int type, String src, String alt,
            String onclick) {
        super(page, parent, style, noContentWrap, state, form, name, value, enabled);
        this.type = type;
        // Label choice: the value wins; an image button falls back to its alt text; otherwise type
        // 2 with no value and no image shows "Submit", type 1 "Reset", and others an empty label.
        if (value != null) label = value;
        else if (src != null && alt != null) label = alt;
        else label = type == 1 ? "Reset" : type == 2 ? "Submit" : "";
        if (src != null) page.loadImage(this, page.resolveUrl(src), 0);
    }

    public void setImage(Image image, int flags) {
        this.image = image;
        // The size computed in layout depends on the image, so the page must lay out again once it
        // arrives.
        page.requestLayout();
    }

    public void layout(int x, int y, int w, int[] widths) {
        super.layout(x, y, w, widths);
        Font font = style.getFont();
        if (image != null) {
            // The 4 extra pixels leave a 2-pixel margin on each side, matching the image drawn at
            // x + 2, y + 2.
            width = image.getWidth() + 4;
            height = image.getHeight() + 4;
        } else {
            // A text button never grows wider than the width offered, even if its label is cut
            // off.
            width = Math.min(w, font.stringWidth(label) + getLeftPadding() + getRightPadding() + 6);
            height = font.getHeight() + getTopPadding() + getBottomPadding() + 2;
        }
    }

    public void paint(Graphics g, PaintContext context) {
        StyleSheet s = paintStyle();
        int background = s.getBackground();
        // Without a style background the button is filled light grey.
        g.setColor(background >= 0 ? background : 0xdddddd);
        g.fillRect(x, y, width, height);
        if (image != null) {
            g.drawImage(image, x + 2, y + 2, Graphics.LEFT | Graphics.TOP);
        } else {
            g.setFont(s.getFont());
            g.setColor(s.getForeground());
            g.drawString(label, x + width / 2, y + getTopPadding() + 1, Graphics.HCENTER | Graphics.TOP);
        }
        drawFrame(g, x, y, width, height, 0xffffff, 0x404040, 3);
        if (isFocused()) {
            g.setColor(0x0000cc);
            g.drawRect(x, y, width - 1, height - 1);
        }
    }

    public void activate() {
        handleKeyAction(0, Canvas.FIRE);
    }

    public boolean handleKeyAction(int keyCode, int gameAction) {
        // Only FIRE is handled; returning false lets other keys reach other handlers.
        if (gameAction != Canvas.FIRE) return false;
        if (form != null) {
            if (type == 1) form.reset();
            else if (type != 3) form.submit(this);
        }
        return true;
    }

    /** The button's own field, sent when it submits. */
    public String[] getSelectedValues(boolean submitting) {
        // The value is sent if set; otherwise the shown label is sent instead.
        return new String[] {value != null ? value : label};
    }

    public void selectByValue(String s) {
    }

    public boolean resetSelection() {
        // A button holds no selection, so there is nothing to restore on reset.
        return false;
    }
}
