/**
 * The genres: one entry per genre (entry.genre).
 */
public class GenreList extends TrackList {
	public GenreList() {
		super("pl.genres", true, 10);
	}
}
