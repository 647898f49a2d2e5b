import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * The jukebox's media player: streams are played by the device's media engine (MMAPI).
 */
public class JukeboxPlayer extends MediaPlayerBase {
	public Player createPlayer(InputStream source, String mime) throws IOException, MediaException {
		return Manager.createPlayer(source, mime);
	}
}
