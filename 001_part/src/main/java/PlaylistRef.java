/**
 * Root-list entry of a playlist: "name (tracks)".
 */
public class PlaylistRef extends Track {
	public final EditableList playlist;

	public PlaylistRef(EditableList playlist) {
		super(playlist.getName() + " (" + playlist.size() + ")", 2, playlist);
		this.playlist = playlist;
	}
}
