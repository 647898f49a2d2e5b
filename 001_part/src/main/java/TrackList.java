import java.util.Random;

/**
 * An ordered list of tracks (or of group entries in the subclasses that are not track lists).
 */
public class TrackList extends MediaSource {
	public Track[] tracks = new Track[0];

	private static boolean random = false;
	private static boolean fullScreen = false;
	private static final Random rnd = new Random();

	public TrackList(String name, boolean localized, int type) {
		super(name, localized, type);
	}

	public TrackList(String name, boolean localized, int type, Track[] tracks) {
		super(name, localized, type);
		this.tracks = tracks;
	}

	public boolean isTrackList() {
		return true;
	}

	public int size() {
		return tracks.length;
	}

	public int indexOf(Track t) {
		for (int i = 0; i < tracks.length; i++)
			if (tracks[i] == t)
				return i;
		return -1;
	}

	public Track findByPath(String path) {
		for (int i = 0; i < tracks.length; i++)
			if (tracks[i].path != null && tracks[i].path.equals(path))
				return tracks[i];
		return null;
	}

	private static boolean playable(Track t) {
		return !(t.isUnavailable() || !t.isDownloaded() || t.needsLicense());
	}

	/**
	 * The track after t. At the end of a track (acrossSongs false) repeat-one gives t again, play-once
	 * and the end of the list without repeat-all give null; the user's NEXT (acrossSongs true) always
	 * moves on, round the list. check skips tracks that cannot be played.
	 */
	public Track next(Track t, boolean acrossSongs, boolean check) {
		return step(t, acrossSongs, check, 1);
	}

	public Track previous(Track t, boolean acrossSongs, boolean check) {
		return step(t, acrossSongs, check, -1);
	}

	private Track step(Track t, boolean acrossSongs, boolean check, int dir) {
		int n = tracks.length;
		if (n == 0)
			return null;
		if (!acrossSongs && order == 2)
			return t;
		if (!acrossSongs && order == 3)
			return null;
		int i = indexOf(t);
		for (int s = 1; s <= n; s++) {
			int j;
			if (random)
				j = rnd.nextInt(n);
			else {
				j = i + dir * s;
				if ((j >= n || j < 0) && !acrossSongs && order != 1)
					return null;
				j = (j % n + n) % n;
			}
			if (!check || playable(tracks[j]))
				return tracks[j];
		}
		return null;
	}

	public static void setRandom(boolean on) {
		random = on;
	}

	public static boolean isRandom() {
		return random;
	}

	public static void setFullScreen(boolean on) {
		fullScreen = on;
	}

	public static boolean isFullScreen() {
		return fullScreen;
	}
}
