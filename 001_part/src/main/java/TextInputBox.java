/*
 * Shows a form text field or text area as a box one line high per row and edits its value in the
 * phone's full-screen TextBox. FIRE calls activate(), which remembers the page's displayable and
 * shows the editor; commandAction copies the text back on OK, returns to the remembered screen
 * either way and asks the page for a new layout. The starting value is kept so a form reset can
 * restore it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A text field or text area. FIRE opens the phone's text editor on its value; OK takes the text.
 */
public final class TextInputBox extends FormControl implements javax.microedition.lcdui.CommandListener {
    private final String initial;
    private final boolean password;
    private final int columns;
    private final int maxLength;
    private final int rows;
    private Command ok, cancel;
    private Displayable back;

    public TextInputBox(PageLoader page, Container parent, StyleSheet style, boolean noContentWrap, ActiveBox state,
            FormBox form, String name, String value, boolean enabled, boolean password, int size, int maxLength,
            int rows, boolean multiline) {
        super(page, parent, style, noContentWrap, state, form, name, value == null ? "" : value, enabled);
        // Read after the super call, where a null value has already become the empty string;
        // resetSelection goes back to it.
        initial = this.value;
        this.password = password;
        columns = size;
        this.maxLength = maxLength;
        // At least one row, so zero or a negative rows value still gives a one-line box.
        this.rows = Math.max(1, rows);
    }

    public void layout(int x, int y, int w, int[] widths) {
        super.layout(x, y, w, widths);
        Font font = style.getFont();
        int insets = getLeftPadding() + getRightPadding();
        // Column count times the width of n, 12 columns when none is given, capped at the
        // available width: 20 columns of a 6-pixel n plus 4 pixels of padding is 124.
        int cols = columns > 0 ? columns : 12;
        width = Math.min(w, cols * font.charWidth('n') + insets);
        height = rows * font.getHeight() + getTopPadding() + getBottomPadding();
    }

    public void paint(Graphics g, PaintContext context) {
        super.paint(g, context);
        StyleSheet s = paintStyle();
        Font font = s.getFont();
        String text = value;
        if (password) {
            StringBuffer stars = new StringBuffer();
            // One star per character, so a password value is never drawn.
            for (int i = 0; i < text.length(); i++) stars.append('*');
            text = stars.toString();
        }
        // The text is clipped to the area inside the padding, and the outer clip is applied again
        // afterwards for the elements painted later.
        PaintContext inner = context.intersect(x + getLeftPadding(), y + getTopPadding(),
                width - getLeftPadding() - getRightPadding(), height - getTopPadding() - getBottomPadding());
        inner.apply(g);
        g.setFont(font);
        g.setColor(s.getForeground());
        g.drawString(text, x + getLeftPadding(), y + getTopPadding(), Graphics.LEFT | Graphics.TOP);
        context.apply(g);
    }

    /** Opens the text editor. */
    public void activate() {
        if (!enabled) return;
        back = page.getDisplayable();
        // Without a maxLength the editor takes up to 256 characters.
        TextBox box = new TextBox(name != null ? name : "", value, maxLength > 0 ? maxLength : 256,
                password ? TextField.PASSWORD : TextField.ANY);
        ok = new Command("OK", Command.OK, 1);
        cancel = new Command("Cancel", Command.BACK, 2);
        box.addCommand(ok);
        box.addCommand(cancel);
        box.setCommandListener(this);
        Display.getDisplay(AppContext.getInstance().midlet).setCurrent(box);
    }

    public void commandAction(Command c, Displayable d) {
        // Cancel keeps the old value; both commands return to the page and relayout it, since the
        // text width may have changed.
        if (c == ok) value = ((TextBox) d).getString();
        if (back != null) Display.getDisplay(AppContext.getInstance().midlet).setCurrent(back);
        page.requestLayout();
    }

    public void onFocus() {
        redraw();
    }

    public boolean handleKeyAction(int keyCode, int gameAction) {
        if (gameAction == Canvas.FIRE) {
            activate();
            return true;
        }
        return false;
    }

    public String[] getSelectedValues(boolean submitting) {
        return new String[] {value};
    }

    public void selectByValue(String s) {
        if (s != null) value = s;
    }

    public boolean resetSelection() {
        boolean changed = !value.equals(initial);
        value = initial;
        return changed;
    }
}
