/**
 * A list the user browses: name (a text key if localized), type (1 all tracks, 2 playlist, 3 artists,
 * 4 artist tracks, 5 root list, 6 new tracks, 7 pending downloads, 8 albums, 9 album tracks, 10 genres,
 * 11 genre tracks, 12 shop link, 13 filtered tracks), selected entry and play order (0 to the end,
 * 1 repeat all, 2 repeat one, 3 play once).
 */
public class MediaSource {
	protected String name;
	private final boolean localized;
	public int type;
	public Track selected;
	public int order = 0;

	public MediaSource(String name, boolean localized, int type) {
		this.name = name;
		this.localized = localized;
		this.type = type;
	}

	/**
	 * True for lists of entries that can be ticked and taken (every TrackList: tracks, and the group
	 * entries that stand for tracks); the pickers of new and edited playlists are multi-select then.
	 */
	public boolean isTrackList() {
		return false;
	}

	public int size() {
		return 0;
	}

	public String getName() {
		return localized ? AppContext.getText(name) : name;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public void resetOrder() {
		order = 0;
	}

	/** The name in an entry title "name (count)". */
	public static String displayName(String title) {
		int i = title.lastIndexOf('(') - 1;
		if (title.endsWith(")") && i > 0 && title.charAt(i) == ' ')
			return title.substring(0, i);
		return title;
	}
}
