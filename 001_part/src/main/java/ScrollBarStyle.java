/**
 * The theme's "scrollbar" style: sizes and colours of the themed scroll bar (-1: no background).
 */
public final class ScrollBarStyle {
    public int m_width = 4;
    public int m_trackWidth = 6;
    public int m_inset = 1;
    public boolean m_rounded;
    public int m_borderColor = 0x808080;
    public int m_thumbColor = 0x404040;
    public int m_backgroundColor = -1;
}
