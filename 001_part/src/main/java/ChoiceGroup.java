/*
 * Holds an array of OptionBox items and tracks which one has focus and which are selected. In
 * single-select mode the selection is the one selectedIndex; in multi-select mode it is each
 * item's own selected flag. Key input moves the focus, toggles a selection or opens and closes the
 * popup. toggleExpanded saves the collapsed geometry before the popup is laid out over the root
 * box, and lays the control out again when the popup closes. layoutItems stacks the items
 * vertically and sizes the control. It also configures the ScrollBar, whose offset is then applied
 * in painting, repaint requests, adjustForScroll and ensureFocusVisible. Most methods index items
 * without a null check, so setItems must run before layout, painting or key handling.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Shows a list of OptionBox entries in one of two ways. A collapsed single-row, single-choice
 * group is a drop-down that shows only the selected item and a marker. Otherwise it is a list with
 * a scroll bar. When expanded, it is laid out again as a popup over the root box, and the
 * collapsed geometry is kept in the saved fields.
 */
public final class ChoiceGroup extends FormControl implements IPageListener {
    /**
     * The options in display order, with item 0 at the top once laid out.
     */
    private OptionBox[] items;
    /**
     * Used as a row count. When collapsed, the visible height is this many rows of average item
     * height. The constructor keeps it at least 1.
     */
    private int visibleColumns;
    public boolean multiSelect;
    /**
     * Per-item selection recorded by captureSelection. resetSelection walks this array, so its
     * length must still match items.
     */
    private boolean[] initialStates;

    /**
     * Index of the item with focus, or -1 for none. Changed only through setFocusIndex, which
     * refuses all changes in drop-down mode.
     */
    private int focusIndex = -1;
    /**
     * Maintained only in single-select mode; in multi-select mode it stays -1 and each item's own
     * flag holds the selection.
     */
    private int selectedIndex = -1;
    /**
     * True while the control is shown as a popup; the layout, paint and repaint overrides all
     * branch on it.
     */
    private boolean expanded;

    /**
     * Marker position relative to the control's own x and y; paintContents adds super.x and
     * super.y.
     */
    private int markerX;
    private int markerY;
    private int markerWidth;
    /**
     * Collapsed position and size, taken just before expanding. getExpandedX, getExpandedHeight
     * and arrange report these while expanded, and closing lays the control out again at savedX
     * and savedY.
     */
    private int savedX, savedY, savedWidth, savedHeight;
    /**
     * Width passed to the last collapsed layout, reused when the popup closes.
     */
    private int lastWidth;
    private int pendingOffset;
    /**
     * Height of the full unscrolled list plus padding, recorded only by a collapsed layout. The
     * expanded layout compares it with the root height to decide whether to scroll.
     */
    private int requiredHeight;
    /**
     * Set when a size or bounds request arrives while expanded. On closing, the whole form is then
     * laid out again instead of only this control.
     */
    private boolean needsLayout;

    private ScrollBar scrollBar;

    public ChoiceGroup(
        BasePage page,
        BoxElement parentBox,
        StyleSheet style,
        boolean noContentWrap,
        BoxState state,
        FormBox formBox,
        String name,
        boolean enabled,
        int visibleColumns,
        boolean multiSelect) {
        super(page, parentBox, style, noContentWrap, state, formBox, name, null, enabled);
        this.visibleColumns = visibleColumns;
        this.multiSelect = multiSelect;
        // Keeps the row count positive so the visible height is never zero or negative for a
        // non-empty list.
        if (this.visibleColumns <= 0) this.visibleColumns = 1;
        // The scroll bar starts hidden; layoutItems turns it on only when the list needs
        // scrolling.
        this.scrollBar = new ScrollBar(this);
    }

    // A collapsed single-row, single-choice group is drawn as a drop-down with a marker.
    public final boolean usesMarkers() {
        return (this.visibleColumns == 1 && !this.multiSelect && !this.expanded);
    }

    public final void setItems(OptionBox[] items) {
        this.items = items;
        this.captureSelection();
        // Focus starts on the first item that is not disabled, and moveUp/moveDown skip the
        // same items. If every item is disabled, focus stays at -1.
        for (int i = 0; i < items.length; ++i) {
            if (!items[i].disabled) {
                // In drop-down mode setFocusIndex refuses the change, so focusIndex stays -1 until
                // the popup opens.
                this.setFocusIndex(i);
                return;
            }
        }
    }

