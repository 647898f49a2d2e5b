/**
 * A network task. The title set last names the next task on its progress page.
 */
public abstract class DataTask {
	private static String title;

	public static synchronized void setTitle(String t) {
		title = t;
	}

	public static synchronized String getTitle() {
		return title;
	}
}
