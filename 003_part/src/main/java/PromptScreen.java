/*
 * Builds and drives modal prompts: single-choice lists or an icon grid, message, confirm and save
 * panels, free-text input forms, a single-word input form, and a radio-style option list. It also
 * offers static factories for stand-alone panels and a width-based text truncator. Each show
 * method records the action code, the notify and close flags and an optional settings key in
 * fields, sets formKind, and installs a new screen with its command menu. onCommand later switches
 * on formKind and the command. It either stores the result in Config under the settings key or
 * passes text, index, action code and an accepted flag to the listener's showAlert, then shows a
 * confirmation alert or refreshes. In mode 3 the single-word input is preceded by an option list,
 * with showingOptions, optionsShown and selectedOption carrying the choice between the two
 * screens.
 */
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * One instance serves one prompt at a time, and each show call overwrites the state the previous
 * prompt left. Some fields are not reset by every show method, so a later prompt may inherit them:
 * primaryCommand2, secondaryCommand, requireNonEmpty and validateInput.
 */
public final class PromptScreen extends ScreenController implements ItemStateListener {

    
    /**
     * When true, a successful action ends with a CONFIRMATION alert instead of the listener
     * refresh that autoClose would trigger.
     */
    private boolean alertOnDone = false;
    /**
     * Passed unchanged to every listener callback. onCommand also branches on it: 111 adds the
     * save command, 112 reads the index from an IconGrid, and 113 is set by the save command and
     * suppresses the auto-close refresh.
     */
    private int actionType = 0;
    /**
     * Selects which branch of onCommand handles a command, so it must match the kind of screen
     * currently installed.
     */
    private int formKind = Form_Choice;
    /**
     * Text of the confirmation alert shown after field, info and selection forms when alertOnDone
     * is set.
     */
    private String alertTitle;

    /**
     * When true, finishing or cancelling asks the listener to refresh, or sends the host to the
     * background on cancel if it is already there.
     */
    private boolean autoClose = true;
    /**
     * -1 means no backing setting. Otherwise choice and text results are written to Config under
     * this key instead of being reported to the listener.
     */
    private short settingKey;
    /**
     * When set, an empty trimmed entry is ignored silently and the form stays open.
     */
    private boolean requireNonEmpty;
    /**
     * Set only by showPasswordInput and never cleared afterwards, so every later text form of this
     * instance also demands a single word.
     */
    private boolean validateInput = false;
    /**
     * Element 0 is looked up in the panel by the Form_Selection branch. A miss falls back to index
     * 0.
     */
    private int[] selection = new int[1]; 
    /**
     * Static and shared by all instances. The constructor loads both icons whenever either one is
     * still null.
     */
    public static Image iconPrimary, iconSecondary;
    /**
     * Set when the option list is shown as the first step of single-word input. It makes the
     * list's primary command open the input form instead of reporting the index.
     */
    private boolean showingOptions = false;
    /**
     * True after an option has been picked, while the input form is showing. It stops
     * showPasswordInput from reopening the list, and it routes every command except
     * primaryCommand2 to the option-list branch.
     */
    private boolean optionsShown = false;
    /**
     * Hint text saved while the option list is showing, so the input form built afterwards can
     * start with it.
     */
    private String detailText;
    /**
     * Index chosen in the option list, or -1 before any choice. It is reported as the index with
     * the entered text.
     */
    private int selectedOption = -1;
    /**
     * Detail text of the option-list step, reused as the heading image of the input form that
     * follows.
     */
    private String itemTitle;
    /**
     * Command that confirms the current prompt. The constructor sets it to Done, and each prompt
     * may replace it. Text forms add whatever value it holds at that moment.
     */
    private Command primaryCommand2;
    /**
     * Optional second confirm command on text input, created only when an alternative title is
     * given.
     */
    private Command extraCommand;
    /**
     * Treated the same as secondaryCommand by the cancel branch of onCommand.
     */
    private Command cancelCommand;
    /**
     * Added to choice lists only for action 111. Choosing it rewrites the action to 113 before the
     * result is handled.
     */
    private Command saveCommand = new Command(LangStrings.getString(1073), Command.SCREEN, 30);
    private TextField inputField;
    /**
     * Exists only on the mode 2 single-word form. Its text is used instead of inputField's while
     * its check box is ticked.
     */
    private TextField confirmField;
    /**
     * One-box check groups that pair with inputField and confirmField on the mode 2 form.
     * itemStateChanged keeps exactly one of them ticked.
     */
    private ChoiceGroup primaryChoice;
    private ChoiceGroup secondaryChoice;
    /**
     * Exclusive choice group of the option-list screen. It is read when that screen's primary
     * command fires.
     */
    private ChoiceGroup optionGroup;

    
    // Kinds of screen this prompt can currently be showing
    private static final int Form_Choice = 0;
    private static final int Form_Fields = 1;
    private static final int Form_Info = 2;
    private static final int Form_Inbox2 = 4;
    private static final int Form_Selection = 5;
    private static final int Form_Select2 = 6;
    private static final int Form_Email = 7;

