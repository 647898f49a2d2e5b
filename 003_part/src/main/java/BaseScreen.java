/*
 * Abstract base for screens painted on one shared canvas: subclasses implement paint and may
 * override the empty key, resize, full-screen and tick hooks, while the final helpers pass repaint
 * requests and size, key and visibility queries to the canvas that ScreenManager.getCanvas
 * returns.
 */
import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen {

    /**
     * Public and left for subclasses and callers to set; nothing in this class reads it.
     */
    public int tickInterval;

    public abstract void paint(Graphics g);

    public void onKeyPressed(int keyCode) {
        
    }

    public void onKeyRepeated(int keyCode) {
        
    }

    public void onSizeChanged(int width, int height) {
        
    }

    public void setFullScreen(boolean fullScreen) {
        
    }

    public final void repaint() {
        ScreenManager.getCanvas().repaint();
    }

    public final void repaintRegion(int x, int y, int w, int h) {
        ScreenManager.getCanvas().repaint(x, y, w, h);
    }

    public final void flushRepaints() {
        ScreenManager.getCanvas().serviceRepaints();
    }

    public final int getCanvasWidth() {
        return ScreenManager.getCanvas().getWidth();
    }

    public final int getCanvasHeight() {
        return ScreenManager.getCanvas().getHeight();
    }

    public final int getGameAction(int keyCode) {
        return ScreenManager.getCanvas().getGameAction(keyCode);
    }

    public void onTick() {
        
    }

    public final boolean isShown() {
        return ScreenManager.getCanvas().isShown();
    }
}
