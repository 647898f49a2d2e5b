/*
 * Callback through which a command and its screen reach their handler.
 */
import javax.microedition.lcdui.Command;

public interface CommandHandler {
    void onCommand(final Command command, final BaseScreen screen);
}
