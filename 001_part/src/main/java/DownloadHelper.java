import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Finds the media files of the phone's folders (the file types of the player config) and reads what
 * their headers tell.
 */
public class DownloadHelper {
	/** File type -> content type. */
	public final Hashtable config;

	public DownloadHelper(Hashtable config) {
		this.config = config;
	}

	public static String typeOf(String path) {
		int dot = path.lastIndexOf('.');
		return dot < 0 ? "" : path.substring(dot + 1).toLowerCase();
	}

	public boolean isMedia(String path) {
		return config.get(typeOf(path)) != null;
	}

	/** Paths of all media files under the roots, skipping the folder skip. */
	public Vector scan(String skip) {
		Vector found = new Vector();
		String[] roots = AppContext.listRoots();
		for (int i = 0; i < roots.length; i++)
			scan("//" + roots[i], skip, found);
		return found;
	}

	private void scan(String dir, String skip, Vector found) {
		if (dir.equals(skip))
			return;
		String[] names = new LocalFile(dir).list();
		for (int i = 0; i < names.length; i++) {
			if (names[i].endsWith("/"))
				scan(dir + names[i], skip, found);
			else if (isMedia(names[i]))
				found.addElement(dir + names[i]);
		}
	}

	/** Playing time in seconds from a RIFF WAVE header, else 0 (unknown). */
	public int durationOf(String path) {
		try {
			InputStream in = new LocalFile(path).openInputStream();
			try {
				byte[] h = new byte[44];
				int n = 0;
				for (int r; n < 44 && (r = in.read(h, n, 44 - n)) > 0;)
					n += r;
				if (n < 44 || h[0] != 'R' || h[8] != 'W')
					return 0;
				int byteRate = (h[28] & 255) | (h[29] & 255) << 8 | (h[30] & 255) << 16 | (h[31] & 255) << 24;
				int dataSize = (h[40] & 255) | (h[41] & 255) << 8 | (h[42] & 255) << 16 | (h[43] & 255) << 24;
				return byteRate > 0 ? (dataSize + byteRate - 1) / byteRate : 0;
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return 0;
		}
	}
}
