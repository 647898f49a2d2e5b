/*
 * Drives a now-playing view: the wrapped PopupScreen sends its paint, key and show callbacks back
 * here, and the PlaylistScreen handler is its listener and receives posted commands. Flags set by
 * callers (paused, stopped, loading) and the shared player's state pick the pause/resume command
 * and the status text, and setMenu rebuilds the whole command list each time. While the view is
 * shown, a ticker thread polls the player every 500 ms, repaints, and posts STOP once a preview
 * passes its length. dispose or hiding ends that thread by clearing ticker or visible.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The now-playing screen: track, art, state, time and volume. Fire pauses and resumes, left and
 * right change the volume, up and down go to the previous and next track. A preview stops after its
 * seconds. It is shown in a PopupScreen whose content it is (ScreenManager.current is then that
 * PopupScreen).
 */
public class PlayerScreen implements Runnable {
	public final PopupScreen view = new PopupScreen() {
		protected void paint(Graphics g, int w, int h) {
			PlayerScreen.this.paint(g, w, h);
		}

		public void keyPressed(int keyCode) {
			PlayerScreen.this.keyPressed(keyCode);
		}

		protected void shown(boolean on) {
			PlayerScreen.this.shown(on);
		}
	};
	private final PlaylistScreen handler;
	private final Object back;
	private Track track;
	private String info;
	private ImageScaler art;
	private boolean errorMode;
	private boolean paused;
	private boolean stopped;
	private boolean loading;
	private int previewSeconds;
	private Object leftCommand;
	private Thread ticker;
	private boolean visible;

	public PlayerScreen(Object back, PlaylistScreen handler) {
		this.back = back;
		this.handler = handler;
		view.content = this;
		view.listener = handler;
		// Builds the commands before the view is first shown.
		setMenu();
	}

	/** 1 paused, 2 full screen, 3 random, 4 stopped. */
	public void setState(int state, boolean on) {
		// Pausing or resuming clears stopped, so a resume after STOP no longer reports stopped.
		if (state == 1) {
			paused = on;
			stopped = false;
		} else if (state == 2)
			TrackList.setFullScreen(on);
		else if (state == 3)
			TrackList.setRandom(on);
		else if (state == 4)
			stopped = true;
		setMenu();
		view.repaint();
	}

	/**
	 * Synchronized because both the ticker thread and the UI calls reach it.
	 */
	private synchronized void setMenu() {
		Object left = leftCommand;
		// The purchase command is not among the commands added unconditionally, so its presence is
		// read before removeAllCommands wipes it and is re-added only then.
		boolean purchase = view.hasCommand(PlaylistScreen.purchaseLicenseCommand);
		view.removeAllCommands();
		view.addCommand(left);
		// PAUSE is offered only when the player is in state 2 and neither flag is set; for
		// example, stopped with the player still in state 2 shows RESUME.
		view.addCommand(stopped || paused || MediaPlayerBase.getInstance().getState() != 2 ? AppCommand.RESUME : AppCommand.PAUSE);
		view.addCommand(AppCommand.NEXT);
		view.addCommand(AppCommand.PREVIOUS);
		view.addCommand(AppCommand.STOP);
		view.addCommand(AppCommand.RESTART);
		view.addCommand(TrackList.isRandom() ? AppCommand.RANDOM_OFF : AppCommand.RANDOM_ON);
		view.addCommand(TrackList.isFullScreen() ? AppCommand.FULL_SCREEN_OFF : AppCommand.FULL_SCREEN_ON);
		view.addCommand(PlaylistScreen.trackInfoCommand);
		if (purchase)
			view.addCommand(PlaylistScreen.purchaseLicenseCommand);
		view.addCommand(AppCommand.HELP);
		view.addCommand(back);
	}

	public void addCommand(AppCommand command) {
		view.addCommand(command);
	}

	public void removeCommand(AppCommand command) {
		view.removeCommand(command);
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
		view.repaint();
	}

	public void ready() {
		loading = false;
		stopped = false;
		paused = false;
		setMenu();
		view.repaint();
	}

	public void setLeftCommand(AppCommand command) {
		// The old left command is removed so it does not stay on after the switch; setMenu then
		// adds the new one first.
		if (leftCommand != null)
			view.removeCommand(leftCommand);
		leftCommand = command;
		setMenu();
	}

	public void show(Track track, String info, ImageScaler art, PlaylistScreen handler, boolean errorMode) {
		this.track = track;
		this.info = info;
		this.art = art;
		this.errorMode = errorMode;
		view.repaint();
	}

	/**
	 * Zero or less means no limit, since run and paint act only when it is above 0.
	 */
	public void setPreview(int seconds) {
		previewSeconds = seconds;
	}

	public void updateVolume() {
		view.repaint();
	}

	public void stop() {
		stopped = true;
		setMenu();
		view.repaint();
	}

	public void dispose() {
		visible = false;
		ticker = null;
	}

	void shown(boolean on) {
		// setCurrent of the canvas on display: MicroEmulator calls showNotify, then hideNotify; it stays shown
		visible = on || view.getDisplayable().isShown();
		// A thread starts only when none is running, so repeated show callbacks do not start a
		// second ticker.
		if (on && ticker == null) {
			ticker = new Thread(this);
			ticker.start();
		}
	}