    /**
     * Records which items start selected, so resetSelection can restore them. In
     * single-select mode only the first selected item is kept and later ones are cleared. Their
     * recorded state stays false, matching what is shown.
     */
    private void captureSelection() {
        // Example in single-select mode: flags F,T,T give initialStates F,T,F and selectedIndex 1,
        // and item 2 is cleared.
        this.initialStates = new boolean[this.items.length];
        for (int i = 0; i < this.initialStates.length; ++i) {
            if (this.items[i].isSelected()) {
                this.initialStates[i] = true;
                if (!this.multiSelect) {
                    this.selectedIndex = i;
                    for (int j = i + 1; j < this.items.length; ++j) {
                        this.items[j].setSelected(false);
                    }
                    return;
                }
            }
        }
    }

    public final void setFocused(boolean hasFocus) {
        // In drop-down mode focusIndex is not used, so the focus highlight goes to the selected
        // item, which is the only one drawn.
        if (this.usesMarkers()) {
            if (this.selectedIndex != -1) this.items[this.selectedIndex].setFocused(hasFocus);
        } else {
            if (this.focusIndex != -1) this.items[this.focusIndex].setFocused(hasFocus);
        }
        super.setFocused(hasFocus);
    }

    /**
     * Returns true only when the index changed. The per-item highlight moves only while the whole
     * control has focus; otherwise only the index is stored. -1 clears the focus.
     */
    private boolean setFocusIndex(int index) {
        if (this.usesMarkers() || this.focusIndex == index) return false;
        if (this.focused) {
            if (this.focusIndex != -1) this.items[this.focusIndex].setFocused(false);
            if (index != -1) this.items[index].setFocused(true);
        }
        this.focusIndex = index;
        return true;
    }

    /**
     * The item label is used as its value. Single-select mode returns null when nothing is
     * selected or the label is null. Multi-select mode returns a possibly empty array and skips
     * null labels.
     */
    public final String[] getSelectedValues(boolean submitting) throws FormDataException {
        if (!this.multiSelect) {
            String s = null;
            if (this.selectedIndex != -1) s = this.items[this.selectedIndex].label;
            if (s != null) return new String[]{s};
            return null;
        }
        Vector values = new Vector();
        for (int i = 0; i < this.items.length; ++i) {
            String value;
            if (this.items[i].isSelected() && (value = this.items[i].label) != null) {
                values.addElement(value);
            }
        }
        String[] result = new String[values.size()];
        values.copyInto(result);
        return result;
    }

    /**
     * Only the first item whose label equals s is selected. In multi-select mode this adds to the
     * selection and never clears other items.
     */
    public final void selectByValue(String s) {
        if (s == null) return;
        boolean changed = false;
        for (int i = 0; i < this.items.length; ++i) {
            if (s.equals(this.items[i].label)) {
                changed = this.selectIndex(i);
                break;
            }
        }
        // In single-select mode the drop-down's height comes from the selected item, so a change
        // lays out the form again.
        if (!this.multiSelect && changed) (((BoxElement)this).form).invalidateLayout();
    }

    public final boolean resetSelection() {
        boolean changed = false;
        // selectedIndex is cleared first and then set from the last recorded selection met in the
        // loop; it stays -1 if none was recorded.
        if (!this.multiSelect) this.selectedIndex = -1;
        for (int i = 0; i < this.initialStates.length; ++i) {
            if (this.items[i].isSelected() != this.initialStates[i]) {
                changed = true;
                this.items[i].setSelected(this.initialStates[i]);
            }
            if (!this.multiSelect && this.initialStates[i]) this.selectedIndex = i;
        }
        // The non-short-circuit | makes ensureFocusVisible run even when the selection has already
        // changed.
        return changed | this.ensureFocusVisible();
    }

