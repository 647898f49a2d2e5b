/**
 * A focusable item of a page: a link group, a form control or a choice. BasePage keeps these in
 * its item list; PageLoader moves the focus between them and activates the selected one.
 */
public interface FlushableItem {
    boolean isFocused();

    void setFocused(boolean focused);

    int getY();

    int getHeight();

    int getFirstLineHeight();

    int getLastLineHeight();

    void activate();
}