    /**
     * Same as showChoiceWithImages, with no images.
     */
    public final void showChoice(String title, String items[], int index,
            boolean notify, int action, boolean close, short setting) {
        showChoiceWithImages(title, items, null, index, notify, action, close, setting);
    }
    
    /**
     * Shows a titled IconGrid with Select and Cancel, where Cancel is the default command. Unlike
     * the list version, no start index is taken: retryCount changes only when a settings key is
     * given. onCommand reads the grid's index only for action 112. Any other action casts the
     * screen to ScrollList.
     */
    public final void showFormScreen(String title, boolean notify, int action, boolean close, short setting) {
        alertOnDone = notify;
        actionType = action;
        formKind = Form_Choice;
        autoClose = close;
        settingKey = setting;
        if (settingKey != -1) {
            super.retryCount = Config.getInt(settingKey);
        }
        IconGrid t = new IconGrid(title);
        CommandMenu menu = t.bindMenu(this);
        super.screen = t;        
        menu.addCommand(CommandMenu.selectCommand);
        menu.setDefaultCommand(CommandMenu.cancelCommand);
        menu.refresh();
    }
    
    /**
     * The preselected row is the given index, replaced by the stored value when a settings key is
     * set. The current secondaryCommand becomes the list's default command. Select, and Save for
     * action 111, plus the preselection are applied only when there is at least one item, because
     * an empty list has no row to select.
     */
    public final void showChoiceWithImages(String title, String items[], Image images[],
            int index, boolean notify, int action, boolean close, short setting) {
        alertOnDone = notify;
        actionType = action;
        formKind = Form_Choice;
        autoClose = close;
        super.retryCount = index;
        settingKey = setting;
        if (settingKey != -1) {
            super.retryCount = Config.getInt(settingKey);
        }
        super.screen = createChoiceWithImages(title, items, images, super.secondaryCommand, this);
        CommandMenu menu = ((ScrollList) super.screen).bindMenu(this);
        if (items != null && items.length > 0) {
            menu.addCommand(CommandMenu.selectCommand);
            if (actionType == 111) {
                menu.addCommand(saveCommand);
            }
            ((ScrollList) super.screen).setSelectedIndex(super.retryCount, true);
        }
    }

    /**
     * Info panel with a Done command. Confirming reports a null text, index 0 and accepted true to
     * the listener.
     */
    public final void showMessageScreen(String title, String message,
            boolean notify, String alert, int action, boolean close) {
        alertOnDone = notify;
        actionType = action;
        alertTitle = alert;
        formKind = Form_Info;
        autoClose = close;
        primaryCommand2 = CommandMenu.doneCommand;
        super.screen = createMessage(title, "", message, super.secondaryCommand, this);
        CommandMenu menu = ((TextPanel) super.screen).bindMenu(this);
        menu.addCommand(primaryCommand2);
        menu.refresh();
    }

