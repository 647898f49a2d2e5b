/*
 * Settings form that shows stored connection values for editing and writes them back when Done is
 * chosen. The constructor fills the Form from Config and attaches a CommandMenu with focus on the
 * server URL field. buildScreenContent wraps that form for display. onCommand either saves every
 * field, stores the MSISDN, updates the connection state and shows a confirmation alert, or for
 * any other command refreshes the host listener.
 */
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class SettingsScreen extends ScreenController {

    private Form form = new Form((String) null);

    private CommandMenu menuHandler;

    private TextField serverUrlField;

    private TextField nameField;

    private ChoiceGroup protocolGroup;

    private ChoiceGroup encodingGroup;

    private ChoiceGroup cirChannels;

    private TextField contactListField;

    private ChoiceGroup loginModeGroup;

    private TextField msisdnField;

    private TextField clientIdField;

    public SettingsScreen(OzCommunicator communicator, Navigator navigator) {
        super(communicator, navigator);
        Image title = TextUtils.createTextImage(LangStrings.getString(12));
        this.form.append(title);
        // Constraint 4 is the MIDP URL input mode, limited to 255 characters; the name field below
        // takes any text up to 25.
        this.serverUrlField = new TextField(LangStrings.getString(30), Config.getString((short)103), 255, 4);
        this.nameField = new TextField(LangStrings.getString(33), Config.getString((short)104), 25, 0);
        // Type 1 is an EXCLUSIVE group, so exactly one option is selected, taken from the stored
        // index.
        this.protocolGroup = new ChoiceGroup(LangStrings.getString(15), 1, new String[]{LangStrings.getString(18), LangStrings.getString(19), LangStrings.getString(20)}, null);
        this.protocolGroup.setSelectedIndex(Config.getInt((short)120), true);
        this.encodingGroup = new ChoiceGroup(LangStrings.getString(14), 1, new String[]{LangStrings.getString(17), LangStrings.getString(16), LangStrings.getString(22)}, null);
        this.encodingGroup.setSelectedIndex(Config.getInt((short)105), true);
        // Type 2 is a MULTIPLE group, so any number of channels can be ticked.
        this.cirChannels = new ChoiceGroup("CIR channels", 2, new String[]{"SMS", "TCP", "UDP", "WAP/UDP", "WAP/SMS"}, null);
        // The stored mask maps to the options out of order: SMS is bit 2, TCP bit 1, UDP 4,
        // WAP/UDP 8 and WAP/SMS 16, so a mask of 3 ticks SMS and TCP.
        int cirMask = Config.getInt((short)123);
        this.cirChannels.setSelectedIndex(0, (cirMask & 2) != 0);
        this.cirChannels.setSelectedIndex(1, (cirMask & 1) != 0);
        this.cirChannels.setSelectedIndex(2, (cirMask & 4) != 0);
        this.cirChannels.setSelectedIndex(3, (cirMask & 8) != 0);
        this.cirChannels.setSelectedIndex(4, (cirMask & 16) != 0);
        this.loginModeGroup = new ChoiceGroup("Login transaction", 1, new String[]{"Non-secure", "Secure"}, null);
        this.loginModeGroup.setSelectedIndex(Config.getInt((short)126), true);
        this.form.append(this.serverUrlField);
        this.form.append(this.nameField);
        this.form.append(this.protocolGroup);
        this.form.append(this.encodingGroup);
        this.form.append(this.cirChannels);
        this.form.append(this.loginModeGroup);
        // 524288 is the MIDP NON_PREDICTIVE modifier, which turns predictive input off for these
        // free-text fields.
        this.clientIdField = new TextField("Client ID: ", Config.getString((short)134), 64, 524288);
        this.form.append(this.clientIdField);
        this.contactListField = new TextField("Contact list: ", Config.getString((short)109), 64, 524288);
        this.form.append(this.contactListField);
        String mdn = Config.readMdn();
        // Constraint 3 is a phone number field.
        this.msisdnField = new TextField("MSISDN: ", mdn, 32, 3);
        this.form.append(this.msisdnField);
        this.menuHandler = new CommandMenu(this);
        this.menuHandler.setDisplayable(this.form);
        this.menuHandler.addCommand(CommandMenu.doneCommand);
        // clearCommand becomes the default command while doneCommand is added as an ordinary one.
        this.menuHandler.setDefaultCommand(CommandMenu.clearCommand);
        Display.getDisplay(MessengerMIDlet.midlet).setCurrentItem(this.serverUrlField);
        this.menuHandler.refresh();
    }

    public final void buildScreenContent() {
        this.screen = new FormWrapper(this.form);
    }

    public final void onCommand(Command cmd, BaseScreen sourceScreen) {
        if (cmd == CommandMenu.doneCommand) {
            this.nameField.getString();
            // Rebuilds the mask with the same bit mapping the constructor reads, so no ticks give
            // 0 and all five give 31.
            int sel = 0 | (this.cirChannels.isSelected(0) ? 2 : 0);
            sel |= (this.cirChannels.isSelected(1) ? 1 : 0);
            sel |= (this.cirChannels.isSelected(2) ? 4 : 0);
            sel |= (this.cirChannels.isSelected(3) ? 8 : 0);
            int sel2 = sel | (this.cirChannels.isSelected(4) ? 16 : 0);
            Config.setString((short)103, this.serverUrlField.getString());
            Config.setString((short)104, this.nameField.getString());
            Config.setInt((short)120, this.protocolGroup.getSelectedIndex());
            Config.setInt((short)105, this.encodingGroup.getSelectedIndex());
            Config.setInt((short)123, sel2);
            Config.setInt((short)126, this.loginModeGroup.getSelectedIndex());
            Config.setString((short)109, this.contactListField.getString());
            Config.setString((short)134, this.clientIdField.getString());
            // The MSISDN is saved through storeFakeMsisdn rather than a keyed setString.
            Config.storeFakeMsisdn(this.msisdnField.getString());
            // Runs after all fields are stored, so the connection state sees the new values.
            Config.updateConnectionState();
            OzCommunicator.showAlert(LangStrings.getString(1), AlertType.INFO);
        } else {
            // Any command other than Done saves nothing.
            this.hostListener.refresh();
        }
    }
}
