/*
 * Draws a framed bar at barArea's inset and fills it by value/max when determinate, or with a
 * sliding block otherwise; paint returns the height used.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A progress bar; barArea gives its inset (x) and width.
 */
public class ProgressBar extends DisplayItem {
	public PaintContext barArea;
	private final ProgressStyle style;
	private int value;
	private int max;

	public ProgressBar(ProgressStyle style) {
		this.style = style;
		barArea = new PaintContext(4, 0, 100, style.height);
	}

	public void setProgress(int value, int max) {
		this.value = value;
		this.max = max;
	}

	public int paint(Graphics g, int x, int y, int w) {
		int bx = x + barArea.x;
		// The inset is kept on both sides, so the bar never exceeds w.
		int bw = Math.min(barArea.width, w - barArea.x * 2);
		g.setColor(style.frameColor);
		g.drawRect(bx, y, bw, style.height);
		g.setColor(style.barColor);
		// The product is computed as a long so it cannot overflow; e.g. bw 101, value 30 and max
		// 60 fill 50 pixels, and max 0 draws only the frame.
		if (determinate && max > 0)
			g.fillRect(bx + 1, y + 1, (int) ((long) (bw - 1) * Math.min(value, max) / max), style.height - 1);
		else if (!determinate)
			// unknown level: a moving block
			g.fillRect(bx + 1 + (int) (System.currentTimeMillis() / 50 % Math.max(1, bw - 10)), y + 1, 10,
					style.height - 1);
		return style.height + 4;
	}
}
