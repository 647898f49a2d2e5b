import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * A prompt for a line of text (e.g. a playlist name), with back and save commands.
 */
public class TextEditPage extends PopupScreen {
	/** What the text is for (the tracks of a new playlist, the playlist being renamed). */
	public Object tag;
	private final TextField field;

	public TextEditPage(CommandListener listener, String title, String label, String init, Object back, Object save) {
		Form form = new Form(title);
		field = new TextField(label, init, 40, TextField.ANY);
		form.append(field);
		displayable = form;
		form.setCommandListener(this);
		this.listener = listener;
		addCommand(save);
		addCommand(back);
	}

	public String getText() {
		return field.getString().trim();
	}

	public void setText(String text) {
		field.setString(text);
	}
}
