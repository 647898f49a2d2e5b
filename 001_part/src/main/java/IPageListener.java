import javax.microedition.lcdui.Graphics;

/**
 * A page listener (an open drop-down) painted over the page after its content.
 */
public interface IPageListener {
    void paintWithHeader(Graphics g, PaintContext context);
}
