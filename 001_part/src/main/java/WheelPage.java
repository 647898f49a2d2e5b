/**
 * The home screen's page (the jukebox runs without a home screen, so none is made).
 */
public class WheelPage extends PopupScreen {
}
