/**
 * The albums: one entry per artist and album; entry.album holds albumKey(artist, album).
 */
public class AlbumList extends TrackList {
	public AlbumList() {
		super("pl.albums", true, 8);
	}

	public static String albumKey(String artist, String album) {
		return artist + "/" + album;
	}
}
