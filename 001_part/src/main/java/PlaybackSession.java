import java.io.InputStream;

import javax.microedition.media.PlayerListener;

/**
 * Opens a track's file for the media engine.
 */
public abstract class PlaybackSession {
	public final Track track;
	private InputStream stream;

	protected PlaybackSession(Track track) {
		this.track = track;
	}

	/** True if the file is protected and must be opened by the session. */
	public abstract boolean isEncrypted();

	/** Plays file as content type mime; returns the track's art, not loaded yet. */
	public ImageScaler open(LocalFile file, String mime, PlayerListener listener, int offset, String path)
			throws PlayerException {
		try {
			stream = file.openInputStream();
		} catch (Exception e) {
			throw new PlayerException(6, path);
		}
		Cleanup.track(stream);
		MediaPlayerBase.getInstance().open(stream, mime, listener, offset);
		return track.getArt();
	}

	public void close() {
		try {
			if (stream != null)
				stream.close();
		} catch (Exception e) {
			AppContext.log(850, e);
		}
		stream = null;
	}
}
