import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Flushable box for an option of a select box, drawn with a radio button or a check box.
 */
public final class OptionBox extends BlockBox implements FlushableItem
{
    private ChoiceGroup m_listener;
    public String label;

    /// Inner radio-drawing panel
    private RadioBox m_indicator;
    
    /// Was the inner panel laid out?
    private boolean m_laidOut;
    
    private boolean m_focus;
    public boolean disabled;
    private Vector m_children = new Vector();        

    public OptionBox(BasePage page, BoxElement parent, 
    		StyleSheet stylesheet, boolean anchor, ActiveBox activeBox, 
            ChoiceGroup listener, String label, boolean selected, boolean disabled) 
    {
        super(page, parent, stylesheet, anchor, activeBox);
                 
        m_listener = listener;        
        this.label = label;
        this.disabled = disabled;
        // Registers this box as the owner of its active box.
        activeBox.owner = this;
          
        // listener must be non-null here, since its multiSelect flag is read. The inner panel gets
        // the inverse of that flag.
        m_indicator = new RadioBox(
        			page, this, stylesheet, true, getTextStyle(), null, 
					null, null, true, !listener.multiSelect, selected);
        
        m_anonymous = false;
    }
    
    public final boolean isSelected()
    {
        return m_indicator.checked;
    }
 
    public final void setSelected(boolean selected)
    {
        m_indicator.checked = selected;
    }
    
    /**
     * Tells whether the control has the focus.
     */ 
    public final boolean isFocused() 
    { 
        return m_focus; 
    }
    
    public final void setFocused(boolean set)
    {
        // Invalidation happens only on an actual change, so repeated calls do nothing.
        if (m_focus != set)
        {
            m_focus = set;
            
            // invalidate children, inner panel and this box
            
            for (int i = 0; i < m_children.size(); i++)
            {
                BoxElement child = (BoxElement) m_children.elementAt(i);
                child.invalidate();        
            }
            
            m_indicator.invalidate();          
            invalidate();                        
        }
    }
    
    public final void addChild(BoxElement child)
    {
        // The box is kept out of its own child list so setFocused does not invalidate it twice.
        if (child != this)
        {
            m_children.addElement(child);
        }
    }
    
    public final void onClick() {}
    
    public final void setX(int x)
    {
        super.setX(x);
        
        // Until layoutContent has placed the inner panel, there is nothing to move.
        if (m_laidOut)
        {
            // adjust the position of the inner panel 
            m_indicator.setX(x + getLeftInset());
        }
    }
    
    public final void setY(int y) 
    { 
        if (m_laidOut)
        {
            // The offset uses the old super.y, so this must run before super.setY; afterwards
            // the difference would be zero.
            m_indicator.setY(m_indicator.getY() + y - super.y);
        }
        
        super.setY(y); 
    }
    
    public final void layout(int maxX, int y, int width, int[] words)
    {
        // The inner panel is used only when the listener does not use markers; paint, setX and
        // setY depend on this flag.
        m_laidOut = !m_listener.usesMarkers();
        
        if (m_laidOut)
        { 
            // lay out the inner panel first; its width determines the indent

            int leftPadding = getLeftInset(); 
        
            m_indicator.layoutContent(maxX + leftPadding, y + getTopInset(), 
                    width - leftPadding - getRightInset(), null);
            
            // The panel's width becomes the indent of the content.
            int indent = m_indicator.width;
            int height = m_indicator.getHeight();
        
            // Content is laid out shifted right by the indent and narrowed by it. x and width
            // are then widened back so the box also covers the panel.
            super.layout(maxX + indent, y, width - indent, words);
            
            // adjust width by the amount of indent            
            x -= indent;
            super.width += indent;
        
            int topPadding = getTopInset();
            int bottomPadding = getBottomInset();
            
            // we include the height of the radio button in our height:
            super.height = Math.max(
            		height + topPadding + bottomPadding, super.height);

            // position panel (now that the height is known)        
            m_indicator.setX(x + getLeftInset());
            // Centres the panel vertically: box height 40, insets 2 and 2, and panel 12 give y +
            // 2 + (40 - 4 - 12) / 2 = y + 14.
            m_indicator.setY(super.y + topPadding 
                    + (super.height - topPadding - bottomPadding - height) / 2);            
        }
        else
        {
            super.layout(maxX, y, width, words);
        }          
    }
    
    public final void paint(Graphics g, PaintContext context)
    {
        super.paint(g, context);
        
        if (m_laidOut)
        {
            // Painted after the content so it is drawn on top.
            m_indicator.paint(g, context);
        }
    }
    
    public final void requestRepaint(int x, int y, int w, int h)
    {
        if (m_listener != null)
        {
            // Repainting is left to the listener; without one, nothing happens.
            m_listener.repaintItem(this, x, y, w, h);
        }
    }
}
