/**
 * Title bar styles: background colours of the plain title, the title of a page with a way back
 * (filtered pages) and the settings title.
 */
public class ScreenTitles {
	public Object backTitle;
	public Object plainTitle;
	public Object settingsTitle;

	public ScreenTitles(int back, int plain, int settings) {
		backTitle = new Integer(back);
		plainTitle = new Integer(plain);
		settingsTitle = new Integer(settings);
	}
}
