/*
 * Holds a form's fields in the order the builder adds them: fixed name/value pairs and live
 * controls in one list. Radio buttons call uncheckGroup to clear others of the same name, and
 * reset restores every control and lays the page out again. submit walks the list once, encodes
 * every pair into one "a=b&c=d" string with the pressed button's value last, and hands it to the
 * page loader with the resolved action URL and method.
 */
import java.util.Vector;

/**
 * A form: its action and method (0 GET, 1 POST), hidden values and controls. submit gathers
 * "name=value" pairs in document order and asks the page to load the action with them.
 */
public final class FormBox {
    private final PageLoader page;
    private final String action;
    private final int method;
    private final Vector fields = new Vector(); // String[] {name, value} or FormControl

    public FormBox(PageLoader page, String action, int method) {
        this.page = page;
        this.action = action;
        this.method = method;
    }

    public void addValue(String name, String value) {
        // Values without a name are never sent, and a null value is stored as empty.
        if (name != null) fields.addElement(new String[] {name, value == null ? "" : value});
    }

    public void addControl(FormControl control) {
        fields.addElement(control);
    }

    /** The builder makes no file field, so there is no file path to keep. */
    public String getFilePath(boolean create) throws FormException {
        return null;
    }

    void uncheckGroup(RadioBox checked) {
        for (int i = 0; i < fields.size(); i++) {
            Object f = fields.elementAt(i);
            // Only checked radios with the same name as the one just checked are cleared; a
            // checked box with no name clears nothing.
            if (f != checked && f instanceof RadioBox && ((RadioBox) f).isRadio() && ((RadioBox) f).checked
                    && checked.name != null && checked.name.equals(((RadioBox) f).name)) {
                ((RadioBox) f).checked = false;
                ((RadioBox) f).redraw();
            }
        }
    }

    void reset() {
        for (int i = 0; i < fields.size(); i++) {
            Object f = fields.elementAt(i);
            if (f instanceof FormControl) ((FormControl) f).resetSelection();
        }
        // A layout follows because restored selections can change sizes.
        page.requestLayout();
    }

    void submit(ChoiceItem button) {
        StringBuffer data = new StringBuffer();
        try {
            for (int i = 0; i < fields.size(); i++) {
                Object f = fields.elementAt(i);
                if (f instanceof String[]) {
                    append(data, ((String[]) f)[0], ((String[]) f)[1]);
                } else {
                    FormControl c = (FormControl) f;
                    // Unnamed controls are skipped; a null list of values sends nothing for that
                    // control.
                    if (c.name == null) continue;
                    String[] values = c.getSelectedValues(true);
                    for (int j = 0; values != null && j < values.length; j++) append(data, c.name, values[j]);
                }
            }
            if (button != null && button.name != null) {
                // The button comes last and sends only its first value.
                append(data, button.name, button.getSelectedValues(true)[0]);
            }
        } catch (FormDataException e) {
            // A control that cannot give its values stops the submit, so nothing is loaded.
            AppContext.logError(5110, e);
            return;
        }
        page.loadInternal(page.resolveUrl(action), data.toString(), method);
    }

    private static void append(StringBuffer data, String name, String value) {
        if (data.length() > 0) data.append('&');
        // Pairs are joined by '&': name "q" with value "a b" gives "q=a+b", and a second pair adds
        // "&x=1".
        data.append(ErrorFormatter.encode(name)).append('=').append(ErrorFormatter.encode(value));
    }
}
