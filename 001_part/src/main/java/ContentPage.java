import javax.microedition.lcdui.Graphics;

/**
 * An item page with a page style that can lay itself out again and show progress.
 */
public class ContentPage extends InfoPage {
	protected final PageStyle style;
	/** The page's work is being cancelled. */
	public boolean aborting;

	public ContentPage(String title, Object helpId, Object owner, PageStyle style) {
		super(title, (String) helpId);
		this.style = style;
	}

	public void updateLayout() {
		refresh();
	}

	public void sizeChanged(int width, int height) {
		updateLayout();
	}

	public void addSeparator() {
		append(new DisplayItem() {
			public int paint(Graphics g, int x, int y, int w) {
				g.setColor(style != null ? style.titleBackground : 0x808080);
				g.drawLine(x, y + 2, x + w, y + 2);
				return 5;
			}
		});
	}

	public void updateProgress() {
		refresh();
	}

	public void keyPressed(int keyCode) {
		super.keyPressed(keyCode);
	}
}
