/**
 * The track now playing, for those who show it outside the player.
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

	public synchronized Track getTrack() {
		return track;
	}
}
