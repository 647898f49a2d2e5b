import javax.microedition.lcdui.Graphics;

/** 
 * Provides a simple scroll-bar control.
 */
public final class ThemedScrollBar extends Widget
{
    private int m_total = 0;
    private int m_visible = 0;
    
    private ScrollBarStyle m_barDesign = null;
    
    /** Current offset */
    public int m_offset = 0;
    
    /** Area of the scroll-bar. */
    private LayoutArea m_barArea = null;
    
    // thumb position, computed by updateThumb
    private int m_paintTop = 0;
    private int m_thumbLength = 0;    
    private int m_paintThumbLength = -1;  
    
    public ThemedScrollBar()
    {
        m_barDesign = (ScrollBarStyle) ThemeManager.getInstance().getStyle("scrollbar");
        
        // Height 100 is a starting value; the width comes from the scroll-bar style.
        m_bounds = new PaintContext(0, 0, m_barDesign.m_width, 100);
        
        // Starts hidden; paint draws nothing while m_displayed is false.
        super.m_displayed = false;
    }

    /**
     * Returns maximum scroll position
     */
    public final int getScrollRange()
    {
        return m_total - m_visible;
    }
    
    public final void updateTrack(LayoutArea trackArea)
    {
        // This must run before setRange or setOffset with a nonzero total, since updateThumb reads
        // m_barArea.
        m_barArea = trackArea;
        
        int xpos = trackArea.m_right - m_barDesign.m_trackWidth;
        int ypos = trackArea.m_y;
        int width = m_barDesign.m_trackWidth;
        int height = trackArea.m_height;
        
        int buttonx = trackArea.m_x + trackArea.m_width
            - m_barDesign.m_trackWidth;
        if (buttonx < xpos)
        {
            xpos = buttonx;
        }
        
        PaintContext barMax = new PaintContext(xpos, ypos, width, height);
        
        int buttonHeight = ScreenManager.getFont("mediumBoldFont").getHeight();
        
        updateThumb();
    }
    
    /**
     * Sets the total range and the visible part of the range.
     * Provided by a user of a scrollbar (typically after its client
     * has been laid out).
     */   
    public final void setRange(int total, int visible) 
    { 
        m_total = total;
        m_visible = visible; 
        
        // Reapplies the current offset so it is clamped to the new range and the thumb is
        // recomputed.
        setOffset(m_offset);
    }

    /**
     * Paints the scroll-bar and its thumb
     */ 
    public final void paint(Graphics g)
    {
        if (super.m_displayed && m_barArea != null)
        {
            int xpos = m_barArea.m_right - m_barDesign.m_width 
                - m_barDesign.m_inset;
            int ypos = m_barArea.m_y;
            int width = m_barDesign.m_width;
            int height = m_barArea.m_height;
            
            int buttonx = m_barArea.m_x 
                + m_barArea.m_width
                - m_barDesign.m_width 
                - m_barDesign.m_inset;
            // Takes the further-left of the two right-edge positions, so the bar stays inside the
            // area when m_right and m_x + m_width disagree.
            if (buttonx < xpos)
            {
                xpos = buttonx;
            }
            
            if (m_barDesign.m_rounded)
            {
                // round
                                
                int radius = width;
                
                // draw outer edge
                g.setColor(m_barDesign.m_borderColor);
                // A radius equal to the width gives fully rounded ends.
                g.drawRoundRect(xpos, ypos, width, height - 1, 
                    radius, radius);
    
                // draw inner slider edge
    
                width++;
                
                // width was increased by one because in MIDP drawRoundRect covers width + 1 pixels
                // but fillRoundRect covers only width, so the fill matches the outline.
                g.setColor(m_barDesign.m_thumbColor);                    
                g.fillRoundRect(xpos, m_paintTop, width, m_thumbLength, 
                    radius, radius);               
            }
            else
            {
                // regular
                            
                if (m_barDesign.m_backgroundColor != -1)
                {
                    // A colour of -1 means no background. The fill stays one pixel inside the
                    // border.
                    g.setColor(m_barDesign.m_backgroundColor);
                    g.fillRect(xpos + 1, ypos + 1, width - 2, height - 2);
                }
                
                // draw outer edge 
                
                g.setColor(m_barDesign.m_borderColor);
                // drawRect covers width + 1 pixels, so width - 1 outlines exactly width pixels.
                g.drawRect(xpos, ypos, width - 1, height - 1);
    
                // draw inner slider edge
                
                xpos++;
                width -= 2;
                
                g.setColor(m_barDesign.m_thumbColor);                    
                // The thumb sits inside the border, and m_thumbLength is passed as its height.
                g.fillRect(xpos, m_paintTop, width, m_thumbLength);                
            }
        }
    }

    /**
     * Calculates the slider's top and length 
     */
    private void updateThumb() 
    {    
        // An empty range gives no thumb and avoids dividing by zero.
        if (m_total == 0)
        {
            m_paintTop = 0;
            m_thumbLength = 0;
            return;
        }

        // calculate slider top and bottom
        
        int startRatio = 1000 * m_offset / m_total;
        // Ratios are kept in thousandths to stay in int arithmetic, so m_offset and m_total times
        // 1000 must fit in an int.
        int endRatio = 1000 * (m_total - m_visible) / m_total;
        
        m_paintTop = m_barArea.m_y + (m_barArea.m_height * startRatio) / 1000 + 1;
    
        int bottomPos = m_barArea.m_y + (m_barArea.m_height * endRatio) / 1000 + 1;
        
        // m_thumbLength ends up about height * visible / total - 2,
        // independent of the offset. Example: y 0, height 200, total 1000, visible 250 and offset
        // 250 give top 51, bottomPos 151 and length 199 - 151 = 48.
        m_thumbLength = (m_barArea.m_y + m_barArea.m_height - 1) 
            - bottomPos;
    }     

    /**
     * Sets the offset, limited to the range 0 to getScrollRange().
     * @param offset the new offset
     */ 
    public final void setOffset(int offset) 
    {
        // Example: with total 500 and visible 100, offset 450 becomes 400 and -5 becomes 0.
        m_offset = Math.min(Math.max(offset, 0), m_total - m_visible);
        
        updateThumb();
    }
}
