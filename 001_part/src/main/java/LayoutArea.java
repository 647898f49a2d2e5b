/**
 * A rectangle the themed scroll bar runs along; m_right is its right edge.
 */
public final class LayoutArea {
    public int m_x;
    public int m_y;
    public int m_width;
    public int m_height;
    public int m_right;

    public LayoutArea(int x, int y, int width, int height) {
        m_x = x;
        m_y = y;
        m_width = width;
        m_height = height;
        m_right = x + width;
    }
}
