/**
 * Session of an unprotected track: the file is played as it is.
 */
public class TrialPlaybackSession extends PlaybackSession {
	public TrialPlaybackSession(Track track) {
		super(track);
	}

	public boolean isEncrypted() {
		return false;
	}
}
