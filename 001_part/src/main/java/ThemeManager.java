/*
 * A single lazily created instance holds one table of style objects, filled once in the private
 * constructor and never changed afterwards. Every getter reads that table and returns null for an
 * unknown name.
 */
import java.util.Hashtable;

/**
 * Named styles of the jukebox's pages.
 */
public class ThemeManager {
	private static ThemeManager instance;
	private final Hashtable styles = new Hashtable();

	private ThemeManager() {
		styles.put("SDAtitle", new ScreenTitles(0x204080, 0x303030, 0x306030));
		styles.put("page.message", new PageStyle(0xFFFFFF, 0x000000, 0x303030));
		styles.put("streaming.progressBar", new ProgressStyle(1, 0x3070C0, 0x000000, 8));
		styles.put("scrollbar", new ScrollBarStyle());
	}

	/**
	 * Synchronized so that two threads calling at once cannot each build a table.
	 */
	public static synchronized ThemeManager getInstance() {
		if (instance == null)
			instance = new ThemeManager();
		return instance;
	}

	public Object get(String name) {
		return styles.get(name);
	}

	public Object getStyle(String name) {
		return styles.get(name);
	}

	/**
	 * When name has no style, the style of fallback is returned instead, and null if neither
	 * exists.
	 */
	public Object getStyle(String name, String fallback) {
		Object style = styles.get(name);
		return style != null ? style : styles.get(fallback);
	}

	public Object getElementStyle(String name) {
		return styles.get(name);
	}
}
