/*
 * Runs one chat thread on a Form: a ChatItem holding the history and, unless the composer is
 * read-only, a TextField for writing. The constructor builds the form, loads the stored lines for
 * path and registers commands with a CommandMenu, which asks handleCommand whether to show each
 * one on every refresh. Pressing selectCommand sends the typed text as a network request, stores
 * it in chatStore and echoes it into the history. Most other commands open a PromptScreen whose
 * answer comes back to showAlert keyed by request code: 110 saves the log, 111 inserts a quick
 * text, 112 inserts an emoticon, 120 opens a nick action and 667 deletes the contact.
 * itemStateChanged keeps the dirty flag in step with the input, so commands that need typed text
 * appear and vanish as the field fills and empties.
 */
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

// Screen for viewing and composing messages in a conversation thread.
// Shows message history with a text input at the bottom.
public final class MessageComposer extends ScreenController implements ItemStateListener {
    /**
     * Key of this thread in chatStore and target of outgoing messages; it is also looked up in
     * ContactBook for block and contact checks.
     */
    public String path;
    public String title;
    /**
     * Null when the composer is read-only. The commands that read it without a null check
     * (selectCommand, checkCommand, and the 111 and 112 dialogs opened by infoCommand and
     * addCommand) are only created in editable mode.
     */
    public TextField input;
    public Command addCommand;

    private FormWrapper formScreen;
    private ChatItem contentView;
    private Form form;
    private Item currentItem;
    /**
     * Form slot just after contentView that holds the input, or a blank StringItem while the
     * thread is blocked. It is set to form.size() right after contentView is appended, so it is 1
     * on a fresh form.
     */
    private int insertIndex;
    private Command selectCommand;
    private Command insertCommand;
    private Command checkCommand;
    private Command helpCommand;
    private Command nextCommand;
    private Command prevCommand;
    private Command sendCommand;
    private Command infoCommand;
    private CommandMenu menuBuilder;
    /**
     * Starts from the constructor argument, but handleCommand overwrites it on every visibility
     * check from the current block state, even for a composer opened read-only.
     */
    private boolean readOnly = false;
    /**
     * Stays true until history is loaded, a line is written or a message is sent. While it is
     * true, handleCommand hides sendCommand, which opens the save-log prompt.
     */
    private boolean firstEdit = true;
    /**
     * True while the input holds text. itemStateChanged maintains it and a successful send clears
     * it, and it decides whether selectCommand and checkCommand are shown.
     */
    private boolean dirty;

    public MessageComposer(OzCommunicator midlet, Navigator controller, String threadPath, String displayTitle) {
        this(midlet, controller, threadPath, displayTitle, false, true);
    }

    public MessageComposer(OzCommunicator midlet, Navigator controller, String threadPath, String displayTitle, boolean readOnlyMode, boolean loadHistory) {
        this(midlet, controller, threadPath, displayTitle, readOnlyMode, loadHistory, false);
    }

