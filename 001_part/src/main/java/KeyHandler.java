/**
 * An item or popup that takes key presses before the page's own navigation.
 */
public interface KeyHandler {
    boolean handleKey(int keyCode, int gameAction);

    boolean handleRelease();
}
