/*
 * Shows a scrolling list split into titled groups. Each group is a header row followed by its item
 * rows, and its rows can be taken out of the list and put back. groupOffsets holds each header's
 * row index, and every insert or removal of rows calls shiftOffsets so that later headers stay
 * correct. visibleItems holds the keys of shown rows in row order, while three parallel hidden
 * vectors keep the key, label and icon of rows taken out. An empty or cleared group holds one
 * placeholder row keyed " *" and is flagged dirty until updateGroupItem adds its first real item.
 * paintExtra draws a title bar whose text can scroll through a window when it is too wide.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GroupedList extends ScrollList {

    /**
     * Loads both header icons from Config; the constructor calls this again whenever the theme
     * value it reads differs from iconKey.
     */
    public static final void initIcons()
    {
        expandIcon = Config.getIcon((short) 10240);
        collapseIcon = Config.getIcon((short) 10496);
    }

    /**
     * Theme value the static icons were last loaded for; it is 0 until the first list is built.
     */
    private static int iconKey = 0;

    /**
     * Row height shared by every instance, set by computeItemHeight and returned by
     * getExtraHeight.
     */
    public static int itemHeight;
    private static Image expandIcon;
    private static Image collapseIcon;

    /**
     * Size of every per-group array; addGroup writes at groupCount without growing them, so at
     * most four groups can be added.
     */
    private int initialCapacity = 4;

    private int groupCount;
    private String[] groupLabels;
    /**
     * Row index of each group's header; its shown rows sit at offset+1 onward, in visibleItems
     * order. Example: if group 0 has two shown rows and its header is at 0, group 1's header is at
     * 3.
     */
    public int[] groupOffsets;
    private boolean[] sortEnabled;

    /**
     * Keys of the rows currently in the list, one Vector per group; index i matches row
     * groupOffsets[g]+1+i.
     */
    private Vector[] visibleItems;
    /**
     * Parallel key, label and icon Vectors holding a group's rows while they are out of the list;
     * they are set to null when the rows are put back, and addGroup does not create them.
     */
    private Vector[] hiddenItems;
    private Vector[] hiddenTexts;
    private Vector[] hiddenImages;

    /**
     * True while the group's rows are in the list; this selects whether lookups, counts and
     * inserts use visibleItems or the hidden vectors.
     */
    private boolean[] groupExpanded;
    /**
     * True while the group holds only the placeholder row or was just cleared; its header then
     * shows a count of 0, and the next updateGroupItem clears the group first.
     */
    private boolean[] groupDirty;

    private Image headerImage;
    private String cachedText;

    /**
     * Extra indent that indentFor gives to rows with no icon.
     */
    private final int markerWidth;

    public GroupedList(String title)
    {
        super(title);
        // Sets the static itemHeight, so every GroupedList shares the last computed value.
        computeItemHeight();
        groupCount = 0;
        groupOffsets = new int[initialCapacity];
        groupLabels = new String[initialCapacity];
        sortEnabled = new boolean[initialCapacity];
        visibleItems = new Vector[initialCapacity];
        hiddenItems = new Vector[initialCapacity];
        hiddenTexts = new Vector[initialCapacity];
        hiddenImages = new Vector[initialCapacity];
        groupExpanded = new boolean[initialCapacity];
        groupDirty = new boolean[initialCapacity];
        markerWidth = ContactBook.availableIcon.getWidth();

        // The icons are static, so they are reloaded only when none are loaded yet or the theme
        // value has changed since the last load.
        int themeKey = Config.getInt((short) 106);
        if(expandIcon == null || iconKey != themeKey)
        {
            iconKey = themeKey;
            initIcons();
        }
    }

    /**
     * Row height is the larger of the default font height plus 4 and the height of icon 244; for
     * example, a 16 px font and an 18 px icon give 20.
     */
    private void computeItemHeight()
    {
        Font font = TextUtils.getDefaultFont();
        int textHeight = font.getHeight() + 4;
        int iconHeight = Config.getIcon((short) 244).getHeight();
        itemHeight = Math.max(textHeight, iconHeight);
    }

    public final int getExtraHeight()
    {
        return itemHeight;
    }

    public final int addGroup(String title, boolean sortable)
    {
        int offset;
        synchronized(this)
        {
            // appendItem adds the header at the end of the list, so the index it returns is both
            // the stored offset and the value handed back to the caller.
            offset = groupOffsets[groupCount] = appendItem(title, expandIcon, null);
            groupLabels[groupCount] = title;
            sortEnabled[groupCount] = sortable;
            visibleItems[groupCount] = new Vector();
            // A new group starts shown and dirty, holding only the placeholder row labelled by
            // string 51, so its header reads "title (0)".
            groupExpanded[groupCount] = true;
            groupDirty[groupCount] = true;
            insertGroupItem(groupCount, " *", LangStrings.getString(51), null, true, null);
            updateHeaderText(groupCount);
            // groupCount is incremented last, so shiftOffsets during the insert above sees no
            // later group; the new group is always the last one.
            groupCount++;
        }
        refreshList();
        return offset;
    }

    public final void updateGroupItem(int groupIndex, String key, String displayText, Image icon, boolean repaint, Image extra)
    {
        synchronized(this)
        {
            // The first real item replaces the placeholder: the group is emptied without a new
            // marker before the item is inserted.
            if(groupDirty[groupIndex])
            {
                clearGroup(groupIndex, false);
                groupDirty[groupIndex] = false;
            }
            // Passes true so that a sortable group places the item by its label.
            insertGroupItem(groupIndex, key, displayText, icon, true, extra);
        }
        if(repaint)
            refreshList();
    }

    private synchronized void insertGroupItem(int groupIndex, String key, String displayText, Image icon, boolean countUp, Image extra)
    {
        // The extra image is passed on only for shown rows; hidden storage keeps just the key,
        // label and icon.
        if(groupExpanded[groupIndex])
            insertVisibleItem(groupIndex, key, displayText, icon, countUp, extra);
        else
            insertHiddenItem(groupIndex, key, displayText, icon, countUp, null);
        updateHeaderText(groupIndex);
    }

    /**
     * Finds the insertion point by a linear scan over lower-cased labels. The scan stops at the
     * first label strictly greater, so an equal label goes after the existing ones. Example: with
     * labels amy and bob, the new label Bob goes to position 2. Without sorting, or with the flag
     * false, the item is appended.
     */
    private synchronized void insertHiddenItem(int groupIndex, String key, String displayText, Image icon, boolean sortByBalance, Image extra)
    {
        int insertPos;
        Vector itemIds = hiddenItems[groupIndex];
        Vector itemLabels = hiddenTexts[groupIndex];
        if(sortEnabled[groupIndex] && sortByBalance)
        {
            String lowerKey = displayText.toLowerCase();
            insertPos = 0;
            do
            {
                if(insertPos >= itemIds.size())
                    break;
                String lowerLabel = ((String)itemLabels.elementAt(insertPos)).toLowerCase();
                if(lowerKey.compareTo(lowerLabel) < 0)
                    break;
                insertPos++;
            } while(true);
        } else
        {
            insertPos = itemIds.size();
        }
        itemIds.insertElementAt(key, insertPos);
        itemLabels.insertElementAt(displayText, insertPos);
        hiddenImages[groupIndex].insertElementAt(icon, insertPos);
    }

    /**
     * Uses the same case-insensitive scan as insertHiddenItem, but reads labels from the list rows
     * at firstItem+i, so visibleItems and the rows must stay in step. The key goes into
     * visibleItems at targetIndex and the row at firstItem+targetIndex, then later headers move
     * down one. Example: with header 0, two rows and the next header at 3, inserting at
     * targetIndex 1 puts the row at 2 and moves the next header to 4.
     */
    private synchronized void insertVisibleItem(int groupIndex, String itemKey, String displayLabel, Image icon, boolean sortByBalance, Image extra)
    {
        int targetIndex;
        Vector itemList = visibleItems[groupIndex];
        int firstItem = groupOffsets[groupIndex] + 1;
        if(sortEnabled[groupIndex] && sortByBalance)
        {
            String searchKey = displayLabel.toLowerCase();
            int i = 0;
            do
            {
                if(i >= itemList.size())
                    break;
                int sourceIndex = firstItem + i;
                String itemLabel = getLabel(sourceIndex).toLowerCase();
                if(searchKey.compareTo(itemLabel) < 0)
                    break;
                i++;
            } while(true);
            targetIndex = i;
        } else
        {
            targetIndex = itemList.size();
        }
        int pos = targetIndex + firstItem;
        itemList.insertElementAt(itemKey, targetIndex);
        insertItem(pos, displayLabel, icon, extra);
        shiftOffsets(groupIndex, 1);
    }

    /**
     * Changes the label and icon of an existing item in place without moving it, even in a
     * sortable group; an unknown key changes nothing. Only the shown case repaints.
     */
    public final void replaceItem(int groupIndex, String key, String displayText, Image icon, Image extra)
    {
        if(groupExpanded[groupIndex])
        {
            replaceVisibleItem(groupIndex, key, displayText, icon, extra);
            refreshList();
        } else
        {
            setHiddenItem(groupIndex, key, displayText, icon, extra);
        }
    }

    private synchronized void replaceVisibleItem(int groupIndex, String key, String displayText, Image icon, Image image)
    {
        int itemIndex = indexOfItem(groupIndex, key);
        if(itemIndex != -1)
        {
            // The +1 skips the header row.
            int uiIndex = groupOffsets[groupIndex] + itemIndex + 1;
            try
            {
                setItem(uiIndex, displayText, icon, image);
            }
            catch(IndexOutOfBoundsException ioobe) { }
        }
    }

    private synchronized void setHiddenItem(int groupIndex, String key, String displayText, Image icon, Image extra)
    {
        int itemIndex = indexOfItem(groupIndex, key);
        if(itemIndex != -1)
        {
            hiddenTexts[groupIndex].setElementAt(displayText, itemIndex);
            hiddenImages[groupIndex].setElementAt(icon, itemIndex);
        }
    }

    /**
     * Scans headers from the last one down and returns the first whose row index is at or before
     * the cursor. Example: with offsets 0 and 4, cursor 5 gives 1 and cursor 2 gives 0. It returns
     * -1 only if the cursor is above the first header.
     */
    public final synchronized int findGroupAtCursor()
    {
        int cursor = getSelectedIndex();
        for(int g = groupCount - 1; g >= 0; g--)
            if(cursor >= groupOffsets[g])
                return g;

        return -1;
    }

    public final synchronized String getCurrentItem()
    {
        int gi = findGroupAtCursor();
        if(gi == -1)
            return "";
        // localIdx is -1 when the cursor is on a header row, which falls through to the
        // empty-string return.
        int localIdx = getSelectedIndex() - groupOffsets[gi] - 1;
        if(localIdx >= 0 && localIdx < visibleItems[gi].size())
            return (String)visibleItems[gi].elementAt(localIdx);
        else
            return "";
    }

    public final synchronized boolean containsItem(int groupIndex, String key)
    {
        return indexOfItem(groupIndex, key) != -1;
    }

    public final void removeGroupItem(int groupIndex, String key, boolean repaint)
    {
        removeItemFrom(groupIndex, key);
        if(repaint)
            refreshList();
    }

    /**
     * When the last item is removed, the group is marked dirty and gets the placeholder again,
     * appended because sorting is off.
     */
    private synchronized void removeItemFrom(int groupIndex, String key)
    {
        if(groupExpanded[groupIndex])
            removeVisibleItem(groupIndex, key);
        else
            removeHiddenItem(groupIndex, key);
        // countItems reads the list that matches the current state, so this check works for both
        // shown and hidden groups.
        if(countItems(groupIndex) == 0)
        {
            groupDirty[groupIndex] = true;
            insertGroupItem(groupIndex, " *", LangStrings.getString(51), null, false, null);
        }
        updateHeaderText(groupIndex);
    }

    private synchronized void removeVisibleItem(int groupIndex, String key)
    {
        int itemIndex = indexOfItem(groupIndex, key);
        if(itemIndex != -1)
        {
            visibleItems[groupIndex].removeElementAt(itemIndex);
            int uiIndex = groupOffsets[groupIndex] + itemIndex + 1;
            removeItem(uiIndex);
            shiftOffsets(groupIndex, -1);
        }
    }

    private synchronized void removeHiddenItem(int groupIndex, String key)
    {
        int itemIndex = indexOfItem(groupIndex, key);
        if(itemIndex != -1)
        {
            hiddenItems[groupIndex].removeElementAt(itemIndex);
            hiddenTexts[groupIndex].removeElementAt(itemIndex);
            hiddenImages[groupIndex].removeElementAt(itemIndex);
        }
    }

    /**
     * Empties a group, either by removing its rows or by replacing its hidden vectors. It always
     * leaves the group dirty and adds the placeholder only when insertMarker is true. It does not
     * repaint.
     */
    public final void clearGroup(int groupIndex, boolean insertMarker)
    {
        synchronized(this)
        {
            if(groupExpanded[groupIndex])
                removeGroupRows(groupIndex);
            else
                resetHiddenLists(groupIndex);
            groupDirty[groupIndex] = true;
            if(insertMarker)
                insertGroupItem(groupIndex, " *", LangStrings.getString(51), null, false, null);
        }
    }

    private synchronized void removeGroupRows(int groupIndex)
    {
        Vector items = visibleItems[groupIndex];
        int count = items.size();
        if(count > 0)
        {
            int firstItem = groupOffsets[groupIndex] + 1;
            // Each removal shifts the next row up, so removing at the same index count times
            // deletes the whole block.
            for(int i = 0; i < count; i++)
                removeItem(firstItem);

            shiftOffsets(groupIndex, -count);
            // With no rows, the loop and shift are skipped and the existing empty Vector is kept.
            visibleItems[groupIndex] = new Vector();
        }
    }

    private synchronized void resetHiddenLists(int groupIndex)
    {
        hiddenItems[groupIndex] = new Vector();
        hiddenTexts[groupIndex] = new Vector();
        hiddenImages[groupIndex] = new Vector();
    }

    /**
     * Returns the first position whose key matches by Config.sameAddress in the list that fits the
     * group's state, or -1. The position is local to the group, not a row index.
     */
    public final synchronized int indexOfItem(int groupIndex, String key)
    {
        int result = -1;
        Vector itemList = groupExpanded[groupIndex] ? visibleItems[groupIndex] : hiddenItems[groupIndex];
        for(int i = 0; i < itemList.size(); i++)
        {
            if(!Config.sameAddress(key, (String)itemList.elementAt(i)))
                continue;
            result = i;
            break;
        }

        return result;
    }

    /**
     * Only groups after afterGroup move, because rows are added or removed only within
     * afterGroup's own block.
     */
    private void shiftOffsets(int afterGroup, int delta)
    {
        for(int g = afterGroup + 1; g < groupCount; g++)
            groupOffsets[g] += delta;
    }

    public final boolean isCursorOnGroupHeader()
    {
        return isGroupHeaderAt(getSelectedIndex());
    }

    public final boolean isGroupDirty(int groupIndex)
    {
        return groupDirty[groupIndex];
    }

    private boolean isGroupHeaderAt(int index)
    {
        for(int g = 0; g < groupCount; g++)
            if(index == groupOffsets[g])
                return true;

        return false;
    }

    /**
     * Headers keep defaultIndent; item rows without an icon, such as the placeholder, get
     * markerWidth more.
     */
    public final int indentFor(int itemIndex, int defaultIndent)
    {
        if(isGroupHeaderAt(itemIndex))
            return defaultIndent;
        else
            return getIcon(itemIndex) == null ? defaultIndent + markerWidth : defaultIndent;
    }

    public final boolean isGroupExpanded(int groupIndex)
    {
        return groupExpanded[groupIndex];
    }

    public final void onKeyPressed(int keyCode)
    {
        // Only positive key codes are treated as characters. Space on a header toggles that group:
        // shown rows are taken out and hidden rows are put back.
        if(keyCode > 0)
        {
            char ch = (char)keyCode;
            if(ch == ' ' && isGroupHeaderAt(getSelectedIndex()))
            {
                int groupIndex = findGroupAtCursor();
                if(groupExpanded[groupIndex])
                    expandGroup(groupIndex);
                else
                    collapseGroup(groupIndex);
                refreshList();
                return;
            }
        }
        super.onKeyPressed(keyCode);
        // If the key leaves the cursor on the placeholder row, the superclass handles the key once
        // more.
        if(isCursorOnMarker())
            super.onKeyPressed(keyCode);
    }

    public final void expandGroup(int groupIndex)
    {
        expandGroupItems(groupIndex);
        refreshList();
    }

    /**
     * Copies each shown row's key, label and icon into new hidden vectors before removeGroupRows
     * deletes the rows, because the labels and icons are read from the rows themselves. Any extra
     * image is not kept. The header then gets collapseIcon and the group is marked as not shown.
     */
    private synchronized void expandGroupItems(int groupIndex)
    {
        int itemCount = visibleItems[groupIndex].size();
        hiddenItems[groupIndex] = new Vector(itemCount);
        hiddenTexts[groupIndex] = new Vector(itemCount);
        hiddenImages[groupIndex] = new Vector(itemCount);
        int firstItem = groupOffsets[groupIndex] + 1;
        for(int i = 0; i < itemCount; i++)
        {
            hiddenItems[groupIndex].addElement(visibleItems[groupIndex].elementAt(i));
            hiddenTexts[groupIndex].addElement(getLabel(firstItem + i));
            hiddenImages[groupIndex].addElement(getIcon(firstItem + i));
        }

        removeGroupRows(groupIndex);
        int headerIndex = groupOffsets[groupIndex];
        try
        {
            setItem(headerIndex, getLabel(headerIndex), collapseIcon, null);
        }
        catch(IndexOutOfBoundsException ioobe) { }
        groupExpanded[groupIndex] = false;
    }

    public final void collapseGroup(int groupIndex)
    {
        // Acts only on a group whose rows are out of the list.
        if(!groupExpanded[groupIndex])
        {
            collapseGroupItems(groupIndex);
            refreshList();
        }
    }

    private synchronized void collapseGroupItems(int groupIndex)
    {
        // Set first so that insertGroupItem routes each row to insertVisibleItem; sorting is off,
        // so the rows return in their stored order.
        groupExpanded[groupIndex] = true;
        int itemCount = hiddenItems[groupIndex].size();
        for(int i = 0; i < itemCount; i++)
            insertGroupItem(groupIndex, (String)hiddenItems[groupIndex].elementAt(i), (String)hiddenTexts[groupIndex].elementAt(i), (Image)hiddenImages[groupIndex].elementAt(i), false, null);

        // Safe to drop because countItems and indexOfItem stop reading the hidden vectors once the
        // group is shown.
        hiddenItems[groupIndex] = null;
        hiddenTexts[groupIndex] = null;
        hiddenImages[groupIndex] = null;
        int headerIndex = groupOffsets[groupIndex];
        try
        {
            setItem(headerIndex, getLabel(headerIndex), expandIcon, null);
        }
        catch(IndexOutOfBoundsException ioobe) { }
    }

    public final void refreshGroup(int groupIndex)
    {
        updateHeaderText(groupIndex);
        refreshList();
    }

    private synchronized void updateHeaderText(int groupIndex)
    {
        // Header text is the label, a space and the count in parentheses, e.g. "Friends (3)". A
        // dirty group shows 0 even though it holds the placeholder row. The header keeps its
        // current icon, and an out-of-range header index skips the update.
        int count = groupDirty[groupIndex] ? 0 : countItems(groupIndex);
        int headerIndex = groupOffsets[groupIndex];
        try
        {
            setItem(headerIndex, new StringBuffer().append(groupLabels[groupIndex]).append(" (").append(count).append(")").toString(), getIcon(headerIndex), null);
        }
        catch(IndexOutOfBoundsException ioobe) { }
    }

    private int countItems(int groupIndex)
    {
        if(groupExpanded[groupIndex])
            return visibleItems[groupIndex].size();
        else
            return hiddenItems[groupIndex].size();
    }

    public final boolean isGroupMarker(String marker)
    {
        // The key " *" marks the placeholder row added to empty groups.
        return marker.equals(" *");
    }

    public final boolean isCursorOnMarker()
    {
        return getCurrentItem().equals(" *");
    }

    /** Redraws the list and updates the commands that depend on the cursor. */
    public final void refreshList()
    {
        repaint();
        menu.refresh();
    }

    /** The list has no marking of items. */
    public final boolean hasMarkedItems()
    {
        return false;
    }

    /**
     * In mode 4 the cached header text is dropped before the image is stored; the repaint then
     * draws the header again.
     */
    public final void setHeaderImage(Image headerImage)
    {
        if(Config.isMode4())
            cachedText = null;
        this.headerImage = headerImage;
        refreshList();
    }

    /**
     * Draws the title bar above the list; a header image shifts the text right by its width plus
     * 2. When offEdge is set, the bar is filled with the accent colour and shows string 8.
     * Otherwise it is filled grey and shows the text from getHeaderText.
     */
    public final void paintExtra(Graphics g, int width, int height)
    {
        int imageMargin = 0;
        Config.isMode4();
        String displayText = null;
        if(headerImage != null)
        {
            imageMargin = 0 + (headerImage.getWidth() + 2);
        }
        if(offEdge)
        {
            g.setColor(TextUtils.accentColor);
            Font accentFont = TextUtils.getDefaultFont();
            g.setFont(accentFont);
            String addrText = Config.getString((short) 8);
            int addrWidth = accentFont.stringWidth(addrText);
            // pending is true when the text cannot fit in the width left after the image margin,
            // the arrows and 3 px.
            pending = addrWidth >= MessengerMIDlet.screenWidth - imageMargin - arrowSize - 3;
            if(pending)
            {
                // The scroll window is rebuilt only when the text has changed or no scroll thread
                // is running, so a running scroll keeps its position between paints.
                if(!ScrollList.highlightText.equals(Config.getString((short) 8)) || scrollThread == null)
                {
                    ScrollList.highlightText = Config.getString((short) 8);
                    highlightOffset = 0;
                    highlightEnd = 5;
                    // Grows the window from characters 0..5 one character at a time until it
                    // reaches the available width, then takes 2 off. Example: with 100 px free and
                    // 10 px characters, it stops at highlightEnd 9 (100 px), leaving characters
                    // 0..7 (80 px).
                    do
                    {
                        String substr = ScrollList.highlightText.substring(highlightOffset, highlightEnd + 1);
                        int subWidth = accentFont.stringWidth(substr);
                        if(subWidth >= MessengerMIDlet.screenWidth - imageMargin - arrowSize - 3)
                            break;
                        highlightEnd++;
                    } while(true);
                    highlightEnd -= 2;
                    if(scrollThread == null)
                        startScrollThread();
                }
            } else
            {
                // Setting a different value makes the check above rebuild the window the next time
                // the text overflows.
                ScrollList.highlightText = "_DEFAULT_";
            }
            displayText = getHeaderDisplayText(Config.getString((short) 8), offEdge, imageMargin);
            cachedText = displayText;
        } else
        {
            displayText = getHeaderText(imageMargin);
            g.setColor(0xC7C7C7);
        }
        
        // The fill colour was set in the branch above: the accent colour or grey.
        g.fillRect(0, 0, width, height);
        if(headerImage != null)
        {
            int imageY = (height - headerImage.getHeight()) / 2;
            // Anchor 20 is Graphics.TOP | Graphics.LEFT; the image is centred vertically and drawn
            // 1 px from the left edge.
            g.drawImage(headerImage, 1, imageY, 20);
        }
        cachedText = displayText;
        if(offEdge)
            g.setColor(TextUtils.dimColor);
        else
            g.setColor(TextUtils.textColor);
        g.setFont(TextUtils.getDefaultFont());
        // The text is drawn at the image margin, 2 px from the top, in the dim colour when offEdge
        // is set.
        g.drawString(cachedText, imageMargin, 2, 20);
    }

    /**
     * Returns text unchanged unless it overflows. On overflow, with truncate true it returns the
     * current scroll window substring; otherwise it returns the text cut to fit the screen width
     * less the arrows.
     */
    public final String getHeaderDisplayText(String text, boolean truncate, int xOffset)
    {
        String scrollText = text;
        if(pending)
        {
            if(truncate)
                scrollText = ScrollList.highlightText.substring(highlightOffset, highlightEnd + 1);
            else
                scrollText = PromptScreen.truncateText(text, MessengerMIDlet.screenWidth - arrowSize, xOffset);
        }
        return scrollText;
    }

    private String getHeaderText(int xOffset)
    {
        Font headerFont = TextUtils.getDefaultFont();
        // In mode 4 the header is string 101 followed by the presence name for value 7, and only
        // the name part is truncated. Otherwise string 8 is truncated to the width left after the
        // image margin.
        if(Config.isMode4())
        {
            // leave room for the status text shown after the name
            String statusCode = Config.presenceName(Config.getInt((short) 7));
            int reservedStatus = headerFont.stringWidth(statusCode);
            String namePart = PromptScreen.truncateLabel(0x410, Config.getString((short) 101), MessengerMIDlet.screenWidth - xOffset - reservedStatus - 0 + 0, headerFont);
            return new StringBuffer().append(namePart).append(statusCode).toString();
        }
        return PromptScreen.truncateLabel(0x410, Config.getString((short) 8), MessengerMIDlet.screenWidth - xOffset - 0 + 0, headerFont);
    }
}
