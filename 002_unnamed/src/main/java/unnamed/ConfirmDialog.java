/*
 * A full-screen dialog that shows a title and a scrolling message through a ScrollingTextWidget.
 * It offers either a single OK command or one or two buttons parsed from markup. onShow and onHide
 * add and remove the matching soft-key commands in mirror order. Key presses are routed either to
 * the text panel or to the dialog's link, and commandAction maps button labels back to their
 * ButtonSpec. While loading is set, paintContent draws the loading text instead of the panel.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/* This is the confirm dialog screen.
 */

public class ConfirmDialog extends Screen
{
	public ScrollingTextWidget panel;
	public Command okCommand;
	public String message;

	public boolean removeBackOnShow = false;
	
	public ButtonSpec leftButton = null;
	public Command leftCommand;
	
	public ButtonSpec rightButton = null;
	public Command rightCommand;
	
	/**
	 * The panel is given the dialog height minus the canvas top margin, so the text area leaves
	 * room for the header.
	 */
	public ConfirmDialog (int x, int y, int width, int height, String title,
			String message, String url)
	{
		super("CONFIRM");
		this.linkLabel = AppStrings.okLabel;
		this.height = height;
		this.y = y;
		this.width = width;
		this.x = x;
		this.title = title;
		this.message = message;
		this.url = url;
		this.panel = new ScrollingTextWidget (this.x, this.y,
				this.height - GameCanvas.getTopMargin(), this.width, this.message,
				this.title);
		
		this.okCommand = new Command (AppStrings.okLabel, Command.OK, 1);
	}
	
	/**
	 * Same as the first constructor but starts hidden and carries the markup tag and the two
	 * optional buttons; MarkupParser.parseAction builds dialogs this way.
	 */
	public ConfirmDialog (int x, int y, int width, int height, String title,
			String message, String url, String tag,
			ButtonSpec leftButton, ButtonSpec rightButton)
	{
		super("CONFIRM");
		this.linkLabel = AppStrings.okLabel;
		this.visible = false;
		this.leftButton = leftButton;
		this.rightButton = rightButton;
		this.tag = tag;
		this.height = height;
		this.y = y;
		this.width = width;
		this.x = x;
		this.title = title;
		this.message = message;
		this.url = url;
		this.panel = new ScrollingTextWidget (this.x, this.y,
				this.height - GameCanvas.getTopMargin(), this.width, this.message,
				this.title);
		
		this.okCommand = new Command (AppStrings.okLabel, Command.OK, 1);
	}
	
	/**
	 * Fills the whole canvas below the top margin, and the OK command is labelled with linkLabel
	 * rather than the default OK text.
	 */
	public ConfirmDialog (String title, String message, String url, String linkLabel,
			boolean removeBackOnShow)
	{
		super("CONFIRM");
		this.x = 0;
		this.y = 0;
		this.height = GameCanvas.getCanvasHeight() - GameCanvas.getTopMargin();
		this.width = GameCanvas.getCanvasWidth();
		this.title = title;
		this.message = message;
		this.url = url;
		this.linkLabel = linkLabel;
		this.okCommand = new Command (this.linkLabel, Command.OK, 1);
		this.removeBackOnShow = removeBackOnShow;
		this.panel = new ScrollingTextWidget (this.x, this.y,
				this.height, this.width, this.message, this.title);
	}
	
	public final void setAlignment (int textAlignment)
	{
		this.panel.alignFlags = textAlignment;
	}
	
	public final void paintContent (Graphics graphics)
	{
		// reset the color and font
		graphics.setColor(0xffffff);
		graphics.setFont(AppStrings.infoFont);
		
		// Reset on every paint so the canvas keeps repainting at the animation period.
		this.deadline = AppStrings.animationPeriod;
		
		if(this.loading)
		{
			this.paintMessage(graphics);
		}
		else
		{
		    if(this.panel != null)
		    {
		    	this.panel.paintContent(graphics);
		    }
		}
	}
	
	public final void paintMessage(Graphics g)
	{
		GameCanvas.getCanvasWidth();
		int screenHeight = GameCanvas.getCanvasHeight();
		int iconSize = 8;
		// Places the text above the vertical centre by the icon size plus one line. For example,
		// with a 320-pixel screen and a 16-pixel font, y = 160 - 24 = 136, and the text is drawn
		// at 138.
		int y = (screenHeight / 2) - (iconSize + AppStrings.infoFont.getHeight());
		
		//centered loading text
		g.setColor(0x49166d);
		g.setFont(AppStrings.titleFont);
		g.drawString(this.loadingText, (this.width / 2), y + 2, Graphics.HCENTER | Graphics.TOP);
		
		this.drawCells(g);
	}
	
	/**
	 * UP and DOWN scroll the panel and LEFT is ignored. RIGHT or FIRE follow the link and go back
	 * only for a plain dialog; when either button is set, they fall out of the switch and do
	 * nothing.
	 */
	public final void onKey (int keyCode)
	{
		// scrolling keys go to the text panel
		int action = GameCanvas.mapKeyCode(keyCode);
		
		switch(action)
		{
			case Canvas.UP:
			case Canvas.DOWN:
				this.panel.onKey(keyCode);
				return;
				
			case Canvas.LEFT:
				return;
				
			case Canvas.RIGHT:
			case Canvas.FIRE:
				if(this.leftButton != null || this.rightButton != null)
				{
					break;
				}
				
				this.openLink();
					
				GameCanvas.goBack(false);
				return;
			
			default:
				handleKey (keyCode);
				break;
		}
	}
	
    /**
     * Adds the commands that onHide later removes. With no left button only okCommand is shown.
     * With a left button it is added as EXIT, and the right button is added only when the left one
     * also exists.
     */
    public final void onShow()
    {
    	if (this.removeBackOnShow)
    	{
    		GameCanvas.removeBackCommand();
    	}

    	Command command;
    	
		if (this.leftButton != null)
		{
			this.leftCommand = new Command(this.leftButton.label, Command.EXIT, 1);
			GameCanvas.addMenuCommand(this.leftCommand);
			
			if (this.rightButton != null)
			{
				this.rightCommand = new Command(this.rightButton.label, Command.SCREEN, 1);
				command = this.rightCommand;
			}
			else
			{
				return;
			}
		}
		else
		{
			command = this.okCommand;
		}
		
		GameCanvas.addMenuCommand(command);		
	}
	
    /**
     * Removes the same commands onShow added, following the same branches, so the two must be
     * changed together.
     */
    public final void onHide()
    {
		Command command;
    	
		if (this.leftButton != null)
		{
			GameCanvas.removeMenuCommand(this.leftCommand);
			
			if (this.rightButton != null)
			{
				command = this.rightCommand;
			}
			else
			{
				return;
			}
		}
		else
		{
			command = this.okCommand;
		}
		
		GameCanvas.removeMenuCommand(command);
	}
	
	/**
	 * Buttons are matched by label text, so if both buttons share a label the left one wins; other
	 * commands go to Screen.
	 */
	public void commandAction (Command c, Displayable d)
	{
		if (this.leftButton != null && this.leftButton.label.equals (c.getLabel()))
		{
			this.handleAction(this.leftButton);
			
			return;
		}
		
		if(this.rightButton != null && this.rightButton.label.equals (c.getLabel()))
		{
			this.handleAction(this.rightButton);
			
			return;
		}
		
		super.commandAction (c, d);
	}
}
