/**
 * An action of a form screen.
 */
public abstract class FormAction {
    protected final FormScreen screen;

    public FormAction(FormScreen screen) {
        this.screen = screen;
    }
}
