import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Screen drawn on the single canvas from ScreenManager. Every helper acts on that canvas, and the
 * input handlers do nothing unless overridden.
 */
public abstract class BaseScreen {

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

    /**
     * Blocks until pending repaints have been painted.
     */
    public final void flushRepaints() {
        ScreenManager.getCanvas().serviceRepaints();
    }

    public final int getCanvasWidth() {
        int width = ((Displayable) ScreenManager.getCanvas()).getWidth();
        return width;
    }

    public final int getCanvasHeight() {
        int height = ((Displayable) ScreenManager.getCanvas()).getHeight();
        return height;
    }

    public final int getGameAction(int keyCode) {
        int action = ScreenManager.getCanvas().getGameAction(keyCode);
        return action;
    }

    public void onTick() {
        
    }

    public final boolean isShown() {
        Displayable d = (Displayable)ScreenManager.getCanvas();
        boolean shown = d.isShown();
        return shown;
    }
}
