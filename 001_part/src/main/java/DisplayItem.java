import javax.microedition.lcdui.Graphics;

/**
 * An item of an InfoPage, drawn top to bottom.
 */
public abstract class DisplayItem {
	/** Text wraps at the page's width. */
	public boolean wrapped;
	/** A progress bar with a known fill level. */
	public boolean determinate = true;

	/** Draws the item at y, w wide; returns its height. */
	public abstract int paint(Graphics g, int x, int y, int w);
}