    /**
     * Returns whether any flag changed. Single-select example: with selectedIndex 2,
     * selectIndex(4) clears item 2, sets item 4, stores 4 and returns true. Passing -1 in
     * single-select mode only clears. Multi-select mode only ever sets the flag.
     */
    private boolean selectIndex(int index) {
        boolean changed = false;
        if (!this.multiSelect) {
            if (this.selectedIndex == index) return false;
            changed = true;
            if (this.selectedIndex != -1) {
                this.items[this.selectedIndex].setSelected(false);
                this.selectedIndex = -1;
            }
        }
        if (index != -1 && !this.items[index].isSelected()) {
            changed = true;
            this.items[index].setSelected(true);
            if (!this.multiSelect) this.selectedIndex = index;
        }
        return changed;
    }

    @Override
    public final int getExpandedX() {
        // While expanded, reports the collapsed position, not the popup's position over the root.
        return this.expanded ? this.savedX : super.getExpandedX();
    }

    @Override
    public final void setLayoutWidth(int width) {
        // While expanded, the popup keeps its geometry. The request is only noted, and closing the
        // popup then invalidates the form layout.
        if (!this.expanded) {
            super.setLayoutWidth(width);
        } else {
            this.needsLayout = true;
        }
    }

    @Override
    public final void setBounds(int x, int y, int width) {
        if (!this.expanded) {
            super.setBounds(x, y, width);
        } else {
            this.needsLayout = true;
        }
    }

    @Override
    public final int getExpandedHeight() {
        return this.expanded ? this.savedHeight : super.getExpandedHeight();
    }

    public final void arrange(LayoutContext context) {
        if (this.expanded) {
            // While expanded, the form reserves the saved collapsed size for this control, so the
            // content around it keeps its place under the popup.
            this.contentHeight = this.savedHeight - this.getBottomPadding();
            context.addBox(this, this.savedWidth, this.savedHeight, -1, true);
            return;
        }
        super.arrange(context);
    }

    @Override
    public final void layout(int minWidth, int originY, int width, int[] minHeight) {
        boolean scrollable;
        if (!this.expanded) {
            // Collapsed case: scroll only when there are more items than visible rows, and never
            // in drop-down mode.
            this.lastWidth = width;
            scrollable = (this.items.length > this.visibleColumns && !this.usesMarkers());
        } else {
            // Expanded case: the arguments are ignored and the popup takes the root box's x, y and
            // width. It scrolls if the full list is taller than the root.
            BoxElement root = ((BoxElement)this).form.root;
            minWidth = root.x;
            originY = root.getY();
            width = root.width;
            minHeight = null;
            scrollable = (this.requiredHeight > root.getHeight());
        }
        this.layoutItems(minWidth, originY, width, minHeight, scrollable);
    }