    /**
     * Same flow as showMessageScreen, but the confirm command is the Help command. Choosing it
     * reports index 0 as accepted.
     */
    public final void showConfirmScreen(String title, String message,
            boolean notify, String alert, int action, boolean close) {
        alertOnDone = notify;
        actionType = action;
        alertTitle = alert;
        formKind = Form_Info;
        autoClose = close;
        primaryCommand2 = CommandMenu.helpCommand;
        super.screen = createMessage(title, "", message, super.secondaryCommand, this);
        CommandMenu menu = ((TextPanel) super.screen).bindMenu(this);
        menu.addCommand(primaryCommand2);
        menu.refresh();
    }
    /**
     * Like showMessageScreen, but the secondary command is replaced by Back and becomes the
     * default. That replacement persists on this instance for later prompts.
     */
    public final void showSaveScreen(String title, String message,
            boolean notify, String alert, int action, boolean close) {
        alertOnDone = notify;
        actionType = action;
        alertTitle = alert;
        formKind = Form_Info;
        autoClose = close;
        primaryCommand2 = CommandMenu.doneCommand;
        super.secondaryCommand = CommandMenu.backCommand;
        super.screen = createMessage(title, "", message, super.secondaryCommand, this);
        CommandMenu menu = ((TextPanel) super.screen).bindMenu(this);
        menu.addCommand(primaryCommand2);
        menu.setDefaultCommand(super.secondaryCommand);
        menu.refresh();
    }
    /**
     * The prompt doubles as the title. No alternative command or settings key is used.
     * requireNonEmpty must be set here because showTextInputFull leaves it as it was.
     */
    public final void showTextInput(String prompt, String text, String hint,
            int fieldType, int maxLength, boolean notify, String alert,
            int action, boolean close, boolean nonEmpty) {
        requireNonEmpty = nonEmpty;
        showTextInputFull(prompt, prompt, text, hint, fieldType, maxLength, notify, alert, action, close, null, (short) -1);
    }
    /**
     * As showTextInput, but with a separate title drawn above the field.
     */
    public final void showTextInputWithTitle(String title, String prompt, String text, String hint,
            int fieldType, int maxLength, boolean notify, String alert,
            int action, boolean close, boolean nonEmpty) {
        requireNonEmpty = nonEmpty;
        showTextInputFull(title, prompt, text, hint, fieldType, maxLength, notify, alert, action, close, null, (short) -1);
    }
    /**
     * The initial content is chosen in order: the given text (null becomes empty), replaced by the
     * stored setting when a key is set and that setting is non-null, then cut to maxLength. For
     * example, maxLength 5 and a stored "abcdefg" gives "abcde". This keeps the TextField
     * constructor within its size limit.
     */
    public final void showTextInputFull(String title, String prompt, String text, String hint,
            int fieldType, int maxLength, boolean notify, String alert,
            int action, boolean close, String altTitle, short setting) {
        alertOnDone = notify;
        actionType = action;
        formKind = Form_Fields;
        alertTitle = alert;
        autoClose = close;
        settingKey = setting;
        if (text == null) {
            text = "";
        }
        String content = text;
        if (settingKey != -1) {
            content = Config.getString(settingKey);
            if (content == null) {
                content = text;
            }
        }
        if (content.length() > maxLength) {
            content = content.substring(0, maxLength);
        }
        Form Form1 = new Form(null);
        Image textImage = TextUtils.createTextImage(title);
        Form1.append(textImage);
        inputField = new TextField(prompt, content, maxLength, fieldType);
        Form1.append(inputField);       
        super.screen = new FormWrapper(Form1);
        ScreenManager.setCurrentItem(inputField);
        CommandMenu menu = new CommandMenu(this);
        menu.setDisplayable(Form1);
        menu.addCommand(primaryCommand2);
        // The extra command reports index 1 where the primary command reports 0. Its priority of 2
        // places it after the primary command.
        if (altTitle != null)
        {
            extraCommand = new Command(altTitle, Command.SCREEN, 2);
            menu.addCommand(extraCommand);
        }
        // Clear becomes the secondary command and the default, so pressing it is handled as a
        // cancel by onCommand.
        super.secondaryCommand = CommandMenu.clearCommand;
        menu.setDefaultCommand(super.secondaryCommand);

        menu.refresh();
    }
    /**
     * Without hint text, mode 3 appends a StringItem built from null rather than relabelling the
     * field.
     */
    public final void showInput(int action, String detail, String hint) {
        showPasswordInput(action, detail, hint, null);        
    }
            /**
             * In mode 3, the first call shows only the option list and returns. The form is built
             * once optionsShown is true. The field is URL-typed, or numeric in mode 2. The hint is
             * cut to 64 characters to match the field size. The form never closes itself, confirms
             * silently and has no backing setting.
             */
            public final void showPasswordInput(int action, String detail, String hint, String hintText) {
        validateInput = true;
        int inputType = TextField.URL;
        if (Config.isMode2()) {
            inputType = TextField.NUMERIC;
        }
        // optionsShown false means no option has been picked yet, so the option list comes first.
        if (Config.isMode3() && optionsShown == false) {
            showingOptions = true;
            String title = LangStrings.getString(86);
            String primaryText = LangStrings.getString(39);
            String secondaryText = LangStrings.getString(37);
            String options[] = Config.split(LangStrings.getString(75));
            // With no option picked yet, the stored setting 125 supplies the preselection, or
            // the first option while it is unset (-1).
            int select = selectedOption;
            if (select == -1) {
                select = Math.max(Config.getInt((short) 125), 0);
            }
            // The hint is kept for the input step that follows the option list.
            detailText = hint;
            showChoiceList(title, detail, primaryText, secondaryText, action, options, select);
            return;
        }
        String label = LangStrings.getString(1023);
        requireNonEmpty = true;
        alertOnDone = false;
        actionType = action;
        formKind = Form_Email;
        alertTitle = LangStrings.getString(39);
        autoClose = false;
        settingKey = -1;
        if (hint == null) {
            hint = "";
        } else if (hint.length() > 64) {
            hint = hint.substring(0, 64);
        }
        Form form = new Form(null);
        Image textImage = TextUtils.createTextImage(detail);
        form.append(textImage);
        
        // Mode 2 offers two alternative entries, each a check box followed by a field. Both fields
        // start with the hint text, and the first box starts ticked, so inputField's text is used
        // until the user switches.
        if(Config.isMode2())
        {
            String choices[] = {
                    LangStrings.getString(1023),
                };
                primaryChoice = new ChoiceGroup(null, Choice.MULTIPLE, choices, null);
                primaryChoice.setSelectedIndex(0, true);
                form.append(primaryChoice);
                inputField = new TextField(null, hint, 64, inputType);
                form.append(inputField);
                String choices2[] = {
                    LangStrings.getString(89),
                };
                secondaryChoice = new ChoiceGroup(null, Choice.MULTIPLE, choices2, null);
                secondaryChoice.setSelectedIndex(0, false);
                form.append(secondaryChoice);
                confirmField = new TextField(null, hint, 64, TextField.ANY);
                form.append(confirmField);
        }
        else
        {
                inputField = new TextField(label, hint, 64, inputType);
                form.append(inputField);
        }
        super.screen = new FormWrapper(form);
        Display.getDisplay(MessengerMIDlet.instance).setCurrentItem(inputField);
        
        CommandMenu menu = new CommandMenu(this);
        menu.setDisplayable(form);
        menu.addCommand(primaryCommand2);
        super.secondaryCommand = CommandMenu.clearCommand;
        menu.setDefaultCommand(super.secondaryCommand);
        menu.refresh();
        // Only the mode 2 form has the paired fields, so only it needs itemStateChanged.
        if(Config.isMode2())
        {
            form.setItemStateListener(this);
        }
        // The hint text comes from the chosen option label. An empty string, used for the last
        // option, relabels the field. For example, with options a, b, c: choosing c relabels the
        // field, while choosing a appends a line reading "a".
        if (Config.isMode3()) {
            if ("".equals(hintText)) {
                TextField textField = (TextField) inputField;
                textField.setLabel(LangStrings.getString(84));
            } else {
                form.append(new StringItem(null, hintText));
            }
        }
    }

