/*
 * Wraps one MMAPI Player at a time behind a static instance set by install, which also registers
 * protocols. Opening a stream, a file path or an rtsp URL releases any current player, builds a
 * new one and hands it to attach. attach prefetches the player, adds the listener, applies the
 * stored volume and starts it unless skipNextStart is set. release tears the player down and
 * clears cached state; volume is kept in a static level shared by all instances.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * MIDP/MMAPI direct call implementation (optional).
 */
public abstract class MediaPlayerBase {
	private static MediaPlayerBase instance = null;

	public Player player;
	public String currentSource;

	private boolean prefetching;
	private PlayerListener playerListener;
	private VolumeControl volumeControl;
	public boolean isLooping;
	public int fallbackDuration;
	
	public MediaPlayerBase() {
		this.player = null;
		this.currentSource = null;
		this.prefetching = false;
		this.playerListener = null;
		this.volumeControl = null;
		this.isLooping = false;
		this.fallbackDuration = 0;
	}

	/**
	 * When set, the next attach clears the flag and leaves the prefetched player unstarted.
	 */
	public static boolean skipNextStart = false;
	
	/**
	 * Volume level in [0..100]
	 */
	private static int volumeLevel = 50;
	
	/**
	 * Only stores the level; the device volume changes on the next setVolume, for example during
	 * the next attach.
	 */
	public static void setDefaultVolume(int volume) {
		// Store for subsequent calls
		volumeLevel = volume;
	}
	
	public static boolean isVolumeLocked() {
		return AppContext.getInstance().settings.getBoolean("dontTouchVolume", false);
	}

	public abstract Player createPlayer(InputStream source, String mime) throws IOException, MediaException;

	public static MediaPlayerBase getInstance() {
		return instance;
	}

	public static void install(MediaPlayerBase i, Hashtable protocols) {
		instance = i;
		new PlayerRegistry().register(protocols);
	}

	// Cached duration
	private int cachedDuration = -1;

	// Release media player.
	public final synchronized void release() {
		// Release player and its resources
		if (player != null) {
			// Each teardown step is guarded separately, so a failing stop or deallocate still lets
			// the later steps and the field resets run.
			if (playerListener != null) {
				try {
					player.removePlayerListener(playerListener);
				} catch (Exception e) {
					AppContext.report(470, e);
				}
				playerListener = null;
			}
			try {
				player.stop();
			} catch (Exception e) {
				AppContext.report(471, e);
			}
			try {
				player.deallocate();
			} catch (Exception e) {
				AppContext.report(472, e);
			}
			try {
				player.close();
			} catch (Exception e) {
				AppContext.report(473, e);
			}
			player = null;
			volumeControl = null;
			currentSource = null;
		}

		try {
			Cleanup.closeAll();
			Cleanup.flushAll();
		} catch (Throwable e) {
			// Ignore
		}
	}

	// Get duration in seconds
	public final int getDuration() {
		// During prefetch, fallbackDuration is returned without taking the lock.
		if (prefetching) {
			return fallbackDuration;
		}
		
		synchronized (this) {
			if (player != null) {
				if (cachedDuration == -1) {
					// The player reports microseconds; 185500000 becomes 185 seconds. An unknown
					// duration (-1) divides to 0, so fallbackDuration is returned. The value stays
					// cached until attach resets it.
					cachedDuration = (int) (player.getDuration() / 1000000L);
				}
				return cachedDuration != 0 ? cachedDuration
						: fallbackDuration;
			} else {
				return 0;
			}
		}
	}

	// Get current media clock in seconds.
	public final int getMediaTime() {
		if (prefetching) {
			return 0;
		}

		synchronized (this) {
			if (player != null) {
				int time = (int) (player.getMediaTime() / 1000000L);
				int duration = getDuration();
				// Clamps to a known duration, so 187 s against 185 s returns 185; when the
				// duration is 0 the raw seconds are returned.
				if (time > duration && duration > 0) {
					// Clamp to the known duration
					return duration;
				}
				return time;
			} else {
				return 0;
			}
		}
	}

	// Get current media time in microseconds.
	public final long getRawMediaTime() {
		if (prefetching) {
			return 0;
		}

		synchronized (this) {
			if (player != null) {
				return player.getMediaTime();
			} else {
				// -1 distinguishes having no player from a position of 0.
				return -1;
			}
		}
	}

	// Set current media time in microseconds.
	public final synchronized long setMediaTime(long microseconds) throws MediaException {
		if (player != null) {
			return player.setMediaTime(microseconds);
		} else {
			throw new MediaException("No player!");
		}
	}

	// Opens stream player.
	public final void open(InputStream stream, String mime,
			PlayerListener listener, int flags) throws PlayerException {
		openInternal(stream, mime, listener, flags);
	}

	// Create player for file on filesystem.
	public final void open(String fileUrl, String mime,
			PlayerListener listener, int flags) throws PlayerException {
		openInternal(fileUrl, mime, listener, flags);
	}

	// Create player for URL, e.g. RTSP.
	public final void open(String url, PlayerListener listener) throws PlayerException {
		openInternal(url, null, listener, -1);
	}

