import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A page of items under a title: messages, help, progress. Up and down scroll it.
 */
public class InfoPage extends PopupScreen {
	public String helpId;
	/** What the page's items are drawn for (the page). */
	public Object context = this;
	protected String title;
	protected final Vector items = new Vector();
	protected Session session;
	private boolean active = true;
	private boolean ready = true;
	private int scroll = 0;

	protected InfoPage(String title, String helpId) {
		this.title = title;
		this.helpId = helpId;
	}

	/** A message: text under title, left and right commands (may be null) going to listener. */
	public InfoPage(String title, String text, Object left, Object right, CommandListener listener) {
		this(title, (String) null);
		TextItem t = new TextItem(this, text, -1);
		append(t);
		this.listener = listener;
		addCommand(left);
		addCommand(right);
	}

	public void append(Object item) {
		items.addElement(item);
		refresh();
	}

	public void addCommand(Object command, boolean visible) {
		if (visible)
			addCommand(command);
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/** Leaves the page: it is not redrawn until it is shown again. */
	public void close() {
		active = false;
	}

	protected void shown(boolean visible) {
		if (visible)
			active = true;
	}

	public void setSession(Session session) {
		this.session = session;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
		refresh();
	}

	public void refresh() {
		if (active)
			repaint();
	}

	public PaintContext getViewSize() {
		return new PaintContext(0, 0, getWidth(), getHeight());
	}

	public String getText() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < items.size(); i++)
			if (items.elementAt(i) instanceof TextItem)
				sb.append(((TextItem) items.elementAt(i)).text);
		return sb.toString();
	}

	public String getTitle() {
		return title;
	}

	protected void paint(Graphics g, int w, int h) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, w, h);
		int top = paintTitle(g, title, w, false);
		g.setClip(0, top, w, h - top);
		int y = top + 2 - scroll;
		g.setColor(0x000000);
		for (int i = 0; i < items.size(); i++) {
			g.setColor(0x000000);
			y += ((DisplayItem) items.elementAt(i)).paint(g, 3, y, w - 6);
		}
		if (!ready) {
			g.setColor(0x808080);
			g.drawString("...", w - 3, h - 2, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	public void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);
		if (action == Canvas.DOWN)
			scroll += 20;
		else if (action == Canvas.UP)
			scroll = Math.max(0, scroll - 20);
		repaint();
	}
}