    /**
     * Each option is drawn in the body font, and index is preselected. ChoiceGroup throws when
     * index is outside the items. The primary and Back commands are added only for non-empty
     * texts. Otherwise primaryCommand2 and secondaryCommand keep their earlier values, and those
     * values are what onCommand compares against.
     */
    public final void showChoiceList(String title, String itemText,
            String primaryText, String secondaryText, int intent,
            String[] items, int index) {
        formKind = Form_Select2;
        actionType = intent;
        itemTitle = itemText;
        Form form = new Form(null);
        CommandMenu menu = new CommandMenu(this);
        Image textImage = TextUtils.createTextImage(title);
        form.append(textImage);
        optionGroup = new ChoiceGroup(null, Choice.EXCLUSIVE, items, null);
        for (int i = 0; i < optionGroup.size(); i++) {
            optionGroup.setFont(i, TextUtils.getBodyFont());
        }
        optionGroup.setSelectedIndex(index, true);
        form.append(optionGroup);
        if (!Config.isEmpty(primaryText)) {
            primaryCommand2 = new Command(primaryText, Command.SCREEN, 1);
            menu.addCommand(primaryCommand2);
        }
        if (!Config.isEmpty(secondaryText)) {
            super.secondaryCommand = new Command(secondaryText, Command.BACK, 1);
            menu.addCommand(super.secondaryCommand);
        }
        ScreenManager.setCurrentItem(optionGroup);
        menu.setDisplayable(form);
        menu.refresh();
        super.screen = new FormWrapper(form);

    }
    /**
     * Starts with Done and Cancel as the confirm and cancel commands, and with empty input
     * allowed.
     */
    public PromptScreen(OzCommunicator host, Navigator listener) {
        super(host, listener);
        requireNonEmpty = false;
        primaryCommand2 = CommandMenu.doneCommand;
        super.secondaryCommand = CommandMenu.cancelCommand;
        if (iconSecondary == null || iconPrimary == null) {
            iconPrimary = Config.getIcon((short) 5120);
            iconSecondary = Config.getIcon((short) 4864);
        }
    }