	private void openInternal(Object source, String mime,
			PlayerListener listener, int flags) throws PlayerException {
		synchronized (this) {
			if (player != null) {
				release();
			}
		}

		try {
			// Test for the MMAPI
			Class.forName("javax.microedition.media.Manager");
		} catch (ClassNotFoundException cnfe) {
			// No MMAPI on the device
			throw new PlayerException(1);
		}
		
		try {
			Player player;
			synchronized (this) {
				if (source instanceof InputStream) {
					player = createPlayer((InputStream) source, mime);
				} else {
					if (source instanceof String) {
						String url = (String) source;
						if (url.startsWith("rtsp://")) {
							player = createUrlPlayer(url);
						} else {
							player = createFilePlayer(url);
						}
					} else {
						throw new IllegalArgumentException("349348");
					}
				}
			}
			// The mime value becomes the currentSource argument of attach.
			attach(player, mime, listener);
		} catch (Throwable e) {
			// Any failure, including one from attach, releases the player and is rethrown with the
			// error text and the MIME type.
			release();
			AppContext.report(474, e);
			throw new PlayerException(2,
					e.toString() + " " + mime);
		}
	}

	public final void attach(Player thePlayer, String currentSource,
			PlayerListener listener) throws PlayerException {
		// Cleanup
		synchronized (this) {
			if (this.player != null) {
				release();
			}
			// The player is stored before prefetch, so a release or another attach can replace it
			// meanwhile.
			this.player = thePlayer;
			this.currentSource = currentSource;
		}

		try {
			// Prefetch before starting the player
			prefetching = true;
			thePlayer.prefetch();
		} catch (Throwable e) {
			release();
			throw new PlayerException(3,
					e.toString() + " " + currentSource);
		} finally {
			cachedDuration = -1;
			prefetching = false;
		}

		synchronized (this) {
			// Another player may have been attached or released meanwhile
			if (this.player != thePlayer) {
				return;
			}
			
			if (listener != null) {
				thePlayer.addPlayerListener(listener);
			}
			this.playerListener = listener;

			try {
				// Stores the static level and, unless volume is locked, applies it through the new
				// player's VolumeControl.
				setVolume(volumeLevel);
				if (skipNextStart) {
					skipNextStart = false;
				} else {
					thePlayer.start();
				}
			} catch (Throwable e) {
				release();
				throw new PlayerException(4,
						e.toString() + " " + currentSource);
			}
		}
	}

	/**
	 * Steps the shared volume up by 7; setVolume clamps the result, so 97 becomes 100.
	 */
	public final void seekForward() {
		// Increase volume
		setVolume(getVolume() + 7);
	}

	public final void seekBackward() {
		// Decrease volume
		setVolume(getVolume() - 7);
	}

	public final synchronized void pause() {
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
				AppContext.report(475, e);
			}
		}
	}

	public final synchronized void resume() {
		if (player != null) {
			try {
				player.start();
			} catch (Exception e) {
				AppContext.report(476, e);
			}
		}
	}

	public final synchronized int getState() {
		if (player == null) {
			return 4;
		} else if (player.getState() == Player.STARTED) {
			return 2;
		} else {
			return 3;
		}
	}

	public static synchronized int getVolume() {
		return volumeLevel;
	}

	/**
	 * Clamps to 0..100 and stores the level even without a player, so the next attach applies it.
	 */
	public final synchronized void setVolume(int percentage) {
		if (percentage > 100) {
			percentage = 100;
		} else if (percentage < 0) {
			percentage = 0;
		}

		volumeLevel = percentage;

		VolumeControl volume;
		if (!isVolumeLocked() && (volume = getVolumeControl()) != null) {
			volume.setLevel(percentage);
		}
	}

	// Get VolumeControl for this Player, cached after the first lookup.
	private synchronized VolumeControl getVolumeControl() {
		// Looked up lazily and cached; release clears the cache so the next player is queried
		// again. A failed lookup is reported and leaves null, so a later call retries.
		if (volumeControl == null && player != null) {
			try {
				volumeControl = (VolumeControl) player
						.getControl("VolumeControl"); // $NON-NLS-1$
			} catch (Exception e) {
				AppContext.report(8932764, e);
			}
		}
		return volumeControl;
	}

	public final synchronized Object getVideoControl() {
		if (player != null) {
			try {
				return player.getControl("VideoControl");
			} catch (Exception e) {
				AppContext.report(646524432, e);
				return null;
			}
		} else {
			return null;
		}
	}

	public final synchronized Object getFramePositioningControl() {
		if (player != null) {
			try {
				return player.getControl("FramePositioningControl");
			} catch (Exception e) {
				AppContext.report(646524433, e);
				return null;
			}
		} else {
			return null;
		}
	}

	public static Player createFilePlayer(String fileUrl) throws IOException, MediaException {
		// Builds file:/ followed by the path; for example, sdcard/a.mp3 gives file:/sdcard/a.mp3.
		String url = "file:" //$NON-NLS-1$
				+ '/' + fileUrl;
		return Manager.createPlayer(url);
	}

	public static Player createUrlPlayer(String url) throws IOException, MediaException {
		return Manager.createPlayer(url);
	}
}
