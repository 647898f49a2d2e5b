/*
 * Shows one contact's conversation in a ChatLog canvas and, when editable, lets the user compose
 * and send lines, save the log to RecordList.recordStore, send an emoticon or a canned text, or
 * open a nick action. Composing goes through a PromptScreen text input whose answer reaches
 * showAlert with request 0, where the text is sent, stored with ChannelManager.storeMessage and
 * appended to the pane. The emoticon dialog (113) and the options choice (112) feed their result
 * back through that same request-0 path, so choosing one sends it at once. The editing flag
 * records whether the pane is the active screen and decides how writeLine adds text. RecordList
 * opens this class read-only to view a saved log.
 */
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

public final class RecordEditor extends ScreenController {
    public String path;
    public String label;
    /**
     * Kept from the constructor and used as the title of the compose prompt.
     */
    private String originalLabel;
    private ChatLog editorPane;
    private boolean readOnly;
    public BaseScreen returnScreen; // screen to return to after saving the log
    private Command backCommand;
    public Command addCommand;
    private Command editCommand;
    private Command optionsCommand;
    private Command moveCommand;
    private CommandMenu menu;
    /**
     * Set when loading history found no lines. While it is set, refresh on an editable editor
     * jumps straight to the compose prompt instead of showing an empty pane, and any written or
     * sent line clears it.
     */
    private boolean emptyFlag = false;
    /**
     * Index in the primaryCommand choice list that opens the nick action; the third entry, index
     * 2, is only added for paths not in ContactBook.
     */
    private int mode;
    /**
     * True while the pane is the active screen. writeLine appends when it is true and adds
     * otherwise, and dialogs clear it before taking over the screen.
     */
    public boolean editing = false;

    public RecordEditor(OzCommunicator midlet, Navigator controller, String contactPath, String displayName, boolean readOnlyMode, boolean loadHistory) {
        this(midlet, controller, contactPath, displayName, readOnlyMode, loadHistory, false);
    }

    /**
     * An empty contact path hands control back to the host listener and returns before any screen
     * or menu is created. A read-only editor only gets cancel, stored as secondaryCommand, which
     * onCommand treats as close.
     */
    public RecordEditor(OzCommunicator midlet, Navigator controller, String contactPath, String displayName, boolean readOnlyMode, boolean loadHistory, boolean forceHistory) {
        super(midlet, controller);
        mode = 2;
        path = contactPath;
        label = displayName;
        originalLabel = label;
        readOnly = readOnlyMode;
        if (Config.isEmpty(contactPath)) {
            hostListener.refresh();
            return;
        }
        screen = new ChatLog(this, PromptScreen.truncateText(label, MessengerMIDlet.font, 8));
        editorPane = (ChatLog) screen;
        menu = editorPane.bindMenu(this);
        if (!readOnlyMode) {
            backCommand = menu.addConditionalCommand(menu.createItemCommand(21));
            addCommand = menu.addConditionalCommand(menu.createItemCommand(1045));
            optionsCommand = menu.addConditionalCommand(menu.createItemCommand(1047));
            editCommand = menu.addConditionalCommand(menu.createItemCommand(35));
            moveCommand = menu.addCommand(menu.createCommand(44));
        }
        secondaryCommand = menu.setDefaultCommand(CommandMenu.cancelCommand);
        menu.refresh();
        // Loads stored lines as MessageComposer does, but through ChannelManager.getMessages. Both
        // a null result and an empty array mark the log as empty.
        if (loadHistory) {
            ChannelManager.setListed(contactPath, false);
            String[] messages;
            messages = ChannelManager.getMessages(path);
            TextUtils.trimLines(messages, Config.getInt((short) 21));
            if (messages != null) {
                for (int i = 0; i < messages.length; i++) {
                    editorPane.addText(messages[i]);
                }
                if (messages.length == 0) {
                    emptyFlag = true;
                }
            } else {
                emptyFlag = true;
            }
        }
    }

    public final void buildScreenContent() {
        screen = editorPane;
        editing = true;
    }

    public final void refresh() {
        buildScreenContent();
        // backCommand has no branch of its own in onCommand, so it falls through to the text input
        // that composes a message. A read-only editor has no such input and shows its pane.
        if (emptyFlag && !readOnly) {
            onCommand(backCommand, screen);
        } else {
            ScreenManager.setScreen(editorPane);
            editing = true;
            editorPane.repaint();
        }
    }

