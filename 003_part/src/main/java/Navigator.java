/*
 * Declares what a screen controller offers: refreshing, reporting the current screen, showing a
 * screen for a document or an alert, and handling a command.
 */
import javax.microedition.lcdui.Command;

public interface Navigator {

    public abstract void refresh();

    public abstract BaseScreen getCurrentScreen();

    public abstract void showScreen(boolean hideCurrent, Document document, int type);

    public abstract void showAlert(String message, int duration, int timeoutMillis, boolean fullscreen);

    public abstract boolean handleCommand(Command command);
}