    /**
     * With readOnlyMode and historyOnly both true, no commands are registered at all. With
     * readOnlyMode alone, only save-log, prev, next and the optional insert command are added, and
     * cancel becomes the default.
     */
    public MessageComposer(OzCommunicator midlet, Navigator controller, String threadPath, String displayTitle, boolean readOnlyMode, boolean loadHistory, boolean historyOnly) {
        super(midlet, controller);
        path = threadPath;
        title = displayTitle;
        readOnly = readOnlyMode;

        form = new Form(null);
        formScreen = new FormWrapper(form);
        // Registering the listener lets edits the user types into the input reach itemStateChanged
        // and update dirty.
        form.setItemStateListener(this);

        // Must run before the append below, because it creates both contentView and input.
        initContent(loadHistory);
        form.append(contentView);
        menuBuilder = new CommandMenu(this);

        if (!readOnlyMode) {
            insertIndex = form.size();
            if (input != null) {
                form.append(input);
                // initContent left focus on the history; an editable composer moves it to the
                // input here.
                currentItem = input;
            }

            // Making this the default command means the select key sends whatever is typed.
            selectCommand = menuBuilder.setDefaultCommand(menuBuilder.createNavCommand(1086));
            menuBuilder.addCommand(CommandMenu.cancelCommand);
            addCommand = menuBuilder.addConditionalCommand(menuBuilder.createItemCommand(1045));
            infoCommand = menuBuilder.addConditionalCommand(menuBuilder.createItemCommand(1047));
            checkCommand = menuBuilder.addConditionalCommand(menuBuilder.createItemCommand(1078));
            sendCommand = menuBuilder.addCommand(menuBuilder.createItemCommand(44));
            prevCommand = menuBuilder.addConditionalCommand(menuBuilder.createItemCommand(1028));
            nextCommand = menuBuilder.addConditionalCommand(menuBuilder.createItemCommand(1053));
            helpCommand = menuBuilder.addConditionalCommand(menuBuilder.createItemCommand(1000));
            // insertCommand is created only when contactListScreen exists; its request 667 handler
            // calls closeChat on contactListScreen.
            if (host.contactListScreen != null) {
                insertCommand = menuBuilder.addConditionalCommand(menuBuilder.createItemCommand(1082));
            }
        } else if (!historyOnly) {
            sendCommand = menuBuilder.addCommand(menuBuilder.createItemCommand(44));
            prevCommand = menuBuilder.addConditionalCommand(menuBuilder.createItemCommand(1028));
            nextCommand = menuBuilder.addConditionalCommand(menuBuilder.createItemCommand(1053));
            if (host.contactListScreen != null) {
                insertCommand = menuBuilder.addConditionalCommand(menuBuilder.createItemCommand(1082));
            }
            menuBuilder.setDefaultCommand(CommandMenu.cancelCommand);
        }

        // The menu is bound to the form only after every command has been registered.
        menuBuilder.setDisplayable(form);
        ScreenManager.setScreen(formScreen);
        // When the block list is enforced and the thread is blocked, this swaps the input just
        // appended for a blank item.
        updateInsertItem();
        menuBuilder.refresh();
        if (!readOnlyMode && host.contactListScreen != null) {
            host.contactListScreen.refreshIcon();
        }
    }

    /**
     * Creates the input (up to 400 characters, constraint 0, which is TextField.ANY) only when
     * editable, then the ChatItem sized to the form minus 10 pixels. With loadHistory it clears
     * the thread's listed flag, reads the stored lines, trims them to a configured count and adds
     * each one. Any history clears firstEdit, so the save-log command can appear immediately.
     */
    private void initContent(boolean loadHistory) {
        if (!readOnly) {
            input = new TextField(null, "", 400, 0);
        }
        contentView = new ChatItem(this, title, form.getWidth(), form.getHeight() - 10, input);
        if (loadHistory) {
            ChannelManager.setListed(path, false);
            String[] messages;
            messages = ChannelManager.chatStore.getValues(path);
            TextUtils.trimLines(messages, Config.getInt((short) 21));
            if (messages != null && messages.length > 0) {
                for (int i = 0; i < messages.length; i++) {
                    contentView.addMessage(messages[i]);
                }
                firstEdit = false;
            }
        }
        currentItem = contentView;
    }

    /**
     * Marks this composer as the open chat, hands the focused item to the wrapper and re-checks
     * the block slot and menu; refresh calls it before showing the form.
     */
    public final void buildScreenContent() {
        super.screen = formScreen;
        formScreen.currentItem = currentItem;
        OzCommunicator.openChat = this;
        updateInsertItem();
        menuBuilder.refresh();
    }

    /**
     * Receives a line for this thread. The first line makes the history non-empty, so the menu is
     * refreshed once to reveal the save-log command. Only an editable composer repaints the
     * ChatItem here.
     */
    public final void writeLine(String fromPath, String text) {
        if (firstEdit) {
            firstEdit = false;
            menuBuilder.refresh();
        }
        contentView.addMessage(text);
        if (!readOnly) {
            contentView.refresh();
        }
    }

    public final void repaintHeader() {
        contentView.repaintHeader();
    }

