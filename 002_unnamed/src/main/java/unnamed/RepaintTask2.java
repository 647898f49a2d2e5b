package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

public final class RepaintTask2 extends TimerTask {
    public Canvas primary;
    public Canvas secondary;

    public RepaintTask2(Canvas primary, Canvas secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    /**
     * Repaints primary while GameCanvas reports painting, otherwise secondary; the chosen canvas
     * must be non-null.
     */
    public final void run() {
        if (GameCanvas.isPainting()) {
            primary.repaint();
        } else {
            secondary.repaint();
        }
    }
}
