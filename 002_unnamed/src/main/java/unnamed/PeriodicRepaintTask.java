package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

public final class PeriodicRepaintTask extends TimerTask {
    public Canvas primary;
    public Canvas secondary;

    public PeriodicRepaintTask(Canvas primary, Canvas secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    /**
     * Repaints primary while the GameCanvas display is active, otherwise secondary; the chosen canvas
     * must be non-null.
     */
    public final void run() {
        if (GameCanvas.isDisplayActive()) {
            primary.repaint();
        } else {
            secondary.repaint();
        }
    }
}