    /**
     * Receives a line for this contact; any line means the log is no longer empty.
     */
    public final void writeLine(String fromPath, String text) {
        if (editing) {
            editorPane.appendText(text);
        } else {
            editorPane.addText(text);
        }
        emptyFlag = false;
    }

    public final void clearLog() {
        editorPane.clear();
    }

    public final void onCommand(Command cmd, BaseScreen displayable) {
        host.resetTimers();
        // Close: unregister the open chat, mark the pane inactive and return to the host listener.
        if (cmd == secondaryCommand) {
            OzCommunicator.openChat = null;
            editing = false;
            hostListener.refresh();
        } else if (cmd == moveCommand) {
            openChooser(getCurrentScreen(), 1);
        } else if (cmd == editCommand) {
            editing = false;
            new NickActionDialog(host, this, (short) 4, path, "").refresh();
        } else {
            // Builds a choice of 2 or 3 entries, copied into an exact-size array. For a contact
            // not in ContactBook the third entry is added, so choosing index 2 reaches editCommand
            // through request 2. Index 0 reopens the compose prompt and index 1 the save prompt.
            if (cmd == primaryCommand) {
                String[] commonOptions = new String[4];
                commonOptions[0] = LangStrings.getString(21);
                commonOptions[1] = LangStrings.getString(44);
                int optionCount = 2;
                if (!ContactBook.contains(path)) {
                    commonOptions[2] = LangStrings.getString(1000);
                    mode = 2;
                    optionCount = 3;
                }
                String[] options = new String[optionCount];
                for (int i = 0; i < optionCount; i++) {
                    options[i] = commonOptions[i];
                }
                PromptScreen choiceScreen = new PromptScreen(host, this);
                choiceScreen.showChoice(label, options, 0, false, 2, false, (short)-1);
                choiceScreen.refresh();
            } else if (cmd == addCommand) {
                PromptScreen dialog = new PromptScreen(host, this);
                dialog.showFormScreen(LangStrings.getString(1046), false, 113, true, (short)-1);
                dialog.refresh();
            } else if (cmd == optionsCommand) {
                // Ten fixed localized texts shown with request 112. The text the choice screen
                // returns is forwarded to request 0, so it is sent as a message right away.
                String[] choices = new String[10];
                choices[0] = LangStrings.getString(53);
                choices[1] = LangStrings.getString(54);
                choices[2] = LangStrings.getString(55);
                choices[3] = LangStrings.getString(56);
                choices[4] = LangStrings.getString(57);
                choices[5] = LangStrings.getString(58);
                choices[6] = LangStrings.getString(59);
                choices[7] = LangStrings.getString(60);
                choices[8] = LangStrings.getString(61);
                choices[9] = LangStrings.getString(62);
                PromptScreen optionsScreen = new PromptScreen(host, this);
                optionsScreen.showChoiceWithImages(LangStrings.getString(1048), choices, null, 0, false, 112, true, (short)-1);
                optionsScreen.refresh();
            } else if (!readOnly) {
                editing = false;
                String prefillText = null;
                PromptScreen editorScreen = new PromptScreen(host, this);
                editorScreen.showTextInput(originalLabel, prefillText, LangStrings.getString(1086), 0, 400, false, null, 0, false, true);
                editorScreen.refresh();
            }
        }
    }

    /**
     * Records the calling screen in returnScreen for the request 3 path, then applies the same
     * free-space check as MessageComposer before asking for a file name.
     */
    private void openChooser(BaseScreen screen, int context) {
        returnScreen = screen;
        boolean hasSpace = RecordList.recordStore.getFreeSpace() > ChannelManager.chatStore.getValueSize(path);
        if (!hasSpace) {
            OzCommunicator.showAlertImageOn(null, LangStrings.getString(1087), null, AlertType.ERROR, -2, screen);
        } else {
            editing = false;
            String suggestedName = TextUtils.toUniqueFileName(label);
            PromptScreen nameScreen = new PromptScreen(host, this);
            nameScreen.showTextInput(LangStrings.getString(1077), suggestedName, LangStrings.getString(44), 4, 30, false, null, context, false, true);
            nameScreen.refresh();
        }
    }

