import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * An alert with optional timeout so that it is dismissed after a set amount of time.
 *
 */
public final class TimedAlert extends TextPanel implements Runnable, CommandHandler {
	private Navigator dismissListener;
	private BaseScreen nextDisplayable;
	private int timeout;
	private boolean active;
	private Vector commands;
	private int selectedIndex;
	private int commandOffset;
	private CommandListener commandListener;
	private AlertType alertType;

	public TimedAlert(String title, String text, Image icon, AlertType type) {
		this(title, text, icon, type, false);
	}
	public TimedAlert(String title, String text, Image icon, AlertType type, boolean hyperlinksAllowed) {
		super(title, false);
		if (icon != null)
			addImage(icon);

		if (type == AlertType.CONFIRMATION)
			addText("\n");

		if (text != null)
			addText(text, hyperlinksAllowed);

		if (type == AlertType.ERROR || type == AlertType.CONFIRMATION) {
			CommandMenu menu = bindMenu(null);
			menu.addCommand(CommandMenu.doneCommand);
			menu.refresh();
		}
		commands = new Vector();
		selectedIndex = -1;
		commandOffset = -1;
		alertType = type;
	}
	/**
	 * Displays the alert, then switches to the given navigator when the alert is dismissed.
	 */
	public final void showWithListener(Navigator listener, int millis) {
		dismissListener = listener;
		active = true;
		timeout = millis;
		if (timeout > 0) {
			// With timeout zero or less, or in mode 3 for error alerts, no timer runs and only a
			// key or Done dismisses.
			if (!Config.isMode3() || alertType != AlertType.ERROR) {
				Thread thread = new Thread(this);
				thread.start();
			}
		}
	}
	/**
	 * Displays the alert on the given Display, then switches to the given displayable when the alert is dismissed.
	 */
	public final void showOnDisplay(Display display, BaseScreen displayable, int millis) {
		nextDisplayable = displayable;
		active = true;
		timeout = millis;
		if (timeout > 0) {
			if (!Config.isMode3() || alertType != AlertType.ERROR) {
				Thread thread = new Thread(this);
				thread.start();
			}
		}
	}
	/*
	 * sleep then dismiss the alert.
	 */
	public final void run() {
		try {
			Thread.sleep(timeout);
		} catch (InterruptedException iex) {
		}
		dismiss();
	}
	public final void handleKeyPress(int code) {
		// While shown, any key dismisses; mode 3 error alerts always dismiss on a key.
		if (active || (Config.isMode3() && alertType == AlertType.ERROR)) {
			dismiss();
			return;
		}

		if (commandOffset > 0 && commands.size() > 1) {
			int type = TextUtils.translateKey(this, code);
			// game actions: 1/2 up/left, 5/6 right/down, 8 fire
			switch (type) {
				case Canvas.UP:
				case Canvas.LEFT : {
										  // Selection is clamped to commandOffset through
										  // commandOffset + size - 1.
										  selectedIndex = Math.max(commandOffset, selectedIndex - 1);
										  updateDisplay();
										  break;
									  }
				case Canvas.RIGHT:
				case Canvas.DOWN : {
										 selectedIndex = Math.min(commandOffset + commands.size() - 1, selectedIndex + 1);
										 updateDisplay();
										 break;
									 }
				case Canvas.FIRE : {
										selectCurrentCommand();
										break;
									}
			}
		} else {
			super.handleKeyPress(code);
		}
	}
	public final void selectCurrentCommand() {
		// diff maps the selected index back into commands; a negative diff fires nothing.
		int diff = selectedIndex - commandOffset;
		if (commands.size() > 0 && diff >= 0) {
			fireCommand((Command) commands.elementAt(diff));
		}
	}
	private void fireCommand(Command command) {
		if (commandListener != null) {
			// No displayable is passed to the listener.
			commandListener.commandAction(command, null);
		}
	}
	public final int getSelectedIndex() {
		return selectedIndex;
	}
	/**
	 * Dismisses the alert by returning to the listener or the next screen.
	 * If not active, this alert has been dismissed, so do nothing.
	 * Synchronized because the timeout thread and key handling may both call it.
	 */
	public synchronized final void dismiss() {
		// The active flag makes dismissal happen only once, whether the timer or a key comes
		// first; the listener is preferred over nextDisplayable.
		if (active) {
			if (dismissListener != null)
				dismissListener.refresh();
			else if (nextDisplayable != null)
				ScreenManager.setScreen(nextDisplayable);
			active = false;
		}
	}
	public final void onCommand(Command command, BaseScreen screen) {
		if (command == CommandMenu.selectCommand) {
			selectCurrentCommand();
		} else if (command == CommandMenu.doneCommand && (alertType == AlertType.ERROR || alertType == AlertType.CONFIRMATION)) {
			dismiss();
		} else if (command == CommandMenu.cancelCommand) {
			// Cancel fires the last added command.
			if (commands.size() > 0) {
				fireCommand((Command) commands.elementAt(commands.size() - 1));
			}
		} else {
			fireCommand(command);
		}
	}
}
