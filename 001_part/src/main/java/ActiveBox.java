/**
 * The state of a form control (or an option's content): its style, and the active style while
 * the control (`owner`, else `listener`) has the focus.
 */
public final class ActiveBox extends BoxState {
    private final StyleSheet style;
    private final StyleSheet activeStyle;
    /** the control this state reports to */
    public BoxElement listener;
    /** the option box that owns this state */
    public BoxElement owner;

    public ActiveBox(PageLoader page, StyleSheet style, boolean isBody, StyleSheet activeStyle, boolean sameActive) {
        this.style = style;
        this.activeStyle = activeStyle;
    }

    public StyleSheet getStyle(int which) {
        if (which == 3) return activeStyle;
        if (which == 0) {
            BoxElement control = owner != null ? owner : listener;
            if (control != null && control.isFocused()) return activeStyle;
        }
        return style;
    }
}
