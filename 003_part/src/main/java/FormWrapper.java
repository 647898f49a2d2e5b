import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;

public final class FormWrapper extends BaseScreen {
    public final Displayable displayable;
    /**
     * Item to focus when this wrapper is shown; MessageComposer sets it in buildScreenContent.
     */
    public Item currentItem;

    // Wraps a Displayable (Form) so it can be used with ScreenController-based screens.
    // Provides a no-op paint method since the Form renders its own content.
    public FormWrapper(Displayable displayable) {
        this.displayable = displayable;
    }

    public final void paint(Graphics g) {
    }
}
