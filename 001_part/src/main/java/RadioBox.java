/*
 * A radio button or check box sized from its font and drawn as a white circle or square with a
 * frame that turns blue when focused, plus a black inner mark when checked. FIRE changes it, and a
 * radio button also asks its form to uncheck the rest of its group. It reports its value for
 * submission and returns to its initial state on reset.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A radio button or check box. Without a name it is the indicator of a select's option.
 */
public final class RadioBox extends FormControl implements ToggleItem {
    public boolean checked;
    /**
     * The state at construction, restored by resetSelection.
     */
    private final boolean initial;
    private final boolean radio;

    public RadioBox(BasePage page, BoxElement parent, StyleSheet style, boolean noContentWrap, ActiveBox state,
            FormBox form, String name, String value, boolean enabled, boolean radio, boolean checked) {
        super(page, parent, style, noContentWrap, state, form, name, value, enabled);
        this.radio = radio;
        this.checked = checked;
        initial = checked;
    }

    public boolean isChecked() {
        return checked;
    }

    public void layout(int x, int y, int w, int[] widths) {
        super.layout(x, y, w, widths);
        // The control is a square of the font height, 2 pixels wider.
        int size = style.getFont().getHeight();
        width = size + 2;
        height = size;
    }

    public void paint(Graphics g, PaintContext context) {
        StyleSheet s = paintStyle();
        // With a font 20 high, the box is 16 square, inset 1 from the left and 2 from the top, and
        // the mark inside is 10 square, inset 3.
        int size = height - 4;
        int bx = x + 1, by = y + 2;
        g.setColor(0xffffff);
        if (radio) g.fillArc(bx, by, size, size, 0, 360);
        else g.fillRect(bx, by, size, size);
        g.setColor(isFocused() ? 0x0000cc : s.getFrameColor());
        if (radio) g.drawArc(bx, by, size - 1, size - 1, 0, 360);
        else g.drawRect(bx, by, size - 1, size - 1);
        if (checked) {
            g.setColor(0x000000);
            if (radio) g.fillArc(bx + 3, by + 3, size - 6, size - 6, 0, 360);
            else g.fillRect(bx + 3, by + 3, size - 6, size - 6);
        }
    }

    /** FIRE checks a radio button (unchecking its group) or flips a check box. */
    public boolean handleKeyAction(int keyCode, int gameAction) {
        if (gameAction != Canvas.FIRE) return false;
        if (radio) {
            // FIRE on an already checked radio button leaves it checked but is still consumed.
            if (checked) return true;
            checked = true;
            if (form != null) form.uncheckGroup(this);
        } else {
            checked = !checked;
        }
        notifyStateChanged();
        return true;
    }

    public String[] getSelectedValues(boolean submitting) {
        if (!checked) return new String[0];
        // A checked control without a value submits "on".
        return new String[] {value != null ? value : "on"};
    }

    public void selectByValue(String s) {
        // Any other value, or null, unchecks it.
        checked = s != null && s.equals(value);
    }

    public boolean resetSelection() {
        // Reports whether the reset changed anything, so the caller knows whether to act on it.
        boolean changed = checked != initial;
        checked = initial;
        return changed;
    }

    boolean isRadio() {
        return radio;
    }
}
