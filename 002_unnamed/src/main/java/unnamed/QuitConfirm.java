/*
 * A confirm dialog whose OK command is labelled Quit and ends the application. It optionally adds
 * a Back command that returns to the previous screen. The Back command is added as soon as the
 * dialog is built, not in onShow, and it is removed only when it is chosen.
 */
package unnamed;

import com.lanbedex.ui.MSpotMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class QuitConfirm extends ConfirmDialog
{
	public Command continueCommand;
	
	public QuitConfirm (String title, String message)
	{
		this(title, message, true);
	}
	
	public QuitConfirm (String title, String message, boolean showContinue)
	{
		super (title, message, null, AppStrings.quitLabel, true);
		
		if (showContinue)
		{
			this.continueCommand = new Command (AppStrings.backLabel, Command.BACK, 1);
			GameCanvas.addMenuCommand(this.continueCommand);
		}
	}
	
	/**
	 * Commands are matched by identity. Any command other than Quit or Back is ignored, because
	 * this method never calls the parent's commandAction.
	 */
	public final void commandAction (Command c, Displayable d)
	{
		if (super.okCommand == c)
		{
			MSpotMIDlet.appMIDlet.quitApp();
			return;
		}

		if (c == this.continueCommand)
		{
			GameCanvas.removeMenuCommand(this.continueCommand);
			GameCanvas.goBack(false);
            
			return;
		}
	}
}