    public final void onCommand(Command cmd, BaseScreen displayable) {
        super.host.resetTimers();
        String commonOptions = null;
        // Send path: an empty field or text that Config.isEmpty rejects returns early without
        // sending anything. Otherwise the message goes out, is stored in chatStore and is shown,
        // and then the field is cleared.
        if (cmd == selectCommand || cmd == List.SELECT_COMMAND) {
            String text = input.getString();
            if (text.length() == 0) {
                return;
            }
            commonOptions = text;
            if (Config.isEmpty(text)) {
                return;
            }
            int msgId = 0;
            String fromName = Config.getString((short) 101);
            if (text.length() > 0) {
                NetRequest req = NetRequest.createSendMessageRequest(fromName, path, text, "text/plain", null);
                super.host.session.sendRequest(req, this, 3, false);
            }
            String prefix;
            // Config flag 113 picks the prefix for the stored and shown line. For example, a
            // sender named me typing hi gives "me: hi" when the flag is off, or "< hi" when it is
            // on.
            if (Config.getBoolean((short) 113)) {
                prefix = "< ";
            } else {
                prefix = new StringBuffer().append(fromName).append(": ").toString();
            }
            String suffix = "";
            // The stored line and the displayed line are built the same way, so the history
            // matches chatStore.
            ChannelManager.chatStore.putValue(path, new StringBuffer().append(prefix).append(commonOptions).append(suffix).toString());
            if (OzCommunicator.instance.contactListScreen != null) {
                OzCommunicator.instance.contactListScreen.markDirty();
            }
            contentView.addMessageAndScroll(new StringBuffer().append(prefix).append(commonOptions).append(suffix).toString(), true);
            input.setString("");
            firstEdit = false;
            dirty = false;
            contentView.refresh();
            // Focus moves to the history and then back to the input, so the form ends with the
            // cleared input focused and currentItem set to it.
            currentItem = contentView;
            ScreenManager.setCurrentItem(currentItem);
            currentItem = input;
            ScreenManager.setCurrentItem(currentItem);
            menuBuilder.refresh();
            // After a send, when auto-presence is on and config value 7 is non-zero, an AVAILABLE
            // presence update is sent once and value 7 is reset to 0. Later sends then skip this
            // step until the value changes again.
            if (!Config.isAutoPresenceEnabled() || Config.getInt((short) 7) == 0) {
                return;
            }
            NetRequest presReq = NetRequest.createUpdatePresenceRequest("", "AVAILABLE", "", "", null, false, null, false, false, false);
            super.host.session.sendRequest(presReq, null, 3, false);
            Config.setInt((short) 7, 0);
            if (super.host.contactListScreen != null) {
                super.host.contactListScreen.refreshIcon();
            }
        } else if (cmd == checkCommand) {
            // Saves the typed text as a quick text. The confirmation alert text depends on whether
            // Config.addQuickText accepted it.
            commonOptions = input.getString();
            if (commonOptions.length() <= 0) {
                return;
            }
            if (Config.addQuickText(commonOptions)) {
                OzCommunicator.showAlert(LangStrings.getString(1079), AlertType.CONFIRMATION, getCurrentScreen());
            } else {
                OzCommunicator.showAlert(LangStrings.getString(77), AlertType.CONFIRMATION, getCurrentScreen());
            }
        } else if (cmd == sendCommand) {
            // Remembers where focus should return: the input, unless the history is focused or
            // there is no input. Saving needs at least one stored message; otherwise the prompt
            // opens with request 110.
            currentItem = !contentView.focused && input != null ? input : contentView;
            String[] lines;
            lines = ChannelManager.getMessages(path);
            if (lines.length < 1) {
                OzCommunicator.showAlertImageOn(null, LangStrings.getString(11), null, AlertType.ERROR, -2, getCurrentScreen());
                return;
            }
            openChooser(getCurrentScreen(), 110);
        } else if (cmd == CommandMenu.cancelCommand) {
            // Closing clears the open-chat marker so this composer is no longer registered there,
            // then returns to the host listener's screen.
            OzCommunicator.openChat = null;
            super.hostListener.refresh();
        } else if (cmd == prevCommand || cmd == nextCommand) {
            // prev maps to action type 1 and next to type 2 for NickActionDialog.
            short actionType;
            if (cmd == prevCommand) {
                actionType = 1;
            } else {
                actionType = 2;
            }
            // When config value 106 is 2, the dialog opens only if path parses as an integer. A
            // non-numeric path throws, the exception is swallowed and nothing is shown.
            if (Config.getInt((short) 106) == 2) {
                try {
                    Integer.parseInt(path);
                    new NickActionDialog(super.host, this, actionType, path, title).refresh();
                } catch (Exception ex) {
                    // not a number
                }
            } else {
                new NickActionDialog(super.host, this, actionType, path, title).refresh();
            }
        } else if (cmd == helpCommand) {
            PromptScreen infoScreen;
            // With the block list enabled and an empty path, a message prompt is shown first and
            // its answer arrives as request 120. Otherwise request 120 is answered at once as
            // confirmed, which goes straight to the type 4 nick action.
            if (Config.isBlockListEnabled() && (path.equals("") || path == null)) {
                infoScreen = new PromptScreen(super.host, this);
                String text = LangStrings.getFormattedString(87, new String[]{path});
                infoScreen.showMessageScreen(null, text, false, null, 120, false);
                infoScreen.refresh();
            } else {
                showAlert(null, -1, 120, true);
            }
        } else if (cmd == addCommand) {
            // The answer comes back as request 112, which inserts an emoticon at the caret.
            PromptScreen infoScreen = new PromptScreen(super.host, this);
            infoScreen.showFormScreen(LangStrings.getString(1046), false, 112, true, (short) -1);
            infoScreen.refresh();
        } else if (cmd == infoCommand) {
            // The chosen quick text comes back as request 111 and is inserted at the caret
            // followed by a space.
            String[] quickTexts = Config.getQuickTexts();
            PromptScreen quickScreen = new PromptScreen(super.host, this);
            quickScreen.showChoiceWithImages(LangStrings.getString(1048), quickTexts, null, 0, false, 111, true, (short) -1);
            quickScreen.refresh();
        } else if (cmd == insertCommand) {
            // A confirmation prompt whose request 667 answer deletes the contact and closes the
            // chat.
            PromptScreen helpScreen = new PromptScreen(super.host, this);
            helpScreen.showMessageScreen(null, LangStrings.getString(1083), false, LangStrings.getString(39), 667, false);
            helpScreen.refresh();
        } else {
            super.hostListener.refresh();
        }
    }