    public final void buildScreenContent() {
    }

    /**
     * Every command first resets the host timers. Any Throwable thrown while handling it is caught
     * and answered with refresh(), so a failing prompt is redrawn instead of ending the command
     * callback.
     */
    public final void onCommand(Command c, BaseScreen s) {
        super.host.resetTimers();
        // While the input form that follows the option list is showing, any command other than
        // confirm is handled as an option-list command. This is how Back returns to the list.
        if ((optionsShown == true) && (c != primaryCommand2)) {
            formKind = Form_Select2;
        }
        if (c == extraCommand)
        {
            formKind = Form_Select2;
        }
        try {
            // Cancel is skipped in option-list state because the Select2 branch handles its own
            // back command. Elsewhere it reports a null text and index 0 with accepted false.
            if (((c == super.secondaryCommand) || (c == cancelCommand)) && formKind != Form_Select2) {
                super.hostListener.showAlert(null, 0, actionType, false);
                if (autoClose) {
                    if (super.host.isInBackground() == false) {
                        super.hostListener.refresh();
                    } else {
                        super.host.enterBackground();
                    }
                }
            } else if (formKind == Form_Choice) {
                // The choice is taken from the grid for action 112 and otherwise from the list,
                // whose row label also becomes the alert text. With a settings key the index is
                // stored and the listener is not called. Action 113, set by Save, keeps the screen
                // open even with autoClose.
                if ((c == List.SELECT_COMMAND) || (c == CommandMenu.selectCommand) || (c == saveCommand)) {
                    String alertString = null;
                    int index = 0;
                    if (actionType == 112) {
                        index = ((IconGrid) super.screen).selectedIndex();
                    } else {
                        index = ((ScrollList) super.screen).getSelectedIndex();
                        alertString = ((ScrollList) super.screen).getLabel(index);
                    }
                    if (c == saveCommand) {
                        actionType = 113;
                    }
                    if (settingKey != -1) {
                        Config.setInt(settingKey, index);
                    } else {
                        super.hostListener.showAlert(alertString, index, actionType, true);
                    }
                    if (alertOnDone) {
                        OzCommunicator.showAlert(alertString, AlertType.CONFIRMATION, super.hostListener.getCurrentScreen());
                    } else if (autoClose && actionType != 113) {
                        super.hostListener.refresh();
                    }
                }
            } else if ((formKind == Form_Fields) ||
                    (formKind == Form_Inbox2) ||
                    (formKind == Form_Email)) {
                if ((c == primaryCommand2) || (c == extraCommand)) {
                    String text = null;
                    int max = 0;
                    // The confirm field's text wins only when it exists and its check box is
                    // ticked. Otherwise inputField's text is used. Both are trimmed before
                    // checking.
                    if (confirmField != null && secondaryChoice.isSelected(0)) {
                        text = confirmField.getString().trim();
                        max = confirmField.getMaxSize();                        
                    } else {
                        text = inputField.getString().trim();
                        max = inputField.getMaxSize();
                    }
                    // A non-single-word entry raises an error alert. Entries that are too long, or
                    // empty while required, are ignored silently, so the form stays open.
                    if (validateInput && !Config.isSingleWord(text)) {
                        OzCommunicator.showAlert(LangStrings.getString(1010), AlertType.ERROR, getCurrentScreen());
                    } else if (text.length() > max) {
                    } else if (requireNonEmpty && text.length() == 0) {
                    } else {
                        if (settingKey != -1) {
                            if (settingKey == 103
                                    && text.toLowerCase().startsWith("http://") == false) {
                                text = "http://".concat(text);
                            }
                            Config.setString(settingKey, text);

                        } else if (optionsShown == true) {
                            super.hostListener.showAlert(text, selectedOption, actionType, true);
                        } else {
                            if (c == primaryCommand2) {
                                super.hostListener.showAlert(text, 0, actionType, true);
                            } else {
                                super.hostListener.showAlert(text, 1, actionType, true);
                            }
                        }
                        if (alertOnDone) {
                            OzCommunicator.showAlert(alertTitle, AlertType.CONFIRMATION, super.hostListener.getCurrentScreen());
                        } else if (autoClose) {
                            super.hostListener.refresh();
                        }
                    }
                }

            } else if (formKind == Form_Info) {
                if ((c == primaryCommand2) || (c == List.SELECT_COMMAND)) {
                    super.hostListener.showAlert(null,
                            0, actionType, true);
                    if (alertOnDone) {
                        OzCommunicator.showAlert(alertTitle,
                                AlertType.CONFIRMATION, super.hostListener.getCurrentScreen());
                    } else if (autoClose) {
                        super.hostListener.refresh();
                    }
                }

            } else if (formKind == Form_Selection) {
                if (c == primaryCommand2) {
                    int sel = 0;
                    // Falls back to index 0 when the panel does not contain selection[0] and
                    // indexOfItem returns -1.
                    if (((TextPanel) super.screen).indexOfItem(selection[0]) > -1) {
                        sel = ((TextPanel) super.screen).indexOfItem(selection[0]);
                    }
                    super.hostListener.showAlert(null,
                            sel, actionType, true);
                    if (alertOnDone) {
                        OzCommunicator.showAlert(alertTitle,
                                AlertType.CONFIRMATION,
                                super.hostListener.getCurrentScreen());
                    } else if (autoClose) {
                        super.hostListener.refresh();
                    }
                }

            } else if (formKind == Form_Select2) {
                if (c == primaryCommand2) {
                    // In the two-step flow, picking an option records it and rebuilds the input
                    // form through showPasswordInput. That rebuild switches formKind to Form_Email
                    // because optionsShown is now true. In mode 3 the last option maps to empty
                    // hint text. For example, with 3 options, index 2 gives "" and indexes 0 and 1
                    // give their labels.
                    if (showingOptions == true) {
                        selectedOption = optionGroup.getSelectedIndex();
                        optionsShown = true;
                        if (Config.isMode3()) {
                            String labelsText = LangStrings.getString(75);
                            String options[] = Config.split(labelsText);
                            String text = "";
                            if (selectedOption < options.length - 1) {
                                text = options[selectedOption];
                            }
                            showPasswordInput(actionType, itemTitle, detailText, text);
                        } else {
                            showInput(actionType, itemTitle, detailText);
                        }
                        refresh();
                    } else {
                        super.hostListener.showAlert(null,
                                optionGroup.getSelectedIndex(), actionType, true);
                    }
                } else if (c == super.secondaryCommand) {
                    // In mode 3, backing out while setting 125 is still unset (-1) asks the host
                    // to exit. The code below still runs afterwards.
                    if (Config.isMode3()) {
                        if (Config.getInt((short) 125) == -1) {
                            super.host.requestExit();
                        }
                    }
                    // Back from the input form clears optionsShown. showInput then shows the
                    // option list again in mode 3, keeping the earlier choice as the preselection.
                    if (optionsShown == true) {
                        optionsShown = false;
                        showInput(actionType, itemTitle, detailText);
                        refresh();
                    } else 
                        super.hostListener.showAlert(null,
                            0, actionType, false);
                }
            }
        } catch (Throwable t) {
            refresh();
        }
    }
   /**
    * A non-empty subtitle is followed by a blank line before the message. A null message adds
    * nothing. The default command is set only when one is given.
    */
   public static final TextPanel createMessage(String title, String subtitle,
            String message, Command left_command, CommandHandler handler) {
        TextPanel panel = new TextPanel(title);
        CommandMenu menu = panel.bindMenu(handler);
        if (!Config.isEmpty(subtitle)) {
            panel.addText(subtitle);
            panel.addText("");
        }
        if (message != null) {
            panel.addText(message);
        }
        if (left_command != null) {
            menu.setDefaultCommand(left_command);
            menu.refresh();
        }
        return panel;
    }

