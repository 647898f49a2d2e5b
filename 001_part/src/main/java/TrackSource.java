/**
 * A track list computed from another.
 */
public class TrackSource extends TrackList {
	public TrackSource(String name, boolean localized, int type) {
		super(name, localized, type);
	}
}
