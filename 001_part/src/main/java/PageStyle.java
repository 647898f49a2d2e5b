/**
 * Colours and font of an item page.
 */
public class PageStyle {
	public int background;
	public int foreground;
	public int titleBackground;

	public PageStyle(int background, int foreground, int titleBackground) {
		this.background = background;
		this.foreground = foreground;
		this.titleBackground = titleBackground;
	}
}
