/*
 * Drives the main contact screen: a grouped list whose group 0 holds recent chats sorted newest
 * first, group 1 active contact-book entries, group 2 inactive ones, and, in mode 3, group 3
 * blocked ones. The constructor builds the groups and the menu commands, then fills the contact
 * groups. Group 0 is rebuilt lazily in buildScreenContent once markDirty has set the pending flag,
 * and both sides lock this object. onCommand routes menu actions into dialogs whose answers come
 * back through showAlert, keyed by type codes 0, 666, 667, 668, 672 and 699; network replies for
 * code 672 arrive in showScreen. handleCommand decides, for each conditional command, whether it
 * applies to the item under the cursor.
 */
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class ContactListScreen extends ScreenController
{
    // Constants
    private final int maxItems; // maximum number of chats shown in group 0
    // State fields
    private boolean refreshPending = true;
    // UI components
    private GroupedList itemList;
    // Commands (all)
    private CommandMenu commands;
    private Command pickCommand, optionsCommand, editCommand, minimiseCommand, newChatCommand;
    private Command clearCommand, confirmCommand;
    /**
     * Set true only by the confirm command on the clear alert and reset to false when a clear
     * request is sent. showScreen skips its success notice while it is true.
     */
    public static boolean confirmedDelete;
    private Command openCommand, detailsCommand, renameCommand, callCommand, infoCommand, blockCommand, unblockCommand, deleteCommand, moveCommand, settingsCommand;
    private Command acceptCommand, rejectCommand;
    /**
     * Also passed as the flag of the accept and reject requests, so those requests carry whatever
     * value the last clear or fetch left here.
     */
    private int pendingAction // 1 while clearing offline messages, 2 while fetching
                                    = 0;
    private Command removeFromListCommand, addToListCommand;
    // Dialog-related
    private String pendingName;
    // Item icons
    private Image unreadIcon,
            awayIcon, onlineIcon, offlineIcon;

    public ContactListScreen(OzCommunicator app, Navigator nav)
    {
        // Icons are loaded before any list entry is built, because addEntry and loadIcons read
        // ContactBook's images.
        super(app, nav);
        ContactBook.loadIcons();
        itemList = new GroupedList(null);
        itemList.addGroup(LangStrings.getString(1033), true); // group 0
        itemList.addGroup(LangStrings.getString(1034), true); // group 1
        itemList.addGroup(LangStrings.getString(1035), true); // group 2
        // Group 3 exists only in mode 3, so findSection scans up to 3 groups there and up to 2
        // elsewhere.
        if (Config.isMode3())
        {
            itemList.addGroup(LangStrings.getString(1036), true); // group 3
        }

        // Binding the menu makes this screen the owner that handleCommand answers for each
        // conditional command.
        commands = itemList.bindMenu(this);

        openCommand = commands.addConditionalCommand(commands.createItemCommand(43));
        detailsCommand = commands.addConditionalCommand(commands.createItemCommand(44));
        addToListCommand = commands.addConditionalCommand(commands.createItemCommand(1084));
        removeFromListCommand = commands.addConditionalCommand(commands.createItemCommand(1085));
        callCommand = commands.addConditionalCommand(commands.createItemCommand(1018));
        infoCommand = commands.addConditionalCommand(commands.createItemCommand(1029));
        renameCommand = commands.addConditionalCommand(commands.createItemCommand(1082));
        blockCommand = commands.addConditionalCommand(commands.createItemCommand(1028));
        unblockCommand = commands.addConditionalCommand(commands.createItemCommand(1053));
        // deleteCommand stays null when config bool 119 is set, so handleItemCommand's delete
        // branch cannot match.
        if (!Config.getBoolean((short) 119))
        {
            deleteCommand = commands.addConditionalCommand(commands.createItemCommand(24));
        }
        moveCommand = commands.addConditionalCommand(commands.createItemCommand(1017));
        editCommand = commands.addConditionalCommand(commands.createItemCommand(1000));
        optionsCommand = commands.addConditionalCommand(commands.createCommand(1095));
        pickCommand = commands.addConditionalCommand(commands.createCommand(1088));
        minimiseCommand = commands.addConditionalCommand(commands.createItemCommand(1032));
        // The clear command and its confirm command exist only when config bool 10 is set.
        // Otherwise both stay null, and their branches in onCommand never match a real command.
        if (Config.getBoolean((short) 10))
        {
            clearCommand = commands.addCommand(commands.createCommand(25));
            confirmCommand = new Command(LangStrings.getString(37), Command.CANCEL, 1);
        }
        newChatCommand = commands.addCommand(commands.createCommand(100));
        commands.addCommand(CommandMenu.nextCommand);
        if (Config.isMode3())
        {
            settingsCommand = commands.addCommand(commands.createCommand(1089));
        }
        // The help command is the default. onCommand treats it like exit, so the default action
        // asks before quitting.
        commands.setDefaultCommand(CommandMenu.helpCommand);
        commands.refresh();

        // Must be set before initItems and any rebuildList, since rebuildList caps group 0 at this
        // value.
        maxItems = Config.sizeLimits[Config.getInt((short) 106)];
        loadIcons();
        initItems();
    }

    /**
     * Removes the chat from whichever contact group (1 to 3) holds it. Group 0 is never searched,
     * so a name present only there is left untouched.
     */
    public final void selectItem(String channelName)
    {
        int group = findSection(channelName);
        if (group != -1)
        {
            itemList.removeGroupItem(group, channelName, true);
        }
    }

    /**
     * Re-files one contact after its state changed. A name that is listed but now neither in the
     * contact book nor blocked is removed. A name still in the book goes through addItem with its
     * old group, so it is replaced in place if its group is unchanged and moved otherwise.
     */
    public final void toggleItem(String channelName)
    {
        int oldGroup = findSection(channelName);
        boolean isBlocked = ContactBook.isBlocked(channelName);
        int contactIndex = ContactBook.findIndex(channelName);
        if (oldGroup != -1 && contactIndex == -1 && !isBlocked)
        {
            itemList.removeGroupItem(oldGroup, channelName, false);
        }
        if (contactIndex != -1)
        {
            // channelName is passed as oldAlias because addEntry removes the old entry by that key
            // when the group changes.
            addItem(contactIndex, oldGroup, true, channelName);
        }
    }

    /** True while the contact list is the screen shown. */
    public final boolean isActive()
    {
        return ScreenManager.isCurrentScreen(itemList);
    }

    public final synchronized void markDirty()
    {
        refreshPending = true;
    }

    public final void rebuildList()
    {
        // Builds group 0 from every open channel, ordered by each channel's stored timestamp.
        String[] items = ChannelManager.getChannelNames();
        long[] stamps = new long[items.length];
        for (int i = 0; i < items.length; i++)
        {
            stamps[i] = ChannelManager.chatStore.getTimestamp(items[i]);
        }
        // Sort by timestamp, newest first
        for (int j = items.length; --j >= 0;)
        {
            boolean flipped = true;
            for (int i = 0; i < j; i++)
            {
                if (stamps[i] < stamps[i + 1])
                {
                    // switch them.
                    long tempStamp = stamps[i];
                    stamps[i] = stamps[i + 1];
                    stamps[i + 1] = tempStamp;

                    String tempName = items[i];
                    items[i] = items[i + 1];
                    items[i + 1] = tempName;

                    flipped = false;
                }
            }
            if (flipped)
            {
                break;
            }
        }
        // clear old list
        itemList.clearGroup(0, (items.length == 0));
        // add new items
        int maxItemsAllowed = items.length < maxItems ? items.length : maxItems;
        for (int i = 0; i < maxItemsAllowed; i++)
        {
            String query = items[i];
            // The fifth argument is true only for the last added item, so the group is finalised
            // once instead of on every add.
            itemList.updateGroupItem(0, query, ChannelManager.getDisplayName(query), Config.getIcon(ChannelManager.getChannelType(query)),
                    (i == maxItemsAllowed - 1), null);
        }
        // With no channels no updateGroupItem call ran, so the empty group is refreshed
        // explicitly.
        if (items.length == 0)
        {
            itemList.refreshGroup(0);
        }
        refreshIcon();
    }

    /**
     * Returns null before the list exists. Otherwise it returns the list's groupOffsets array
     * directly, so changes made by the caller reach the list.
     */
    public final int[] getSelection()
    {
        if (itemList == null)
        {
            return null;
        }
        return itemList.groupOffsets;
    }

    public final boolean hasMarkedItems()
    {
        if (itemList != null && itemList.hasMarkedItems())
        {
            return true;
        }
        return false;
    }

    /**
     * Builds square copies of four ContactBook icons for the header. iconFor chooses among them by
     * the status number.
     */
    private void loadIcons()
    {
        unreadIcon = TextUtils.toSquare(ContactBook.discreetIcon);
        onlineIcon = TextUtils.toSquare(ContactBook.awayIcon);
        // converted, but the result is not kept
        TextUtils.toSquare(ContactBook.plainIcon);
        offlineIcon = TextUtils.toSquare(ContactBook.availableIcon);
        awayIcon = TextUtils.toSquare(ContactBook.extraIcon);
    }

    /**
     * Returns the first contact group from 1 upward that contains the name, or -1. Group 0 is
     * deliberately outside the scan, so chats are not found here.
     */
    private int findSection(String channelName)
    {
        int section = -1;
        for (int i = 1; i <= (Config.isMode3() ? 3 : 2); i++)
        {
            if (itemList.containsItem(i, channelName))
            {
                section = i;
                break;
            }
        }
        return section;
    }

    /**
     * Called when the screen is about to show. Any pending action marker is reset, and group 0 is
     * rebuilt only if marked dirty.
     */
    public final void buildScreenContent()
    {
        pendingAction = 0;
        if (refreshPending)
        {
            // The lock keeps a concurrent markDirty from being lost between the rebuild and the
            // flag reset.
            synchronized (this)
            {
                rebuildList();
                refreshPending = false;
            }
        }
        screen = itemList;
        host.session.markServerContact();
    }

    // CHANNEL LIST ///////////////////////////////////////////////////////////////////

    private void initItems()
    {
        refreshIcon();
        int[] items = new int[Config.getInt((short) 133)];
        int size = ContactBook.sortIndices(items);
        for (int i = 0; size > i; i++)
        {
            // oldGroup -1 and refresh false make addEntry always append rather than replace.
            addItem(items[i], -1, false, null);
        }
    }

    /**
     * Reads the entry at a contact-book index and hands its active, blocked, address and alias
     * values to addEntry. Returns the group chosen.
     */
    private int addItem(int index, int oldGroup, boolean refresh, String oldAlias)
    {
        String address = ContactBook.getNameAt(index);
        return addEntry(
                ContactBook.isActiveAt(index),
                ContactBook.isBlocked(address),
                address,
                ContactBook.getAliasAt(index),
                oldGroup, refresh, oldAlias);
    }

    /**
     * Chooses the target group and icon, then either replaces the entry in place or moves it. An
     * unblocked entry gets its own icon and goes to group 1 when active, group 2 when not. A
     * blocked entry goes to group 3 in mode 3. In mode 4 it is not added at all. Elsewhere it
     * keeps the query icon in group 2.
     */
    private int addEntry(boolean active, boolean blocked, String address, String alias, int oldGroup, boolean refresh, String oldAlias)
    {
        Image icon = active ? ContactBook.queryActiveIcon : ContactBook.queryIcon;

        int group = 2;
        if (!blocked || Config.isMode3())
        {
            group = active ? 1 : 2;
            icon = ContactBook.getIconFor(address);
        }
        // add to new group
        if (blocked && Config.isMode3())
        {
            group = 3;
        }
        else if (blocked && Config.isMode4())
        {
            return 2;
        }
        // An in-place replace happens only on a refresh where the group is unchanged. Any other
        // case removes the old entry by oldAlias, if there was a group, and appends to the new
        // group.
        if (refresh && oldGroup == group)
        {
            itemList.replaceItem(group, address, alias, icon, null);
        }
        else
        {
            // Remove from old group
            if (oldGroup != -1)
            {
                itemList.removeGroupItem(oldGroup, oldAlias, false);
            }
            itemList.updateGroupItem(group, address, alias, icon, true, null);
        }
        return group;
    }

    /**
     * Maps the stored status 0 to 3 onto the square header icons. Any other value gives null, so
     * the header then shows no image.
     */
    private Image iconFor(int status)
    {
        Image icon = null;
        if (status == 0)
        {
            icon = offlineIcon;
        }
        else if (status == 1)
        {
            icon = unreadIcon;
        }
        else if (status == 2)
        {
            icon = awayIcon;
        }
        else if (status == 3)
        {
            icon = onlineIcon;
        }
        return icon;
    }

    /**
     * Updates the list header with the icon for the user's own status held in config int 7.
     * showAlert calls this after a status change.
     */
    public final void refreshIcon()
    {
        Image icon = iconFor(Config.getInt((short) 7));
        itemList.setHeaderImage(icon);
    }

    public final void onCommand(Command c, BaseScreen s)
    {
        // Any command counts as activity, so the host timers restart first.
        host.resetTimers();
        OzCommunicator.exiting = false;
        try
        {
            // Global command Handlers
            if (s instanceof TimedAlert)
            {
                if (c == OzCommunicator.dismissCommand)
                {
                    // dismiss it.
                    refresh();
                    return;
                }

                if (c == CommandMenu.doneCommand || c == List.SELECT_COMMAND)
                {
                    refresh();
                    return;
                }
                else if (c == CommandMenu.helpCommand || c == CommandMenu.exitCommand)
                {
                    host.requestExit();
                    return;
                }
            }
            // Outside alerts, both help and exit open a confirmation whose exit command comes back
            // here and is then handled like the alert case above.
            if (c == CommandMenu.helpCommand || c == CommandMenu.exitCommand)
            {
                // ask before quitting
                ScreenManager.setScreen(PromptScreen.createConfirm(
                        LangStrings.getString(2), LangStrings.getString(1091),
                        null, CommandMenu.exitCommand, CommandMenu.backCommand, this));
                return;
            }

            // While group 0 is dirty, showAlert with type 668 starts the fetch at once. Otherwise
            // a message screen tagged 668 is shown first.
            if (c == CommandMenu.nextCommand)
            {
                if (itemList.isGroupDirty(0))
                {
                    showAlert(null, 0, 668, true);
                    return;
                }
                else
                {
                    PromptScreen innerChoice = new PromptScreen(host, this);
                    innerChoice.showMessageScreen(null, LangStrings.getString(1021),
                            false, LangStrings.getString(39), 668, false);
                    innerChoice.refresh();
                    return;
                }
            }

            // Stays null when a branch only refreshes. The single exit at the end then either
            // shows the new navigator or refreshes this screen.
            Navigator goto_ = null; // consider the possiblity that nothing matches the code.
            // Command matching
            if (c == pickCommand)
            {
                goto_ = createPickerDialog();
            }
            else if (c == optionsCommand)
            {
                goto_ = createOptionsDialog();
            }
            else if (c == CommandMenu.cancelCommand)
            {
                refresh();
            }
            else if (c == confirmCommand)
            {
                confirmedDelete = true;
                refresh();
            }
            else if (c == newChatCommand)
            {
                goto_ = new RecordList(host, this);
            }
            else if (c == editCommand)
            {
                String address = "";
                // The edit dialog is pre-filled only from a chat in group 0 that is not already a
                // contact. Any other cursor position opens it empty.
                if (itemList.findGroupAtCursor() == 0 && !itemList.isCursorOnMarker())
                {
                    address = itemList.getCurrentItem();
                    if (ContactBook.findIndex(address) != -1)
                    {
                        address = ""; // don't default to an existing contact.
                    }
                }
                goto_ = new NickActionDialog(host, this, (short) 4, address, "");
            }
            else if (c == minimiseCommand)
            { // minimize
                PromptScreen innerChoice = new PromptScreen(host, this);
                innerChoice.showInput(0, LangStrings.getString(1032), "");
                innerChoice.refresh();
                return;
            }
            else if (c == clearCommand)
            {
                // Marks the clear in progress and sends a presence request tagged 672 with this
                // screen as listener. Its reply is handled in showScreen. The alert's confirm
                // command sets confirmedDelete, which suppresses the success notice.
                pendingAction = 1;
                NetRequest clearCmd = NetRequest.createGetPresenceRequest("", host.session.getScreenName());
                host.session.sendRequest(clearCmd, this, 672, true);
                confirmedDelete = false;
                ScreenManager.setScreen(PromptScreen.createAlert(null, LangStrings.getString(1025), confirmCommand, this));
                return;
            }
            else if (c == settingsCommand)
            {
                ScreenManager.setScreen(new AboutScreen(this));
                return;
            }
            else
            {
                // From this point on, commands on the list itself
                if (s instanceof ScrollList)
                {
                    int group = itemList.findGroupAtCursor();
                    if (c == List.SELECT_COMMAND && itemList.isCursorOnGroupHeader())
                    {
                        if (itemList.isGroupExpanded(group))
                        {
                            itemList.expandGroup(group);
                        }
                        else
                        {
                            itemList.collapseGroup(group);
                        }
                    }
                    else
                    {
                        // Selecting while the list reports offEdge opens the status picker, the
                        // same as pickCommand.
                        if (c == List.SELECT_COMMAND && itemList.offEdge)
                        {
                            goto_ = createPickerDialog();
                        }
                        else
                        {
                            // These two list commands act on the group under the cursor:
                            // remove-from-list calls expandGroup and add-to-list calls
                            // collapseGroup, followed by a refresh.
                            if (c == removeFromListCommand)
                            {
                                itemList.expandGroup(group);
                                refresh();
                                return;
                            }
                            else if (c == addToListCommand)
                            {
                                itemList.collapseGroup(group);
                                refresh();
                                return;
                            }
                            String contactName = itemList.getCurrentItem();
                            // Item commands need a real entry: a known group, a non-empty name and
                            // not a group marker.
                            if (group != -1 && contactName.length() > 0 && !itemList.isGroupMarker(contactName))
                            {
                                // handleItemCommand returns true when it already moved to another
                                // screen. On false this screen refreshes, except for details,
                                // which may have shown an alert or chooser over the current
                                // screen.
                                if (!handleItemCommand(c, contactName) && c != detailsCommand)
                                {
                                    refresh();
                                }
                                return;
                            }
                        }
                    }
                }
                else if (c == acceptCommand || c == rejectCommand)
                {
                    int group = itemList.findGroupAtCursor();
                    String contactName = itemList.getCurrentItem();
                    if (group != -1 && contactName.length() > 0 && !itemList.isGroupMarker(contactName))
                    {
                        // accept request to talk.
                        String address = ChannelManager.stripPrefix(contactName);
                        NetRequest command = NetRequest.createPresenceAuthRequest(address,
                                c == acceptCommand);
                        host.session.sendRequest(command, null, pendingAction, false);
                        ChannelManager.closeChannel(contactName); // existing messages
                        markDirty();
                        // after accepting, offer to add the sender as a contact.
                        if (((Config.isMode3() || Config.isMode4()) && c == acceptCommand))
                        {
                            if (!ContactBook.contains(address))
                            {
                                goto_ = new NickActionDialog(host, this, (short) 4, address, address);
                            }
                        }
                    }
                }
            }
            if (goto_ != null)
            {
                goto_.refresh();
            }
            else
            {
                refresh();
            }
        } // end of onCommand.
        catch (Exception e)
        {
        }
    }

    /**
     * Builds the status picker for the user's own status. The choice returns to showAlert with
     * type 666, and its index is the position in Config.getPresenceOrder.
     */
    private Navigator createPickerDialog()
    {
        PromptScreen innerChoice = new PromptScreen(host, this);
        int status = Config.getInt((short) 7);
        String[] descs = ContactBook.getStatusOptions();
        Image[] icons = null;
        int statusResponse = Config.getInt((short) 116);
        // Config int 116 picks the icon set. Value 10 shows four icons, 2 shows two, 1 shows two,
        // and any other value shows three.
        if (statusResponse == 10)
        {
            icons = new Image[]{
                    ContactBook.availableIcon,
                    ContactBook.discreetIcon,
                    ContactBook.awayIcon,
                    ContactBook.extraIcon
            };
        }
        else if (statusResponse == 2)
        {
            // With two choices, a stored status of 2 or above is shown as status 0.
            if (status >= 2)
            {
                status = 0;
            }
            icons = new Image[]{
                    ContactBook.availableIcon,
                    ContactBook.discreetIcon
            };
        }
        else if (statusResponse == 1)
        {
            // Away (3) is shown as the second status (2) of this set.
            if (status >= 3)
            {
                // Example: a stored status of 3 becomes 2 here. A stored status of 2 is left as it
                // is.
                status--;
            }
            icons = new Image[]{
                    ContactBook.availableIcon,
                    ContactBook.extraIcon
            };
        }
        else
        {
            icons = new Image[]{
                    ContactBook.availableIcon,
                    ContactBook.discreetIcon,
                    ContactBook.extraIcon
            };
        }
        int[] opts = Config.getPresenceOrder();
        int selectedIndex = 0;
        // Looks for the adjusted status in the presence order. If it is not found, the first entry
        // stays preselected.
        for (int i = 0; i < opts.length; i++)
        {
            if (opts[i] == status)
            {
                selectedIndex = i;
                break;
            }
        }
        innerChoice.showChoiceWithImages(LangStrings.getString(1039),
                descs, icons, selectedIndex, true, 666, true, (short) -1);
        return innerChoice;
    }

    private Navigator createOptionsDialog()
    {
        // Text input pre-filled with the user's own address. The entered text returns to showAlert
        // with type 672, which sends it as a presence field and stores it in config string 8.
        PromptScreen prompt = new PromptScreen(host, this);
        prompt.showTextInputWithTitle(LangStrings.getString(1095),
                LangStrings.getString(1024),
                Config.getOwnAddress(), LangStrings.getString(39),
                4, 130, false, null,
                672, false, true);
        return prompt;
    }

    /**
     * Runs a command on the list entry at address. Returns true when it opened a screen or handled
     * the refresh itself, false when the caller should refresh.
     */
    private boolean handleItemCommand(Command c, String address)
    {
        Navigator goto_ = null;
        String name = ContactBook.getAliasOrName(address);
        if (c == callCommand
                || c == openCommand
                || c == List.SELECT_COMMAND)
        {
            // Query-prefixed entries are pending requests to talk, so opening one asks to accept
            // or reject instead. The two commands are created on first use only.
            if (ChannelManager.isQueryPrefixed(address))
            {
                // accept or reject.
                if (acceptCommand == null)
                {
                    acceptCommand = commands.createOkCommand(50);
                    rejectCommand = commands.createCommand(49);
                }
                String body = LangStrings.getFormattedString(1038,
                        new String[]{ChannelManager.stripPrefix(address), ChannelManager.stripPrefix(address)});
                ScreenManager.setScreen(PromptScreen.createConfirm(LangStrings.getString(23),
                        body, null, acceptCommand, rejectCommand, this));
                return true;
            }
            int group = itemList.findGroupAtCursor();
            // In mode 3, only groups 0 and 1 open anything, and never the user's own address held
            // in config string 101.
            if (Config.isMode3())
            {
                if (group == 0 || group == 1)
                {
                    if (address.compareTo(Config.getString((short) 101)) != 0)
                    {
                        // Status 2, a blocked address or a known but inactive contact get the
                        // stored history viewer. It opens only from group 0, or when a chat is
                        // stored for the address. Otherwise nothing opens and the caller
                        // refreshes.
                        if (Config.getInt((short) 7) == 2
                                || ContactBook.isBlocked(address)
                                || (!ContactBook.isActive(address) && ContactBook.contains(address)))
                        {
                            if (group == 0 || ChannelManager.chatStore.contains(address))
                            {
                                // open the stored chat history
                                goto_ = new RecordEditor(host, this, address, name, true, true);
                            }
                        }
                        else
                        {
                            goto_ = new MessageComposer(host, this, address, name, false, true);
                        }
                    }
                    else
                    {
                        // don't open our own address
                    }
                }
            }
            else if (Config.isMode3() && (group == 3 || itemList.getCurrentItem().compareTo(Config.getString((short) 101)) == 0))
            {
                // ignore - can't open our own address
            }
            else
            {
                goto_ = PromptScreen.createPanel(host, this, address, name);
            }
        }
        else if (c == detailsCommand)
        {
            // The details view is refused when free record space is not larger than the stored
            // size of this chat, and when the chat has no messages.
            if (RecordList.recordStore.getFreeSpace() <= ChannelManager.chatStore.getValueSize(address))
            {
                OzCommunicator.showAlertImageOn(null, LangStrings.getString(1087),
                        null, AlertType.ERROR, -2, getCurrentScreen());
            }
            else if (ChannelManager.getMessages(address).length < 1)
            {
                OzCommunicator.showAlertImageOn(null, LangStrings.getString(11),
                        null, AlertType.ERROR, -2, getCurrentScreen());
            }
            else
            {
                // The chooser opens over the current screen, so this branch returns false and
                // onCommand skips its refresh for details.
                MessageComposer session = new MessageComposer(host, this, address, name, true, true);
                session.openChooser(getCurrentScreen(), 200);
            }
        }
        else if (c == renameCommand)
        {
            // ask for confirmation; the chat is closed once it is given
            PromptScreen innerChoice = new PromptScreen(host, this);
            innerChoice.showMessageScreen(null, LangStrings.getString(1083),
                    false, LangStrings.getString(39),
                    667, false);
            // Saved so that type 667, when confirmed in showAlert, closes this chat through
            // deleteContact.
            pendingName = address;
            innerChoice.refresh();
            return true;
        }
        else if (c == infoCommand)
        {
            ScreenManager.setScreen(createInfoScreen(address));
            return true;
        }
        else if (c == blockCommand)
        {
            goto_ = new NickActionDialog(host, this, (short) 1, address, name);
        }
        else if (c == unblockCommand)
        {
            goto_ = new NickActionDialog(host, this, (short) 2, address, name);
        }
        else if (c == moveCommand)
        {
            // Both branches open the same dialog class. Type 6 is used for unblocked entries in
            // mode 3, and type 3 for every other case.
            if ((Config.isMode3() && !ContactBook.isBlocked(address)))
            {
                goto_ = new NickActionDialog(host, this, (short) 6,
                        address, name);
            }
            else
            {
                goto_ = new NickActionDialog(host, this, (short) 3,
                        address, name);
            }
        }
        else if (c == deleteCommand)
        {
            goto_ = new NickActionDialog(host, this, (short) 5, address, name);
        }
        else if (c == acceptCommand || c == rejectCommand)
        {
            String theirAddress = ChannelManager.stripPrefix(address);
            NetRequest stmt = NetRequest.createPresenceAuthRequest(theirAddress,
                    c == acceptCommand);
            host.session.sendRequest(stmt, null, pendingAction, false);
            ChannelManager.closeChannel(address); // existing messages
            markDirty();

            // after accepting an unknown sender, offer to add them as a contact.
            if (((Config.isMode3() || Config.isMode4()) && c == acceptCommand)
                    && !ContactBook.contains(theirAddress))
            {
                goto_ = new NickActionDialog(host, this, (short) 4, theirAddress, theirAddress);
            }
            else
            {
                refresh();
                return true;
            }
        }
        if (goto_ != null)
        {
            goto_.refresh();
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Builds the info panel for one entry. It always shows the address. In every mode except mode
     * 1 it adds the alias first. Status, icon and group label are added only for contact-book
     * entries.
     */
    private BaseScreen createInfoScreen(String channelName)
    {
        int index = ContactBook.findIndex(channelName);
        // Display alias, address, status, icon and group
        TextPanel dialog = PromptScreen.createInfo(
                LangStrings.getString(1029), null,
                null, CommandMenu.doneCommand,
                this, true);

        dialog.setStyle(false, true);
        // Text is wrapped to screen width minus 24. For example, a 176-pixel screen wraps at 152.
        int WIDTH = MessengerMIDlet.screenWidth - 16 - 4;
        if (!Config.isMode1())
        {
            dialog.addLine(LangStrings.getString(1024));
            String networkAlias = ContactBook.getAliasOrName(channelName);
            String[] displayName = TextUtils.wrapText(networkAlias, TextUtils.getLabelFont(), WIDTH - 4);
            for (int i1 = 0; i1 < displayName.length; i1++)
            {
                // Every wrapped line gets the same two escape prefixes before it is added, as the
                // address lines below do.
                displayName[i1] = "\u001bc" + displayName[i1];
                dialog.addLine("\u001bs" + displayName[i1]);
            }
        }
        dialog.addLine(Config.isMode3() ? LangStrings.getString(66) : LangStrings.getString(1023));
        String[] parms = TextUtils.wrapText(channelName, TextUtils.getLabelFont(), WIDTH - 4);
        for (int i = 0; i < parms.length; i++)
        {
            parms[i] = "\u001bc" + parms[i];
            dialog.addLine("\u001bs" + parms[i]);
        }
        if (index != -1)
        { // member of the contact book. (blocked or not).
            // The status text and group label both depend on whether the entry is active, so a
            // blocked entry still in the book shows its current state.
            String activeness = ContactBook.getStatusText(ContactBook.isActive(channelName), ContactBook.getStatus(channelName));
            Image icon = ContactBook.getIconFor(channelName);
            dialog.addLine(LangStrings.getString(26));
            dialog.addImage(icon);
            dialog.addLine("\u001b");
            dialog.addLine("\u001bc" + activeness);
            dialog.addLine(LangStrings.getString(13));
            String groupName = ContactBook.getLabelAt(index);
            groupName = "\u001bs" + ContactBook.getGroupLabel(groupName, ContactBook.isActive(channelName));
            dialog.addLine("\u001bc" + groupName);
        }
        return dialog;
    }

    public final void deleteContact(String channelName)
    {
        // Closes the channel, shows a short notice, then blocks the calling thread for about two
        // seconds before refreshing.
        ChannelManager.closeChannel(channelName);
        // show a short notice
        String status = LangStrings.getString(0);
        TimedAlert alert = PromptScreen.createInfo(status, status, null,
                CommandMenu.doneCommand, this, false);
        ScreenManager.setScreen(alert);
        try
        {
            Thread.sleep(2005L);
        }
        catch (Exception e)
        {
        }
        // group 0 drops the closed chat only when rebuilt
        markDirty();
        OzCommunicator.instance.contactListScreen.refresh();
    }

    /**
     * Central callback for the dialogs, keyed by type. For 0, name is an address to open. For 666,
     * group is the chosen index in the presence order. For 667, it confirms closing pendingName.
     * For 668, it starts a message fetch. For 672, name is the text entered. For 699, name
     * confirms adding the current item. Any other type, or no ok where noted, only refreshes.
     */
    public final void showAlert(String name, int group, int type, boolean ok)
    {
        if (type == 0)
        {
            if (ok)
            {
                String address = Config.normalizeAddress(name);
                // In mode 3, the label for the network chosen by group is appended to the address
                // before it is checked or opened.
                if (Config.isMode3())
                {
                    address += Config.getNetworkLabel(group);
                }
                int theGroup = itemList.findGroupAtCursor();
                // In mode 3, adding from group 2 an address that is already a contact fails with a
                // notice.
                if (Config.isMode3() && theGroup == 2 && ContactBook.contains(address))
                {
                    TimedAlert info = PromptScreen.createInfo("Failed!",
                            TextUtils.wrapToString(LangStrings.getString(1067),
                                    TextUtils.getLabelFont(), MessengerMIDlet.screenWidth),
                            null, CommandMenu.doneCommand,
                            ContactListScreen.this, true);
                    ScreenManager.setScreen(info);
                }
                else
                {
                    // The user's own address, held in config string 101, gets an info notice
                    // instead of a chat.
                    boolean ownerIsCurrentUser = (address.compareTo(Config.getString((short) 101)) == 0);
                    if (ownerIsCurrentUser)
                    {
                        TimedAlert info = PromptScreen.createInfo(LangStrings.getString(93), TextUtils.wrapToString(LangStrings.getString(94), Font.getDefaultFont(), MessengerMIDlet.screenWidth), null, CommandMenu.doneCommand,
                                ContactListScreen.this, true);
                        ScreenManager.setScreen(info);
                    }
                    else
                    {
                        // open a 1:1 chat
                        String resolved = ContactBook.resolveName(address);
                        String alias = ContactBook.getAliasOrName(address);
                        ScreenController chat = PromptScreen.createPanel(host, this, resolved, alias);
                        chat.refresh();
                    }
                }
            }
            else
            {
                refresh();
            }
        }
        else if (type == 666)
        {
            if (ok && name != null)
            {
                int presence = Config.getInt((short) 116);
                String[] DOM_STATUSES = new String[]{
                    "AVAILABLE", "DISCREET", "NOT_AVAILABLE"
                };
                String statusMessage = "";
                int[] ordering = Config.getPresenceOrder();
                // The picker index is mapped back through the same presence order. For example,
                // with order [0, 2, 1], choosing index 1 gives status 2.
                int index = ordering[group];
                // With config int 116 equal to 10, the status is sent as a message text with an
                // empty key. Otherwise the key is taken from the three-name table by status.
                if (presence == 10)
                {
                    statusMessage = Config.presenceName(index);
                    index = -1;
                }
                // Outbound request
                String statusKey = index != -1 ? DOM_STATUSES[index] : "";
                NetRequest statement;
                // In mode 4 the first field is "F" when picker index 2 was chosen and "T"
                // otherwise. In other modes it is empty.
                if (Config.isMode4())
                {
                    if (group == 2)
                    {
                        statement = NetRequest.createUpdatePresenceRequest("F", statusKey, "", statusMessage, null, false, null, false, false, false);
                    }
                    else
                    {
                        statement = NetRequest.createUpdatePresenceRequest("T", statusKey, "", statusMessage, null, false, null, false, false, false);
                    }
                }
                else
                {
                    statement = NetRequest.createUpdatePresenceRequest("", statusKey, "", statusMessage, null, false, null, false, false, false);
                }
                host.session.sendRequest(statement, null, 0, false);
                // Persistance
                Config.setInt((short) 7, ordering[group]);
                // Icon
                host.session.persist();
                refreshIcon();
            }
        }
        else if (type == 672)
        {
            if (ok && name != null)
            {
                NetRequest action = NetRequest.createUpdatePresenceRequest("", "", name, "", null, false, null, false, false, false);
                host.session.sendRequest(action, null, 0, false);
                Config.setString((short) 8, name);

                host.session.persist();
            }
            refresh();
        }
        else if (type == 699)
        {
            String address = itemList.getCurrentItem();
            if (ok && name != null)
            {
                // The current list item is passed as the address and the entered name as its
                // label.
                ChannelManager.confirmAdd(address, name, getCurrentScreen(), RecordList.recordStore);
            }
            else
            {
                refresh();
            }
        }
        else if (ok && type == 667)
        {
            deleteContact(pendingName);
        }
        else if (ok && type == 668)
        {
            // Marks a fetch in progress before asking the session for new messages.
            pendingAction = 2;
            host.session.fetchMessages(false);
        }
        else
        {
            refresh();
        }
    }

    /**
     * Handles network replies. Only flag 672 is acted on. On success, and when the clear was not
     * confirmed, a successful status in the reply is processed and confirmed. On failure an error
     * alert is shown.
     */
    public final void showScreen(boolean isSuccessCode, Document doc, int flag)
    {
        if (isSuccessCode)
        {
            if (flag == 672 && !confirmedDelete)
            {
                if (Config.isSuccessCode(doc.getStatus()))
                {
                    OzCommunicator.instance.session.processPresence(doc);
                    OzCommunicator.showAlert(LangStrings.getString(1004), AlertType.CONFIRMATION, getCurrentScreen());
                }
            }
        }
        else
        {
            if (flag == 672)
            {
                OzCommunicator.showAlert(LangStrings.getString(10), AlertType.ERROR, getCurrentScreen());
            }
        }
    }

    /**
     * Answers whether a conditional command applies right now. While offEdge is true, only
     * pickCommand is shown.
     */
    public final boolean handleCommand(Command c)
    {
        if (itemList.offEdge)
        {
            if (c == pickCommand)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        if (c == minimiseCommand)
        {
            // Minimise is hidden in mode 3 while the user's own status is 2, and shown in every
            // other case.
            if (Config.isMode3() && Config.getInt((short) 7) == 2)
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        boolean visible = false;
        int group = itemList.findGroupAtCursor();
        String channelName = itemList.getCurrentItem();
        if (channelName.length() > 0 && !itemList.isGroupMarker(channelName))
        {
            switch (group)
            {
                case 0:
                    if (c == openCommand || c == renameCommand || c == detailsCommand)
                    {
                        visible = true;
                        break;
                    }
                    // In group 0, block, unblock and info fall through to the contact rules only
                    // for chats that are not paths. Every other command ends here not visible.
                    if (c != blockCommand && c != unblockCommand && c != infoCommand
                            || ChannelManager.isPath(channelName))
                    {
                        // You cannot block temporary contacts.
                        break;
                    }
                    // otherwise checked like a contact entry
                case 1:
                case 2:
                case 3:
                    if (c == blockCommand || c == unblockCommand)
                    {
                        int mode = Config.getInt((short) 106);
                        if ((c == blockCommand && !ContactBook.isBlocked(channelName))
                                || (c == unblockCommand && ContactBook.isBlocked(channelName)))
                        {
                            // When config int 106 is 4, blocking or unblocking an address in the
                            // contact book stays hidden.
                            if (4 == mode && ContactBook.contains(channelName))
                            {
                                visible = false;
                            }
                            else
                            {
                                visible = true;
                            }
                        }
                    }
                    else if (c == callCommand || c == infoCommand || c == deleteCommand)
                    {
                        if (Config.isMode3())
                        {
                            if (c == callCommand)
                            {
                                // In mode 3, call is offered only outside groups 2 and 3, not for
                                // the user's own address, and not while own status is 2.
                                if (group != 2 && itemList.getCurrentItem().compareTo(Config.getString((short) 101)) != 0
                                        && group != 3
                                        && Config.getInt((short) 7) != 2)
                                {
                                    visible = true;
                                }
                                else
                                {
                                    visible = false;
                                }
                            }
                            else
                            {
                                visible = true;
                            }
                        }
                        else
                        {
                            visible = true;
                        }
                    }
                    else if (c == moveCommand)
                    {
                        // Move applies only to addresses already in the contact book.
                        visible = ContactBook.contains(channelName);
                    }
                    break;
            }
        }
        // Picker, options and edit are always offered once past the offEdge check.
        if (c == pickCommand)
        {
            visible = true;
        }
        if (c == optionsCommand)
        {
            visible = true;
        }
        if (c == editCommand)
        {
            visible = true;
        }
        // On a group header, remove-from-list shows for an expanded group and add-to-list for a
        // collapsed one.
        if (itemList.isCursorOnGroupHeader())
        {
            if (itemList.isGroupExpanded(group) && c == removeFromListCommand)
            {
                visible = true;
            }
            if (!itemList.isGroupExpanded(group) && c == addToListCommand)
            {
                visible = true;
            }
        }
        return visible;
    }

    /**
     * The command menu is refreshed after the screen, so the menu reflects the state the screen
     * refresh left behind.
     */
    public final void refresh()
    {
        super.refresh();
        commands.refresh();
    }
}
