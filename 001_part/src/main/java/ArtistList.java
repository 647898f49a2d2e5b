/**
 * The artists: one entry per artist (entry.artist).
 */
public class ArtistList extends TrackList {
	public ArtistList() {
		super("pl.artists", true, 3);
	}
}
