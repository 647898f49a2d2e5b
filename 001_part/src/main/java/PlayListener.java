/**
 * Told when playback of a page's media starts and finishes.
 */
public interface PlayListener {
	void onPlayStarted(MediaPlayerBase player);

	void onPlayFinished(MediaPlayerBase player);
}