    /**
     * prepare runs before the message is added. The panel is marked sticky through both the field
     * and the setter.
     */
    public static final TextPanel createAlert(String title, String messageText,
            Command command, CommandHandler handler) {
        TextPanel textField = new TextPanel(title);
        CommandMenu menu = textField.bindMenu(handler);
        if (command != null) {
            menu.setDefaultCommand(command);
            menu.refresh();
        }
        textField.prepare();
        textField.sticky = true;
        textField.setSticky(true);
        textField.addText(messageText);
        return textField;
    }

    /**
     * The alert type is CONFIRMATION only when both commands are null, and INFO as soon as either
     * one is given. Yes is added as a command and No becomes the default.
     */
    public static final TextPanel createConfirm(String title,
            String messageText, Image image, Command yes, Command no,
            CommandHandler handler) {
        TextPanel panel = null;
        if (yes == null && no == null) {
            panel = new TimedAlert(title, messageText, image, AlertType.CONFIRMATION);
        } else {
            panel = new TimedAlert(title, messageText, image, AlertType.INFO);
        }
        CommandMenu menu = panel.bindMenu(handler);
        menu.addCommand(yes);
        menu.setDefaultCommand(no);
        menu.refresh();
        return panel;
    }

    /**
     * timed is passed to TimedAlert with the INFO type. The one command given is added to the
     * panel's menu.
     */
    public static final TimedAlert createInfo(String title, String detail,
            Image image, Command left_command, CommandHandler handler,
            boolean timed) {
        TimedAlert panel = new TimedAlert(title, detail, image, AlertType.INFO, timed);
        CommandMenu menu = panel.bindMenu(handler);
        menu.addCommand(left_command);
        menu.refresh();
        return panel;
    }