    /**
     * The request checks are separate ifs rather than else-ifs, so a call runs every matching
     * block. Requests 112 and 113 call back into this method with request 0, and the final line
     * always marks the pane active again.
     */
    public final void showAlert(String input, int dialogContext, int requestCode, boolean confirmed) {
        // handle text entry completion
        if (requestCode == 0) {
            if (confirmed && input != null) {
                String displayName = Config.getString((short) 101);
                String prefix;
                NetRequest request = NetRequest.createSendMessageRequest(displayName, path, input, "text/plain", null);
                host.session.sendRequest(request, this, 0, false);
                dialogContext = 0;
                request = null;
                // Same prefix rule as MessageComposer: config flag 113 picks "< " instead of the
                // sender name followed by ": ".
                if (Config.getBoolean((short) 113)) {
                    prefix = "< ";
                } else {
                    prefix = new StringBuffer().append(displayName).append(": ").toString();
                }
                ChannelManager.storeMessage(path, new StringBuffer().append(prefix).append(input).toString());
                editorPane.appendText(new StringBuffer().append(prefix).append(input).toString());
                emptyFlag = false;
                refresh();
            } else if (emptyFlag) {
                host.refresh();
            } else {
                refresh();
            }
        }

        // handle save dialog
        if (requestCode == 1 || requestCode == 3) {
            BaseScreen parentScreen;
            if (requestCode == 1) {
                parentScreen = getCurrentScreen();
            } else {
                parentScreen = returnScreen;
            }
            if (confirmed && input != null) {
                ChannelManager.confirmAdd(path, input, parentScreen, RecordList.recordStore);
            } else {
                if (requestCode == 1) {
                    refresh();
                } else {
                    ScreenManager.setScreen(parentScreen);
                }
            }
        }

        // handle options menu selection
        if (requestCode == 2) {
            if (confirmed) {
                if (dialogContext == 0) {
                    onCommand(backCommand, null);
                } else if (dialogContext == 1) {
                    onCommand(moveCommand, null);
                } else if (dialogContext == mode) {
                    onCommand(editCommand, null);
                }
            } else {
                refresh();
            }
        }

        // handle emoticon picker
        if (requestCode == 113 && confirmed) {
            String emoticon = null;
            if (dialogContext == 0) {
                emoticon = new StringBuffer().append(" ").append(TextUtils.emoticonCodes[0]).toString();
            } else {
                if (dialogContext - 1 < TextUtils.emoticonIndices.length) {
                    try {
                        emoticon = new StringBuffer().append(" ").append(TextUtils.emoticonCodes[TextUtils.emoticonIndices[dialogContext - 1]]).toString();
                    } catch (ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException) {
                        // ignore
                    }
                }
            }
            showAlert(emoticon, -1, 0, true);
        } else if (requestCode == 112 && confirmed) {
            showAlert(input, -1, 0, true);
        } else if (requestCode == 110) {
            if (confirmed && input != null) {
                ChannelManager.confirmAdd(path, input, getCurrentScreen(), RecordList.recordStore);
            } else {
                refresh();
            }
        }

        editing = true;
    }

    /**
     * Errors from ChannelManager.formatText are written into the log when the pane is showing, or
     * raised as an alert over the host listener's screen otherwise.
     */
    public final void showScreen(boolean success, Document doc, int context) {
        String errorMsg = null;
        String status = null;
        if (doc != null) {
            status = doc.getStatus();
        }
        errorMsg = ChannelManager.formatText(success, status, doc);
        if (errorMsg != null) {
            if (ScreenManager.isCurrentScreen(editorPane)) {
                writeLine(path, errorMsg);
            } else {
                OzCommunicator.showAlert(errorMsg, AlertType.ERROR, hostListener.getCurrentScreen());
            }
        }
    }

    /**
     * back, move, options and add are always offered. edit appears only for paths not in
     * ContactBook, and not when restricted mode is on and the path is blocked.
     */
    public final boolean handleCommand(Command cmd) {
        if (cmd == backCommand) {
            return true;
        }
        if (cmd == moveCommand) {
            return true;
        }
        if (cmd == optionsCommand) {
            return true;
        }
        if (cmd == addCommand) {
            return true;
        }
        if (!ContactBook.contains(path) && cmd == editCommand) {
            if (Config.isRestrictedMode() && ContactBook.isBlocked(path)) {
                return false;
            }
            return true;
        }
        return false;
    }
}
