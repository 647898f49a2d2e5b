import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A page shown on the display: its lcdui screen (by default a canvas drawn by paint), its commands
 * (AppCommand or DownloadRequest, shown as lcdui commands) and the listener they go to. content is the
 * page itself, so ScreenManager.current is always the page.
 */
public class PopupScreen implements javax.microedition.lcdui.CommandListener {
	public Object content = this;
	protected Displayable displayable;
	protected CommandListener listener;
	/** Background colour of the title bar (Integer), set by ScreenManager.applyStyle. */
	protected Object titleStyle;
	private final Vector commands = new Vector();
	private final Hashtable mapped = new Hashtable();

	protected PopupScreen() {
		displayable = new View();
		displayable.setCommandListener(this);
	}

	public Displayable getDisplayable() {
		return displayable;
	}

	public void setTitleStyle(Object style) {
		titleStyle = style;
		repaint();
	}

	public synchronized void addCommand(Object command) {
		if (command == null || commands.contains(command))
			return;
		commands.addElement(command);
		int type = command instanceof AppCommand ? ((AppCommand) command).type : Command.SCREEN;
		Command c = new Command(AppCommand.getLabel(command), type, commands.size());
		mapped.put(c, command);
		displayable.addCommand(c);
	}

	public synchronized void removeCommand(Object command) {
		Vector gone = new Vector();
		for (java.util.Enumeration e = mapped.keys(); e.hasMoreElements();) {
			Command c = (Command) e.nextElement();
			if (mapped.get(c) == command)
				gone.addElement(c);
		}
		for (int i = 0; i < gone.size(); i++) {
			displayable.removeCommand((Command) gone.elementAt(i));
			mapped.remove(gone.elementAt(i));
		}
		commands.removeElement(command);
	}

	public synchronized void removeAllCommands() {
		for (java.util.Enumeration e = mapped.keys(); e.hasMoreElements();)
			displayable.removeCommand((Command) e.nextElement());
		mapped.clear();
		commands.removeAllElements();
	}

	/** Replaces the commands with these, in this order. */
	public synchronized void setCommands(Object[] list) {
		removeAllCommands();
		for (int i = 0; i < list.length; i++)
			addCommand(list[i]);
	}

	public synchronized boolean hasCommand(Object command) {
		return commands.contains(command);
	}

	public void commandAction(Command c, Displayable d) {
		Object command = mapped.get(c);
		if (command != null)
			fire(command);
	}

	/** Hands a command to the listener: a handler gets it posted, others on a thread of their own. */
	public void fire(final Object command) {
		if (listener instanceof BaseHandler)
			((BaseHandler) listener).post(command);
		else if (listener != null)
			new Thread() {
				public void run() {
					try {
						listener.handleCommand(command);
					} catch (Throwable e) {
						AppContext.log(870, e);
					}
				}
			}.start();
	}

	public void repaint() {
		if (displayable instanceof Canvas)
			((Canvas) displayable).repaint();
	}

	protected int getWidth() {
		return displayable.getWidth();
	}

	protected int getHeight() {
		return displayable.getHeight();
	}

	protected int getGameAction(int keyCode) {
		try {
			return ((Canvas) displayable).getGameAction(keyCode);
		} catch (Exception e) {
			return 0;
		}
	}

	/** Draws the page on its canvas. */
	protected void paint(Graphics g, int w, int h) {
	}

	public void keyPressed(int keyCode) {
	}

	protected void shown(boolean visible) {
	}

	/** Draws a title bar; returns its height. */
	protected int paintTitle(Graphics g, String title, int w, boolean back) {
		Font f = ScreenManager.getFont("mediumBoldFont");
		int h = f.getHeight() + 4;
		g.setColor(titleStyle instanceof Integer ? ((Integer) titleStyle).intValue() : 0x303030);
		g.fillRect(0, 0, w, h);
		g.setColor(0xFFFFFF);
		g.setFont(f);
		g.drawString((back ? "< " : "") + (title != null ? title : ""), 3, 2, Graphics.TOP | Graphics.LEFT);
		return h;
	}

	/** The canvas of a page. */
	private class View extends Canvas {
		protected void paint(Graphics g) {
			PopupScreen.this.paint(g, getWidth(), getHeight());
		}

		protected void keyPressed(int keyCode) {
			PopupScreen.this.keyPressed(keyCode);
		}

		protected void keyRepeated(int keyCode) {
			PopupScreen.this.keyPressed(keyCode);
		}

		protected void showNotify() {
			shown(true);
		}

		protected void hideNotify() {
			shown(false);
		}
	}
}
