/**
 * A media file of the library (kind 0), or an entry of a group list: kind 1 names a list, kind 2 a
 * playlist (PlaylistRef).
 */
public class Track {
	public String path;
	public String title;
	public String artist;
	public String album;
	public String genre;
	/** File type, resolved to a content type by PlayerRegistry. */
	public String locator;
	public int kind;
	/** Seconds; 0 unknown. */
	public int duration;
	/** Where playing resumes, in seconds. */
	public int offset;
	/** Full size of the file, bytes, and how much of it is on the phone. */
	public int size;
	public int downloadedSize;
	/** Where a download came from, and where its licence is got. */
	public String url;
	public String licenseUrl;
	public boolean hidden;
	public boolean isNew;
	private boolean unavailable;
	/** The list an entry of kind 1 stands for. */
	public MediaSource list;

	public Track() {
	}

	/** A track from its path "//root/[genre/][album/]artist - title.type". */
	public Track(String path, int size) {
		this.path = path;
		this.size = size;
		this.downloadedSize = size;
		String name = path.substring(path.lastIndexOf('/') + 1);
		locator = DownloadHelper.typeOf(name);
		if (name.lastIndexOf('.') > 0)
			name = name.substring(0, name.lastIndexOf('.'));
		int dash = name.indexOf(" - ");
		artist = dash > 0 ? name.substring(0, dash).trim() : AppContext.getText("pl.unknown");
		title = dash > 0 ? name.substring(dash + 3).trim() : name;
		// folders below the root: [..., genre, album]
		String[] dirs = split(path.substring(2, path.lastIndexOf('/')), '/');
		album = dirs.length >= 2 ? dirs[dirs.length - 1] : AppContext.getText("pl.unknown");
		genre = dirs.length >= 3 ? dirs[dirs.length - 2] : AppContext.getText("pl.unknown");
	}

	/** An entry of a group list. */
	public Track(String title, int kind, MediaSource list) {
		this.title = title;
		this.kind = kind;
		this.list = list;
	}

	static String[] split(String s, char sep) {
		java.util.Vector v = new java.util.Vector();
		int from = 0;
		for (int at; (at = s.indexOf(sep, from)) >= 0; from = at + 1)
			v.addElement(s.substring(from, at));
		v.addElement(s.substring(from));
		String[] parts = new String[v.size()];
		v.copyInto(parts);
		return parts;
	}

	public String getTitle() {
		return title;
	}

	public Object[] getGenres() {
		return genre != null ? new Object[] { genre } : new Object[0];
	}

	public boolean isDownloaded() {
		return size <= 0 || downloadedSize >= size;
	}

	public int getDownloadedSize() {
		return downloadedSize;
	}

	/** Protected files (downloads named .sdc) need a licence from the licence store. */
	public boolean isDrm() {
		return path != null && path.endsWith(".sdc");
	}

	public boolean needsLicense() {
		return isDrm() && !Cleanup.getInstance().hasLicense(path);
	}

	public String getLicenseUrl() {
		return licenseUrl;
	}

	public boolean isUnavailable() {
		return unavailable;
	}

	/** Marks the track as not playable (its file failed to play or is gone). */
	public void invalidate() {
		unavailable = true;
	}

	public void setAvailable(boolean available) {
		unavailable = !available;
	}

	public void resetPosition() {
		offset = 0;
	}

	/** cover.png in the track's folder, not loaded yet, or null. */
	public ImageScaler getArt() {
		if (path == null)
			return null;
		String cover = path.substring(0, path.lastIndexOf('/') + 1) + "cover.png";
		return AppContext.getInstance().getFile(cover).exists() ? new ImageScaler(cover) : null;
	}
}
