/*
 * Lists the saved conversation logs held in the shared recordStore, sorted case-insensitively, in
 * a ScrollList rebuilt by loadList on every buildScreenContent. Opening a log fills a read-only
 * RecordEditor from the stored lines and shows it. Rename and delete open PromptScreen dialogs
 * whose answers reach showAlert as request 0 and request 1.
 */
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

// Lists saved conversation logs and lets the user open, rename or delete them.
public final class RecordList extends ScreenController {
    /**
     * Shared store of saved logs; MessageComposer and RecordEditor also use it for free-space
     * checks and ChannelManager.confirmAdd.
     */
    public static RecordCache recordStore;

    private ScrollList listScreen;
    private Command openCommand;
    private Command renameCommand;
    private Command deleteCommand;
    private boolean empty = false;
    private String selectedName;
    private RecordEditor editForm;

    public RecordList(OzCommunicator midlet, Navigator controller) {
        super(midlet, controller);
    }

    private void loadList() {
        String[] blank = null;
        screen = PromptScreen.createChoice(LangStrings.getString(1075), blank, CommandMenu.cancelCommand, this);
        listScreen = (ScrollList) screen;
        CommandMenu menu = listScreen.bindMenu(this);

        // Commands are created once and reused, while each rebuild makes a new list screen and
        // menu to register them on.
        if (openCommand == null) {
            openCommand = menu.createItemCommand(43);
        }
        if (renameCommand == null) {
            renameCommand = menu.createItemCommand(47);
        }
        if (deleteCommand == null) {
            deleteCommand = menu.createItemCommand(1073);
        }

        menu.addConditionalCommand(openCommand);
        menu.addConditionalCommand(renameCommand);
        menu.addConditionalCommand(deleteCommand);

        boolean hasItems = false;
        String[] keys = recordStore.keys();
        // Bubble sort over lowercase keys: each outer pass swaps out-of-order neighbours. For
        // example, ["b", "A", "c"] becomes ["A", "b", "c"].
        for (int i = 0; i < keys.length; i++) {
            for (int j = 0; j < keys.length - 1; j++) {
                if (keys[j].toLowerCase().compareTo(keys[j + 1].toLowerCase()) > 0) {
                    String temp = keys[j];
                    keys[j] = keys[j + 1];
                    keys[j + 1] = temp;
                }
            }
        }
        for (int i = 0; keys.length > i; i++) {
            listScreen.append(keys[i], null);
            hasItems = true;
        }
        if (!hasItems) {
            empty = true;
        }
        menu.refresh();
    }

    public final void onCommand(Command cmd, BaseScreen displayable) {
        host.resetTimers();
        String cancelLabel = null;
        // The inherited retryCount field holds the selected index here. With no selection or an
        // empty list, selectedName is null.
        retryCount = listScreen.getSelectedIndex();
        if (retryCount == -1 || empty) {
            selectedName = null;
        } else {
            selectedName = listScreen.getLabel(retryCount);
        }
        if (cmd == deleteCommand) {
            String[] params = new String[1];
            params[0] = selectedName;
            PromptScreen confirm = new PromptScreen(host, this);
            confirm.showMessageScreen(null, LangStrings.getFormattedString(1070, params), false, null, 1, false);
            confirm.refresh();
        } else if (cmd == openCommand || cmd == List.SELECT_COMMAND) {
            // Opens the log read-only without loading chat history, clears it and writes each
            // stored line for the key. Because editing is false, writeLine adds the lines with
            // addText before the screen is shown.
            if (empty) {
                hostListener.refresh();
                return;
            }
            editForm = new RecordEditor(host, this, selectedName, ContactBook.getAliasOrName(selectedName), true, false, true);
            editForm.clearLog();
            String[] messages = RecordList.recordStore.getValues(selectedName);
            for (int i = 0; i < messages.length; i++) {
                editForm.writeLine(selectedName, messages[i]);
            }
            BaseScreen editView = editForm.getCurrentScreen();
            ScreenManager.setScreen(editView);
        } else if (cmd == renameCommand) {
            // Rename prompt prefilled with the selected key; the new name returns as request 0.
            selectedName = listScreen.getLabel(listScreen.getSelectedIndex());
            PromptScreen renameForm = new PromptScreen(host, this);
            renameForm.showTextInputWithTitle(LangStrings.getString(1068), "", selectedName, LangStrings.getString(39), 4, 30, false, cancelLabel, 0, false, true);
            renameForm.refresh();
        } else {
            hostListener.refresh();
        }
    }

    public final void buildScreenContent() {
        loadList();
    }

    /**
     * Request 0 renames the log unless the new name already exists, in which case an error alert
     * is shown and nothing changes. A confirmed request 1 removes the log and alerts. A cancelled
     * delete, and any other request code, refresh the list.
     */
    public final void showAlert(String input, int dialogContext, int requestCode, boolean confirmed) {
        if (requestCode != 0) {
            if (requestCode == 1) {
                if (confirmed) {
                    String[] params = new String[1];
                    params[0] = selectedName;
                    recordStore.remove(selectedName);
                    OzCommunicator.showAlert(LangStrings.getFormattedString(1071, params), AlertType.CONFIRMATION, getCurrentScreen());
                    return;
                }
            } else {
                refresh();
                return;
            }
        } else {
            if (!confirmed || input == null) {
                refresh();
                return;
            }
            if (recordStore.contains(input)) {
                OzCommunicator.showAlertImageOn(null, LangStrings.getString(1074), null, AlertType.ERROR, -2, getCurrentScreen());
                return;
            }
            recordStore.rename(selectedName, input);
            OzCommunicator.showAlert(LangStrings.getString(1069), AlertType.CONFIRMATION, getCurrentScreen());
            return;
        }
        refresh();
    }

    /**
     * With an empty list, every command is hidden. Commands other than open, rename and delete are
     * shown, and those three also need a non-empty list with a selection.
     */
    public final boolean handleCommand(Command cmd) {
        if (empty) {
            return false;
        }
        if (!(cmd == deleteCommand || cmd == openCommand || cmd == renameCommand)) {
            return true;
        }
        if (listScreen.count == 0 || listScreen.getSelectedIndex() == -1) {
            return false;
        }
        return true;
    }
}