    private void layoutItems(int originX, int originY, int width, int[] minHeight, boolean scrollable) {
        super.layout(originX, originY, width, minHeight);
        if (super.minWidth == Integer.MIN_VALUE) super.minWidth = 0;
        if (super.minHeight == Integer.MIN_VALUE) super.minHeight = 0;
        int leftPadding = this.getLeftPadding();
        int rightPadding = this.getRightPadding();
        int topPadding = this.getTopPadding();
        int x = super.x + leftPadding;
        int y = super.y + topPadding;
        int itemY = y;
        int totalHeight = 0;
        // Room for item content: the width minus padding, then minus the scroll bar and marker
        // space below.
        int innerWidth = width - leftPadding - rightPadding;
        int maxWidth = 0;
        int scrollBarSize = 0;
        int markerHalf = 0;
        int markerSpace = 0;
        int visibleHeight = 0;
        if (scrollable) {
            // visible must be set before getRequiredSize, which returns 0 for a hidden bar.
            // setMetrics must also run first, since the size comes from it.
            this.scrollBar.visible = true;
            this.scrollBar.setMetrics(this.style, width);
            scrollBarSize = this.scrollBar.getRequiredSize();
            innerWidth -= scrollBarSize;
        } else {
            this.scrollBar.visible = false;
        }
        if (this.usesMarkers()) {
            // The marker width is the width of a space, forced odd so the triangle rows shrink by
            // 2 down to a one-pixel tip. Example: a space 6 wide gives 7, which makes rows of 7,
            // 5, 3 and 1 and a markerHalf of 4.
            this.markerWidth = this.style.getFont().charWidth(' ');
            this.markerWidth |= 0x1;
            markerHalf = (this.markerWidth + 1) / 2;
            markerSpace = 2 * super.padding + super.borderLeft + this.markerWidth;
            innerWidth -= markerSpace;
        }
        // Items are stacked downward from y. maxWidth is the furthest right edge relative to x,
        // and totalHeight is the sum of the item heights. The one-element array is reused as
        // scratch for each item.
        int[] itemMinHeight = new int[1];
        for (int i = 0; i < this.items.length; ++i) {
            OptionBox choiceItem = this.items[i];
            BoxElement box = choiceItem;
            choiceItem.layoutContents(x, itemY, innerWidth, itemMinHeight);
            maxWidth = Math.max(maxWidth, box.x + box.width - x);
            int height = box.getHeight();
            totalHeight += height;
            itemY += height;
        }
        if (this.usesMarkers()) {
            if (this.selectedIndex != -1) {
                // The selected item is laid out again at the top row, so in drop-down mode it is
                // drawn in the only visible row. With no selection, the row height starts at 0.
                OptionBox item = this.items[this.selectedIndex];
                BoxElement selectedItem = item;
                item.layoutContents(x, y, innerWidth, null);
                visibleHeight = selectedItem.getHeight();
            }
            // The marker goes right of the widest item, past the padding on both sides of the
            // divider and the left border width.
            this.markerX = leftPadding + maxWidth + 2 * super.padding + super.borderLeft;
            this.markerY = topPadding;
            // Example: a row 12 high and markerHalf 4 give markerY = topPadding + 4, which centres
            // the marker. A taller marker raises the row height to the marker's height instead.
            if (markerHalf > visibleHeight) {
                visibleHeight = markerHalf;
            } else {
                this.markerY += (visibleHeight - markerHalf) / 2;
            }
        } else if (this.items.length > 0) {
            // The average item height times the row count, truncated. Example: 5 items totalling
            // 100 pixels with 2 rows give 40.
            visibleHeight = totalHeight * this.visibleColumns / this.items.length;
        }
        int bottomPadding = this.getBottomPadding();
        super.width = leftPadding + maxWidth + markerSpace + rightPadding + scrollBarSize;
        super.height = topPadding + visibleHeight + bottomPadding;
        if (this.expanded) {
            RootBox root = ((BoxElement)this).form.root;
            int viewportHeight = root.getViewportHeight();
            // If the full list will not fit the viewport, lay out once more with scrolling on; the
            // second call has scrollable true, so it does not recurse again.
            if (!scrollable && topPadding + totalHeight + bottomPadding > viewportHeight) {
                this.layoutItems(originX, originY, width, minHeight, true);
                return;
            }
            super.height = Math.min(topPadding + totalHeight + bottomPadding, viewportHeight);
            // Keeps the popup at its collapsed place, moved left or up just enough to fit.
            // Example: savedX 100, root x 0, root width 240 and popup width 180 give newX min(100,
            // 60) = 60.
            int newX = Math.min(this.savedX, super.x + width - super.width);
            int newY = Math.min(toRootY(this.savedY), super.y + viewportHeight - super.height);
            if (super.x != newX) this.setX(newX);
            if (super.y != newY) this.setY(newY);
            // expanded is already true here, so usesMarkers is false and setFocusIndex accepts the
            // change. Focus goes to the selected item, or to item 0 if there is none.
            if (this.selectedIndex != -1) {
                this.setFocusIndex(this.selectedIndex);
            } else {
                this.setFocusIndex(0);
            }
            visibleHeight = super.height - topPadding - bottomPadding;
        }
        if (scrollable) {
            // viewLength must be set before layout, which derives maxOffset from it and clamps the
            // current offset. ensureFocusVisible then scrolls the focused item into view.
            this.scrollBar.viewLength = visibleHeight;
            this.scrollBar.layout(super.x, super.y + this.getTopPadding(), super.width - rightPadding, totalHeight);
            this.ensureFocusVisible();
        }
        if (!this.expanded) this.requiredHeight = topPadding + totalHeight + bottomPadding;
    }

