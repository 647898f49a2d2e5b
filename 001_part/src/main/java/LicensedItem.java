/*
 * Builds a playback session for a protected track from its entry in the licence store, found under
 * "track:" plus the track's path. The entry's plays, preview and sd fields fill the public fields.
 * open refuses to start playback, with PlayerException code 5, when the store had no entry for the
 * track.
 */
import java.util.Hashtable;

import javax.microedition.media.PlayerListener;

/**
 * Session of a protected track with its licence from the licence store: plays left, preview length,
 * superdistribution and where to get a licence. Without a licence it does not open.
 */
public class LicensedItem extends PlaybackSession {
	public boolean superdistributed;
	public int previewSeconds;
	/**
	 * -1 for both counts means the licence has no plays field; hasPlayCount tests totalPlays.
	 */
	public int remainingPlays = -1;
	public int totalPlays = -1;
	public String licenseUrl;
	private final boolean licensed;

	public LicensedItem(Track track) {
		super(track);
		licenseUrl = track.getLicenseUrl();
		// A default from the file extension; an sd field in the licence overrides it.
		superdistributed = track.path.endsWith(".sdc");
		Hashtable info = Cleanup.getLicenseInfo();
		String licence = info != null ? (String) info.get("track:" + track.path) : null;
		licensed = licence != null;
		if (licence != null) {
			// "plays=<left>/<total>;preview=<s>;sd=<0|1>"
			int at;
			// For "plays=3/10;preview=30;sd=1" this gives remainingPlays 3, totalPlays 10,
			// previewSeconds 30 and superdistributed true.
			if ((at = licence.indexOf("plays=")) >= 0) {
				int slash = licence.indexOf('/', at);
				remainingPlays = Integer.parseInt(licence.substring(at + 6, slash));
				totalPlays = Integer.parseInt(field(licence, slash + 1));
			}
			if ((at = licence.indexOf("preview=")) >= 0)
				previewSeconds = Integer.parseInt(field(licence, at + 8));
			if ((at = licence.indexOf("sd=")) >= 0)
				superdistributed = field(licence, at + 3).equals("1");
		}
	}

	/**
	 * Returns the text from the given index up to the next ';', or up to the end: for "sd=1" read
	 * from index 3, that is "1".
	 */
	private static String field(String s, int from) {
		int end = s.indexOf(';', from);
		return s.substring(from, end < 0 ? s.length() : end);
	}

	public boolean hasPlayCount() {
		return totalPlays >= 0;
	}

	public boolean isEncrypted() {
		return true;
	}

	public ImageScaler open(LocalFile file, String mime, PlayerListener listener, int offset, String path)
			throws PlayerException {
		if (!licensed)
			throw new PlayerException(5, path);
		return super.open(file, mime, listener, offset, path);
	}
}
