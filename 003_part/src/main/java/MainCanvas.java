import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas {
	public BaseScreen currentScreen;
	public Timer ticker;

	public MainCanvas() {
		setFullScreenMode(true);
	}

	public final void paint(Graphics graphics) {
		if(currentScreen != null) {
			currentScreen.paint(graphics);
			return;
		} else {
			graphics.setColor(0xffffff);
			graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
		}
	}

	/**
	 * A release is passed on as a press, and a repeat as a release, so each screen handles one
	 * event per key action.
	 */
	public final void keyReleased(int keyCode) {
		if(currentScreen != null) {
			currentScreen.onKeyPressed(keyCode);
		}
	}

	public final void keyRepeated(int keyCode) {
		if(currentScreen != null) {
			currentScreen.onKeyRepeated(keyCode);
		}
	}

	public final void sizeChanged(final int width, final int height) {
		if(currentScreen != null) {
			// The new width and height are passed on through onSizeChanged.
			currentScreen.onSizeChanged(width, height);
		}
	}

	public final void showNotify() {
	}

	public final void setScreen(final BaseScreen screen) {
		// The previous screen's timer is cancelled first, so its onTick callbacks stop.
		if(ticker != null) {
			ticker.cancel();
			ticker = null;
		}
		currentScreen = screen;
		// screens with a positive interval get a periodic callback
		if(currentScreen != null) {
			// tickInterval serves as both the delay and the period, in milliseconds.
			if(currentScreen.tickInterval  > 0) {
				ticker = new Timer();
				ticker.schedule((new TimerTask() {

					public final void run() {
						screen.onTick();
					}

				}), currentScreen.tickInterval, currentScreen.tickInterval);
			}
		}
	}
}