    public final void paintWithHeader(Graphics graphics, PaintContext context) {
        // Draws the shaded popup frame first. This is the only path that paints the control while
        // it is expanded, since paint returns at once in that state.
        this.paintContents(graphics, context, true);
    }

    public final void paint(Graphics graphics, PaintContext context) {
        this.paintContents(graphics, context, false);
    }

    public final void paintOverlay(Graphics graphics, int x, int y, int width, int height, int background, PaintContext context) {
        if (this.expanded) {
            // Builds the ancestor chain, nearest first. Each ancestor's scroll offset is added to
            // the translation and clip before its own overlay is painted inside its margins,
            // borders and padding.
            Vector ancestors = new Vector();
            BoxElement box = this;
            while ((box = box.parent) != null)
            {
                ancestors.addElement(box);
            }
            PaintContext clip;
            (clip = context.intersect(x, y, width, height)).apply(graphics);
            int totalOffset = 0;
            for (int i = 0; i < ancestors.size(); ++i)
            {
                BoxElement ancestor;
                int adjustForScroll = (ancestor = (BoxElement) ancestors.elementAt(i)).adjustForScroll(0, false);
                totalOffset += adjustForScroll;
                graphics.translate(0, -adjustForScroll);
                clip.y += adjustForScroll;
                int leftInset = ancestor.getLeftMargin() + ancestor.borderLeft;
                int topInset = ancestor.paddingTop + ancestor.borderTop;
                ancestor.paintOverlay(graphics, ancestor.x + leftInset, ancestor.getY() + topInset, ancestor.width - leftInset - ancestor.getRightMargin() - ancestor.borderRight, ancestor.getHeight() - topInset - ancestor.paddingBottom - ancestor.borderBottom, ancestor.style.getBackground(), clip);
            }
            // Undoes the whole translation built up in the loop and restores the caller's clip
            // before the normal overlay.
            graphics.translate(0, totalOffset);
            context.apply(graphics);
        }
        super.paintOverlay(graphics, x, y, width, height, background, context);
    }

    private void paintPopupFrame(Graphics graphics, PaintContext context) {
        RootBox root = ((BoxElement)this).form.root;
        int x = root.x;
        int y = root.getY();
        // Shades the root's visible viewport, not its full height, and clips to that area.
        this.drawShade(graphics, x, y, context.intersect(x, y, root.width, root.getViewportHeight()), 80);
    }

    private void paintContents(Graphics graphics, PaintContext context, boolean withPopup) {
        if (this.expanded && !withPopup) return;
        if (withPopup) this.paintPopupFrame(graphics, context);
        super.paint(graphics, context);
        if (this.usesMarkers()) {
            graphics.setColor(this.style.getForeground());
            int x = super.x + this.markerX;
            int y = super.y + this.markerY;
            // Downward-pointing triangle, one shrinking line per row.
            for (int i = this.markerWidth; i > 0; i -= 2) {
                graphics.drawLine(x, y, x + i - 1, y);
                ++x;
                ++y;
            }
            // Draws a divider as wide as the left border just left of the marker, between the top
            // and bottom padding.
            if (super.borderLeft > 0) {
                this.drawFrame(graphics, super.x + this.markerX - super.padding - super.borderLeft, super.y + super.paddingTop, super.borderLeft, super.height - super.paddingTop - super.paddingBottom, this.style.getOutlineColor(), this.style.getShadowColor(), 0x3 | 0x0);
            }
        } else {
            this.scrollBar.paint(graphics, this.style);
        }
        int leftPadding = this.getLeftPadding();
        int topPadding = this.getTopPadding();
        // Items are clipped to the content area inside the padding.
        PaintContext clip = context.intersect(super.x + leftPadding, super.y + topPadding, super.width - leftPadding - this.getRightPadding(), super.height - topPadding - this.getBottomPadding());
        clip.apply(graphics);
        if (!this.usesMarkers()) {
            // The graphics are shifted up by the scroll offset and the clip down by the same
            // amount, so the clip is in content coordinates. Example: offset 30 and clip y 50,
            // height 40 give the window 80 to 120. Items are in ascending order, so the loop stops
            // at the first one starting below it.
            int offset = this.scrollBar.visible ? this.scrollBar.offset : 0;
            graphics.translate(0, -offset);
            clip.y += offset;
            for (int i = 0; i < this.items.length; ++i) {
                int y;
                if ((y = this.items[i].getY()) + this.items[i].getHeight() > clip.y) {
                    if (y >= clip.y + clip.height) {
                        break;
                    }
                    this.items[i].paint(graphics, clip);
                }
            }
            clip.y -= offset;
            graphics.translate(0, offset);
        } else if (this.selectedIndex != -1) {
            this.items[this.selectedIndex].paint(graphics, clip);
        }
        // Restores the caller's clip after the translation has been undone.
        context.apply(graphics);
    }

