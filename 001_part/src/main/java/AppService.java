import javax.microedition.midlet.MIDlet;

/**
 * The jukebox's runtime: the active handler, background tasks, licence renewal, media rescan and exit.
 */
public class AppService {
	private static AppService instance;

	/** Skips the "starting" message once. */
	public static boolean quietStart = false;

	public Object currentHandler;
	private final MIDlet midlet;
	private int runningTasks = 0;

	public AppService(MIDlet midlet) {
		this.midlet = midlet;
		instance = this;
	}

	public static AppService getInstance() {
		return instance;
	}

	/** Deactivates the handler and ends the MIDlet. */
	public void exit() {
		if (currentHandler instanceof BaseHandler)
			((BaseHandler) currentHandler).deactivate();
		midlet.notifyDestroyed();
	}

	/** Runs a download request on its own thread. */
	public void startTask(Object task) {
		ShopBrowser.install(task);
		final Runnable r = (Runnable) task;
		synchronized (this) {
			runningTasks++;
		}
		new Thread() {
			public void run() {
				try {
					r.run();
				} catch (Throwable e) {
					AppContext.log(810, e);
				} finally {
					synchronized (AppService.this) {
						runningTasks--;
					}
				}
			}
		}.start();
	}

	public synchronized boolean isBusy() {
		return runningTasks > 0;
	}

	/** After a player failure: releases the player and lets the handler start again. */
	public void recover(Object reason) {
		AppContext.log(811, "recover " + reason);
		MediaPlayerBase.getInstance().release();
		if (currentHandler instanceof BaseHandler)
			((BaseHandler) currentHandler).onReset();
	}

	/** Asks the default server for a renewed licence. */
	public void renewLicense() {
		DownloadRequest req = new DownloadRequest("btn.download", true, ShopScreen.defaultServerInfo().url);
		req.reason = "renew";
		startTask(req);
	}

	/** Forgets what is known of the media folders, so the next sync reads them again. */
	public void rescanMedia() {
		PlaylistScreen.getLibrary().forgetIndex();
	}
}
