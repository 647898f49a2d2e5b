import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * The jukebox MIDlet: context, runtime, screens, media player, then the playlist screen, which loads
 * the library on a thread of its own.
 */
public class JukeboxMIDlet extends MIDlet {
	private PlaylistScreen screen;

	protected void startApp() {
		if (screen != null) {
			// back from pauseApp: the media may have changed meanwhile, then the view comes back
			screen.onReset();
			screen.postCommandAsync(AppCommand.RESTORE_VIEW, true);
			return;
		}
		new AppContext(this);
		new AppService(this);
		ScreenManager.setMidlet(this);
		ScreenManager.getInstance();
		Hashtable types = new Hashtable();
		types.put("wav", "audio/x-wav");
		types.put("amr", "audio/amr");
		types.put("mp3", "audio/mpeg");
		types.put("aac", "audio/aac");
		types.put("m4a", "audio/mp4");
		types.put("3gp", "video/3gpp");
		types.put("mp4", "video/mp4");
		types.put("sdc", "audio/mpeg");
		MediaPlayerBase.install(new JukeboxPlayer(), types);
		screen = new PlaylistScreen();
		AppService.getInstance().currentHandler = screen;
		new Thread() {
			public void run() {
				screen.activate();
			}
		}.start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (screen != null)
			screen.deactivate();
	}
}