    @Override
    public final int adjustForScroll(int value, boolean inverse) {
        // Adds the scroll offset to go from screen to content coordinates, or subtracts it when
        // inverse is true. The null check covers calls made before the constructor has assigned
        // scrollBar.
        int offset = (this.scrollBar != null && this.scrollBar.visible) ? this.scrollBar.offset : 0;
        if (inverse) {
            return value - offset;
        }
        return value + offset;
    }

    public final void repaintItem(OptionBox item, int x, int y, int width, int height) {
        // In drop-down mode only the selected item is visible, so only it triggers a repaint.
        if (this.usesMarkers()) {
            if (this.selectedIndex != -1 && this.items[this.selectedIndex] == item) {
                this.requestRepaint(x, y, width, height);
            }
        } else {
            int offset = (this.scrollBar != null && this.scrollBar.visible) ? this.scrollBar.offset : 0;
            // Item coordinates are content coordinates, so the test uses the content area shifted
            // by the offset. The area then goes up in screen coordinates.
            if (y + height >= super.y + this.getTopPadding() + offset && y < super.y + super.height - this.getBottomPadding() + offset) {
                this.requestRepaint(x, y - offset, width, height);
            }
        }
    }

    @Override
    public final void requestRepaint(int x, int y, int width, int height) {
        // The popup is drawn over the root, so its repaints go straight to the form region and not
        // through the parent boxes.
        if (this.expanded) {
            ((BoxElement)this).form.repaintRegion(x, y, width, height);
        } else {
            super.requestRepaint(x, y, width, height);
        }
    }

    @Override
    public final boolean handleKeyAction(int keyCode, int action) {
        boolean handled = false;
        switch (action) {
            case Canvas.FIRE: {
                // A collapsed list toggles the focused item. A drop-down, or a popup without
                // focus, opens or closes. A popup with focus selects that item and closes.
                if (!this.usesMarkers() && !this.expanded) {
                    handled = this.activateFocused();
                    break;
                }
                if (!this.expanded || this.focusIndex == -1) {
                    this.toggleExpanded();
                    return true;
                }
                this.selectIndex(this.focusIndex);
                this.toggleExpanded();
                return true;
            }
            case Canvas.UP: {
                handled = this.moveUp();
                break;
            }
            case Canvas.DOWN: {
                handled = this.moveDown();
                break;
            }
        }
        if (handled) {
            this.notifyStateChanged();
            return true;
        }
        // While expanded, even unhandled keys report true, so no other handler receives them.
        return this.expanded;
    }

    private boolean moveUp() {
        // Moves to the nearest earlier item not disabled. Returns false at the top or in
        // drop-down mode.
        if (this.usesMarkers()) return false;
        for (int i = this.focusIndex - 1; i >= 0; --i) {
            if (!this.items[i].disabled) {
                this.setFocusIndex(i);
                this.ensureFocusVisible();
                return true;
            }
        }
        return false;
    }

    private boolean moveDown() {
        if (this.usesMarkers()) return false;
        // With focusIndex -1 the search starts at item 0; the i >= 0 test only guards that start.
        for (int i = this.focusIndex + 1; i >= 0 && i < this.items.length; ++i) {
            if (!this.items[i].disabled) {
                this.setFocusIndex(i);
                this.ensureFocusVisible();
                return true;
            }
        }
        return false;
    }

    private boolean activateFocused() {
        // Returns false when nothing has focus, so no state-change notice is sent.
        return this.focusIndex != -1 && this.toggleFocused();
    }

