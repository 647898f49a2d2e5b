/**
 * The track now playing, as the playlist screen reports it.
 */
public class NowPlaying {
	private static final NowPlaying instance = new NowPlaying();
	private Track track;

	public static NowPlaying getInstance() {
		return instance;
	}

	public synchronized void setTrack(Track track) {
		this.track = track;
	}
}
