/**
 * Base of the themed scroll bar: its bounds and whether it is drawn.
 */
public abstract class Widget {
    public PaintContext m_bounds;
    public boolean m_displayed;
}