    /**
     * Focuses the remembered item, then presets currentItem to the input, or to the history when
     * there is no input, for the next call. If focusing throws, the input is refocused only if it
     * still sits at insertIndex, because updateInsertItem may have replaced it with a blank item.
     */
    public final void refresh() {
        buildScreenContent();
        ScreenManager.setScreen(formScreen);
        try {
            ScreenManager.setCurrentItem(currentItem);
            currentItem = input != null ? input : contentView;
        } catch (Exception ex) {
            if (input != null) {
                if (insertIndex < form.size() && form.get(insertIndex) == input) {
                    currentItem = input;
                    ScreenManager.setCurrentItem(currentItem);
                }
            } else {
                currentItem = contentView;
                ScreenManager.setCurrentItem(currentItem);
            }
        }
        // Touches this chat in chatStore and updates the unread display on contactListScreen.
        if (OzCommunicator.instance.contactListScreen != null) {
            ChannelManager.chatStore.touch(path);
            OzCommunicator.instance.contactListScreen.markDirty();
        }
    }

    /**
     * Runs only when the block list is enforced and an input exists. It keeps the insertIndex slot
     * holding the input when the thread is not blocked, and a blank StringItem with focus on the
     * history when it is. The slot is inserted if missing and replaced only when it holds a
     * different object, so a blocked thread gets a fresh blank item on every call.
     */
    private void updateInsertItem() {
        if (!Config.isBlockListEnabled() || input == null) {
            return;
        }
        Item currentInsert = null;
        if (form.size() > insertIndex) {
            currentInsert = form.get(insertIndex);
        }
        Item want;
        if (ContactBook.isBlocked(path)) {
            want = new StringItem("", "");
            currentItem = contentView;
        } else {
            want = input;
        }
        if (currentInsert == null) {
            form.insert(insertIndex, want);
        } else if (want != currentInsert) {
            form.set(insertIndex, want);
        }
    }

