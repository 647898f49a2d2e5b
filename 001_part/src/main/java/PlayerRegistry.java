import java.util.Hashtable;

/**
 * Maps a track's locator (its file type, e.g. "wav") to the content type the media engine plays it
 * as. The registry made by MediaPlayerBase.install is the one getInstance returns.
 */
public class PlayerRegistry {
	private static PlayerRegistry instance;

	/** File type -> content type. */
	public Hashtable config = new Hashtable();

	public PlayerRegistry() {
		instance = this;
	}

	public static PlayerRegistry getInstance() {
		return instance;
	}

	public void register(Hashtable protocols) {
		if (protocols != null)
			config = protocols;
	}

	/** The content type for locator, or null if none is registered. */
	public String resolve(String locator) {
		return locator == null ? null : (String) config.get(locator.toLowerCase());
	}
}