    public static final ScrollList createChoice(String title, String items[],
            Command command, CommandHandler handler) 
    {
        return createChoiceWithImages(title, items, null, command, handler);
    }
    /**
     * A null item array gives an empty list. When images is non-null, it must have at least as
     * many entries as items, because the image at each item's index is read.
     */
    public static final ScrollList createChoiceWithImages(String title, String items[],
            Image images[], Command command, CommandHandler handler) {
        ScrollList t = new ScrollList(title);
        CommandMenu menu = t.bindMenu(handler);
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                 if (images != null)
                    t.append(items[i], images[i]);
                else
                    t.append(items[i], null);
            }
        }
        menu.setDefaultCommand(command);
        menu.refresh();
        return t;
    }

    /**
     * Returns a MessageComposer built from the given text and message, typed as a
     * ScreenController.
     */
    public static final ScreenController createPanel(OzCommunicator host,
            Navigator listener, String text, String message) {
        MessageComposer panel = new MessageComposer(host, listener, text, message);
        return panel;
    }

    /**
     * The width allowed is maxWidth - extraWidth - 6, and text that fits is returned unchanged.
     * Otherwise, outside mode 3, a tail of about allowed/4 pixels is kept after "...". The head is
     * shortened until head + excerpt is narrower than allowed. For example, at 10 px per character
     * with maxWidth 100, extraWidth 14 and "abcdefghijkl": allowed is 80, chunk is 20, the tail is
     * "kl", and the result is "ab...kl". In mode 3 only "..." follows the head.
     */
    public static final String truncateText(String text, int maxWidth,
            int extraWidth) {
        Font font = TextUtils.getLabelFont();
        int textWidth = font.stringWidth(text);
        int allowed = maxWidth - extraWidth - 6;
        if (textWidth <= allowed) {
            return text;
        }
        int chunk = allowed / 4;
        int len = text.length() - 1;
        String excerpt;

        if (Config.isMode3()) {
            excerpt = "...";
        } else {
            // keep a tail of the text about a quarter of the available width
            String tail = text.substring(len);
            // Grows the tail leftwards one character at a time while it is still narrower than
            // chunk. len ends at the tail's start, so the head never overlaps it.
            while (len > 0) {
                int tailWidth = font.stringWidth(tail);
                if (tailWidth < chunk) {
                    len--;
                    tail = text.substring(len);
                } else {
                    break;
                }
            }
            excerpt = "...".concat(tail);
        }
        int excerptWidth = font.stringWidth(excerpt);
        String res = text.substring(0, len);
        while (len > 0) {
            int resWidth = font.stringWidth(res);
            if ((resWidth + excerptWidth) < allowed) {
                break;
            }
            len--;
            res = res.substring(0, len);
        }
        res = res.concat(excerpt);
        return res;
    }

    /**
     * The format string at index holds a %1 placeholder. Its width minus the placeholder's width
     * is reserved, so the truncated text plus the surrounding words fit the width.
     */
    public static final String truncateLabel(int index, String text, int width, Font font) {
        String details = LangStrings.getString(index);
        int minWidth = font.stringWidth(details) - font.stringWidth("%1");
        text = PromptScreen.truncateText(text, width, minWidth);
        return LangStrings.getFormattedString(index, new String[] {text});

    }
    // Keeps the two alternative input fields and their check boxes mutually exclusive
    public void itemStateChanged(Item item) {
        if (formKind == Form_Email) {
            if ((inputField != null) && (confirmField != null)) {
                if (item == inputField) {
                    confirmField.setString("");
                    primaryChoice.setSelectedIndex(0, true);
                    secondaryChoice.setSelectedIndex(0, false);
                    // Writes an empty value and then the original back, so the field's content
                    // ends up unchanged.
                    String tmp = inputField.getString();
                    inputField.setString("");
                    inputField.setString(tmp);
                }else if (item == confirmField) {
                    inputField.setString("");
                    primaryChoice.setSelectedIndex(0, false);
                    secondaryChoice.setSelectedIndex(0, true);
                } else if (item == primaryChoice) {
                    if (primaryChoice.isSelected(0)) {
                        secondaryChoice.setSelectedIndex(0, false);
                        confirmField.setString("");
                    }
                    primaryChoice.setSelectedIndex(0, true);
                } else if (item == secondaryChoice) {
                    if (secondaryChoice.isSelected(0)) {
                        primaryChoice.setSelectedIndex(0, false);
                        inputField.setString("");
                    } else {
                        secondaryChoice.setSelectedIndex(0, true);
                    }
                }
            }
        }
    }
}