    /**
     * Answers the menu's visibility question: true shows the command. Under an enforced block,
     * save-log, next and insert are shown, while send, check, quick text and emoticon are hidden.
     * Other commands then fall to the readOnly test, so prev and help are hidden too.
     */
    public final boolean handleCommand(Command cmd) {
        boolean enforceBlock = Config.isBlockListEnabled();
        boolean blocked = ContactBook.isBlocked(path);
        if (enforceBlock && blocked) {
            readOnly = true;
            if (cmd == sendCommand || cmd == nextCommand || cmd == insertCommand) {
                return true;
            }
            if (cmd == selectCommand || cmd == checkCommand || cmd == infoCommand || cmd == addCommand) {
                return false;
            }
        } else {
            readOnly = false;
        }
        // Send and check appear only while the input holds text, unless the block list is enabled
        // and config value 7 is 2.
        if (cmd == selectCommand || cmd == checkCommand) {
            if (input != null && dirty) {
                if (!Config.isBlockListEnabled() || Config.getInt((short) 7) != 2) {
                    return true;
                }
            }
            return false;
        } else if (cmd == sendCommand) {
            if (firstEdit) {
                return false;
            }
            return true;
        } else if (readOnly) {
            return false;
        } else {
            boolean restricted = Config.isRestrictedMode();
            // prev needs an unblocked path and next a blocked one. Both also need restricted mode
            // off or the path absent from ContactBook. next can only pass here when the block list
            // is not enforced.
            if (cmd == prevCommand && !blocked && (!restricted || !ContactBook.contains(path))) {
                return true;
            }
            if (cmd == nextCommand && blocked && (!restricted || !ContactBook.contains(path))) {
                return true;
            }
            // help is offered only for paths missing from ContactBook, and is hidden in restricted
            // mode when the path is blocked.
            if (cmd == helpCommand && !ContactBook.contains(path)) {
                if (Config.isRestrictedMode() && blocked) {
                    return false;
                }
                return true;
            } else if (cmd == addCommand) {
                return true;
            } else if (cmd == infoCommand) {
                return true;
            } else if (cmd == insertCommand) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Handles the reply to a request. formatTextAt returns null when there is nothing to report;
     * otherwise the result is shown after a "> " prefix and a localized lead-in. With
     * auto-presence on, status "533" is also stored in chatStore, and the text goes into the
     * thread if the form is showing or into an alert if not.
     */
    public final void showScreen(boolean success, Document doc, int context) {
        String statusCode = null;
        if (doc != null) {
            statusCode = doc.getStatus();
        }
        String result = ChannelManager.formatTextAt(success, statusCode, doc, (short) 3);
        if (result != null) {
            String errorMsg;
            errorMsg = new StringBuffer().append("> ").append(LangStrings.getString(108)).toString();
            String fullMsg = new StringBuffer().append(errorMsg).append(result).toString();
            if (Config.isAutoPresenceEnabled() && "533".equals(statusCode)) {
                ChannelManager.chatStore.putValue(path, fullMsg);
            }
            if (ScreenManager.isCurrentScreen(formScreen)) {
                writeLine(path, fullMsg);
            } else {
                OzCommunicator.showAlert(result, AlertType.ERROR, super.hostListener.getCurrentScreen());
            }
        }
    }

    /**
     * Callback for every PromptScreen opened here. requestCode selects the dialog, dialogContext
     * carries the chosen index and text carries the entered string.
     */
    public final void showAlert(String text, int dialogContext, int requestCode, boolean confirmed) {
        int cursorPos = 0;
        if (input != null) {
            cursorPos = input.getCaretPosition();
        }
        // Context 0 inserts the first emoticon code, and context n inserts
        // emoticonCodes[emoticonIndices[n-1]], so context 3 reads emoticonIndices[2]. A context
        // past the end of emoticonIndices inserts nothing, and an index past emoticonCodes is
        // caught.
        if (requestCode == 112 && confirmed) {
            try {
                if (dialogContext == 0) {
                    String emoji = TextUtils.emoticonCodes[0];
                    input.insert(emoji, cursorPos);
                } else if (dialogContext - 1 < TextUtils.emoticonIndices.length) {
                    String emoji = TextUtils.emoticonCodes[TextUtils.emoticonIndices[dialogContext - 1]];
                    input.insert(emoji, cursorPos);
                }
            } catch (ArrayIndexOutOfBoundsException ex) {
                // ignore
            }
            // Called by hand because MIDP does not notify the ItemStateListener of changes the
            // application makes itself, so dirty and the menu would otherwise lag behind.
            itemStateChanged(input);
            ScreenManager.setCurrentItem(contentView);
            ScreenManager.setCurrentItem(input);
        } else if (requestCode == 111 && confirmed) {
            input.insert(new StringBuffer().append(text).append(" ").toString(), cursorPos);
            itemStateChanged(input);
            ScreenManager.setCurrentItem(contentView);
            ScreenManager.setCurrentItem(input);
        } else if (requestCode == 113 && confirmed) {
            // Deletes the quick text at index dialogContext. The alert text reflects whether
            // Config.removeQuickText succeeded.
            if (Config.removeQuickText(dialogContext)) {
                OzCommunicator.showAlert(LangStrings.getString(1079), AlertType.CONFIRMATION, getCurrentScreen());
            } else {
                OzCommunicator.showAlert(LangStrings.getString(78), AlertType.CONFIRMATION, getCurrentScreen());
            }
        } else if (requestCode == 110) {
            // Save-log answer: a confirmed name is passed with the thread to
            // ChannelManager.confirmAdd along with the shared record store; a cancel just reshows
            // the chat.
            if (confirmed && text != null) {
                ChannelManager.confirmAdd(path, text, getCurrentScreen(), RecordList.recordStore);
            } else {
                refresh();
            }
        } else if (requestCode == 667) {
            // Confirmed deletion removes the contact, unregisters the open chat and returns to the
            // host listener.
            if (confirmed) {
                super.host.contactListScreen.deleteContact(path);
                OzCommunicator.openChat = null;
                super.hostListener.refresh();
            } else {
                refresh();
            }
        } else if (requestCode == 200) {
            // Same as 110, except that alerts are raised over the host listener's current screen.
            if (confirmed && text != null) {
                ChannelManager.confirmAdd(path, text, super.hostListener.getCurrentScreen(), RecordList.recordStore);
            } else {
                super.hostListener.refresh();
            }
        } else if (requestCode == 120) {
            // Opens the type 4 nick action, using the same numeric-path check as prev and next
            // when config value 106 is 2.
            if (confirmed) {
                if (Config.getInt((short) 106) == 2) {
                    try {
                        Integer.parseInt(path);
                        new NickActionDialog(super.host, this, (short) 4, path, title).refresh();
                    } catch (Exception ex) {
                        // not a number
                    }
                } else {
                    new NickActionDialog(super.host, this, (short) 4, path, title).refresh();
                }
            } else {
                refresh();
            }
        }
    }

    /**
     * Compares the record store's free space with the size of this thread's stored values and
     * refuses with an error alert when the log would not fit. Otherwise it asks for a name
     * prefilled from the title, and the answer returns to showAlert under the given context.
     */
    public final void openChooser(BaseScreen screen, int context) {
        boolean hasSpace = RecordList.recordStore.getFreeSpace() > ChannelManager.chatStore.getValueSize(path);
        if (!hasSpace) {
            OzCommunicator.showAlertImageOn(null, LangStrings.getString(1087), null, AlertType.ERROR, -2, screen);
        } else {
            String savePrompt = LangStrings.getString(1077);
            String suggestedName = TextUtils.toUniqueFileName(title);
            PromptScreen dialog = new PromptScreen(super.host, this);
            dialog.showTextInputWithTitle(savePrompt, "", suggestedName, LangStrings.getString(44), 4, 30, false, null, context, false, true);
            dialog.refresh();
        }
    }

    /**
     * dirty flips only on the change between empty and non-empty, so the menu refreshes on those
     * changes and not on every keystroke.
     */
    public final void itemStateChanged(Item item) {
        if (item == input) {
            if (input.size() == 0) {
                dirty = false;
                menuBuilder.refresh();
            } else if (!dirty) {
                dirty = true;
                menuBuilder.refresh();
            }
        }
    }
}