    private boolean toggleFocused() {
        if (this.multiSelect) {
            // Multi-select mode flips the flag. Single-select mode returns false if the item was
            // already selected.
            this.items[this.focusIndex].setSelected(!this.items[this.focusIndex].isSelected());
        } else if (!this.selectIndex(this.focusIndex)) {
            return false;
        }
        return true;
    }

    public final boolean isExpanded() {
        return this.expanded;
    }

    private boolean ensureFocusVisible() {
        if (this.focusIndex == -1) return false;
        boolean scrolled = false;
        BoxElement item = this.items[this.focusIndex];
        int itemY = item.getY();
        int itemHeight = item.getHeight();
        if (this.scrollBar.visible) {
            // The visible window in content coordinates. Example: a top of 100 and an item at 80
            // scroll by -20; an item below the bottom scrolls down just far enough to show its
            // last row.
            int top = super.y + this.getTopPadding() + this.scrollBar.offset;
            if (itemY < top) {
                scrolled = this.scrollBar.scrollBy(itemY - top);
            } else {
                int bottom = super.y + super.height - this.getBottomPadding() + this.scrollBar.offset;
                if (itemY + itemHeight > bottom) {
                    scrolled = this.scrollBar.scrollBy(itemY + itemHeight - bottom);
                }
            }
            // Converts itemY to screen coordinates before the root is asked to scroll.
            itemY -= this.scrollBar.offset;
        }
        // Only a collapsed control asks the root to scroll. If the root moves, the whole form is
        // repainted and false is returned, even if the scroll bar also moved.
        if (!this.expanded && ((BoxElement)this).form.root.scrollIntoView(itemY, itemHeight)) {
            (((BoxElement)this).form).repaintAll();
            return false;
        }
        return scrolled;
    }

    private void toggleExpanded() {
        // An empty list never opens.
        if (this.items.length == 0) return;
        if (this.expanded) {
            (((BoxElement)this).form).hidePopup(this);
            // expanded is cleared before layoutContents, so the collapsed branch of layout runs
            // with the saved position and last width.
            this.expanded = false;
            if (!this.needsLayout) {
                int[] minHeight = (this.pendingOffset == 0) ? null : new int[]{this.pendingOffset};
                this.layoutContents(this.savedX, this.savedY, this.lastWidth, minHeight);
            }
            // A deferred layout request or a changed size lays out the whole form and scrolls the
            // root to this control. If scrollToItem returns false, the final repaintAll is
            // skipped.
            if (this.needsLayout || super.width != this.savedWidth || super.height != this.savedHeight) {
                (((BoxElement)this).form).invalidateLayout();
                if (!(((BoxElement)this).form).root.scrollToItem(this)) {
                    return;
                }
            }
        } else {
            // The geometry must be saved before expanded is set; from then on the expanded
            // overrides report these values.
            this.savedX = super.x;
            this.savedY = super.y;
            this.savedWidth = super.width;
            this.savedHeight = super.height;
            this.needsLayout = false;
            (((BoxElement)this).form).showPopup(this);
            this.expanded = true;
            // The arguments are ignored here, because layout uses the root box's geometry once
            // expanded is true.
            this.layoutContents(0, 0, 0, null);
        }
        (((BoxElement)this).form).repaintAll();
    }

    @Override
    public final void setX(int newX) {
        // The delta is taken before super.setX updates x. The items and scroll track move by the
        // same amount, so they keep their places inside the control.
        int delta = newX - super.x;
        for (int i = 0; i < this.items.length; ++i) {
            this.items[i].setX(this.items[i].x + delta);
        }
        if (this.scrollBar.visible) this.scrollBar.setTrackX(this.scrollBar.getTrackX() + delta);
        super.setX(newX);
    }

    @Override
    public final void setY(int newY) {
        // As in setX, the delta is computed before super.setY runs, so the children and track
        // shift with the control.
        int delta = newY - super.y;
        for (int i = 0; i < this.items.length; ++i) {
            this.items[i].setY(this.items[i].getY() + delta);
        }
        if (this.scrollBar.visible) this.scrollBar.setTrackY(this.scrollBar.getTrackY() + delta);
        super.setY(newY);
    }
}