	/** Redraws the time twice a second while shown and playing (state and menu as that changes); ends a preview at its length. */
	public void run() {
		Thread me = Thread.currentThread();
		boolean was = false;
		// A thread ends once ticker points elsewhere (dispose sets it to null) or the view is no
		// longer visible.
		while (ticker == me && visible) {
			MediaPlayerBase mp = MediaPlayerBase.getInstance();
			boolean playing = mp.getState() == 2;
			// STOP is posted again every tick for as long as playback stays past the limit.
			if (previewSeconds > 0 && playing && mp.getMediaTime() >= previewSeconds)
				handler.post(AppCommand.STOP);
			// The menu is rebuilt only when playing flips, so the pause/resume command follows the
			// player.
			if (playing != was)
				setMenu();
			// the time moves only while playing
			if (playing || was || loading)
				view.repaint();
			// Keeping the previous value gives one more repaint after playback stops, so the final
			// time and state are drawn.
			was = playing;
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				break;
			}
		}
		// ticker is cleared only if it is still this thread, so a thread started later by shown
		// keeps its reference.
		if (ticker == me)
			ticker = null;
	}

	public void keyPressed(int keyCode) {
		MediaPlayerBase mp = MediaPlayerBase.getInstance();
		switch (view.getGameAction(keyCode)) {
		case Canvas.FIRE:
			// The choice follows the player's state, not the paused flag.
			view.fire(mp.getState() == 2 ? AppCommand.PAUSE : AppCommand.RESUME);
			break;
		case Canvas.LEFT:
			mp.seekBackward();
			updateVolume();
			break;
		case Canvas.RIGHT:
			mp.seekForward();
			updateVolume();
			break;
		case Canvas.UP:
			view.fire(AppCommand.PREVIOUS);
			break;
		case Canvas.DOWN:
			view.fire(AppCommand.NEXT);
			break;
		}
	}

	void paint(Graphics g, int w, int h) {
		g.setColor(0x101820);
		g.fillRect(0, 0, w, h);
		// Full screen skips the title and starts near the top; otherwise drawing starts 4 pixels
		// below the value paintTitle returns.
		int y = TrackList.isFullScreen() ? 2 : view.paintTitle(g, AppContext.getText("player.title"), w, false) + 4;
		Font big = ScreenManager.getFont("mediumBoldFont");
		Font small = ScreenManager.getFont("smallFont");
		// With no track, only the background and the title are drawn.
		if (track == null)
			return;
		// Full screen on a 240x320 display gives min(220, 160) = 160 pixels.
		int artSize = TrackList.isFullScreen() ? Math.min(w - 20, h / 2) : 64;
		ImageScaler a = art;
		if (a != null && a.image != null) {
			Image img = ImageScaler.scale(a.image, artSize, artSize, 0, true, true);
			g.drawImage(img, w / 2, y, Graphics.TOP | Graphics.HCENTER);
			// y advances by the scaled image's own height, which may differ from artSize.
			y += img.getHeight() + 4;
		} else {
			g.setColor(0x304050);
			g.fillRect((w - artSize) / 2, y, artSize, artSize);
			g.setColor(0x90A0B0);
			g.drawString("\u266B", w / 2, y + artSize / 2 - big.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
			y += artSize + 4;
		}
		g.setColor(0xFFFFFF);
		g.setFont(big);
		g.drawString(track.getTitle(), w / 2, y, Graphics.TOP | Graphics.HCENTER);
		y += big.getHeight();
		g.setFont(small);
		g.setColor(0xC0C0C0);
		g.drawString(track.artist + " - " + track.album, w / 2, y, Graphics.TOP | Graphics.HCENTER);
		y += small.getHeight() + 4;
		MediaPlayerBase mp = MediaPlayerBase.getInstance();
		int t = mp.getMediaTime(), d = mp.getDuration();
		// Precedence: loading, then stopped, then paused, then the player's state 2 for playing,
		// else ready.
		String state = loading ? "player.loading" : stopped ? "player.stopped" : paused ? "player.paused"
				: mp.getState() == 2 ? "player.playing" : "player.ready";
		g.drawString(AppContext.getText(state) + "  " + ScreenManager.formatTime(t) + " / " + ScreenManager.formatTime(d),
				w / 2, y, Graphics.TOP | Graphics.HCENTER);
		y += small.getHeight() + 2;
		g.setColor(0x607080);
		g.drawRect(10, y, w - 20, 5);
		if (d > 0) {
			g.setColor(0x40A0FF);
			// The d > 0 test guards the division, and min caps the fill at full; for w = 240, t =
			// 30, d = 120 the fill is 219 * 30 / 120 = 54 pixels.
			g.fillRect(11, y + 1, (w - 21) * Math.min(t, d) / d, 4);
		}
		y += 10;
		g.setColor(0xC0C0C0);
		String modes = AppContext.getText("player.volume") + " " + MediaPlayerBase.getVolume();
		TrackList list = PlaylistScreen.getCurrentList();
		// Order 0 adds nothing; any other order adds the text under key "player.order." plus the
		// number.
		if (list != null && list.order != 0)
			modes += "  " + AppContext.getText("player.order." + list.order);
		if (TrackList.isRandom())
			modes += "  " + AppContext.getText("player.random");
		g.drawString(modes, w / 2, y, Graphics.TOP | Graphics.HCENTER);
		y += small.getHeight() + 2;
		if (info != null) {
			// Error text is red, other info white.
			g.setColor(errorMode ? 0xFF6060 : 0xFFFFFF);
			g.drawString(info, w / 2, y, Graphics.TOP | Graphics.HCENTER);
			y += small.getHeight();
		}
		if (previewSeconds > 0)
			g.drawString(AppContext.getText("player.preview", new String[] { "" + previewSeconds }), w / 2, y,
					Graphics.TOP | Graphics.HCENTER);
	}
}
