/*
 * Shows a scrollable list of child screens with a highlighted selection, a scrollbar when the list
 * is longer than the visible rows, and a marquee for a selected title that is too wide. Keys move
 * the selection or open the item: a "w" item hands its URL to the platform browser and exits, any
 * other is pushed as the next screen. While a remote menu is loading, paintContent registers and
 * then pulls a type 9 chunk whose position equals this menu's hash code to replace its items.
 * Extra commands are built from actions in onShow, removed in onHide and dispatched in
 * commandAction.
 */
package unnamed;

import com.lanbedex.ui.MSpotMIDlet;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class MenuScreen extends Screen {
	
	// This class represents a Menu container.
	// A menu can also have actions associated with it.
	
	// The list of contained visual spots.
	public Vector items = new Vector();
	/**
	 * topIndex is the first visible row; moveUp and moveDown keep selectedIndex between topIndex
	 * and topIndex + visibleRows - 1.
	 */
	public int selectedIndex = 0;
	public int topIndex = 0;
	
	public int visibleRows;
	public int rowHeight;
	public Vector actions = new Vector();
	
	public Command[] commandArray;
	
	public MenuScreen() {
		super("MENU");

		visibleRows = GameCanvas.getRowCount();
		rowHeight = GameCanvas.getRowHeight();
	}
	
	/**
	 * Only called when there are more items than rows, so items.size() is not zero. Example:
	 * rowHeight 20, 5 rows, 20 items gives a 100 px track, a 25 px bar, and with topIndex 10 the
	 * bar starts at 50.
	 */
	public final void drawScrollBar(Graphics g, int x, int y) {

		int scrollHeight = rowHeight * visibleRows;
		
		// calculate scrollbar
		int barHeight = visibleRows * scrollHeight / items.size();
		int barTop = topIndex * scrollHeight / items.size();
		
		fillGradient(g,
						ColorPalette.colorFor(11),
						ColorPalette.colorFor(12),
						x, y, 8, scrollHeight, false);
		
		fillGradient(g,
						ColorPalette.colorFor(13),
						ColorPalette.colorFor(14),
						x, y + barTop, 8, barHeight + 1, false);
		
		int restore = g.getColor();
		g.setColor(0);
		// draw the left and right borders of the bar.
		g.drawLine(x, y, x, y + scrollHeight);
		// The right border sits on the last pixel of the 8 px track.
		g.drawLine(x + 8 - 1, y, x + 8 - 1, y + scrollHeight);
		g.setColor(restore);
		
	}
	
	public final void drawItem(Graphics g, String text, boolean selected, int x, int y, int width, int height) {

		if (selected) {			
			fillGradient(g,
							ColorPalette.colorFor(21),
							ColorPalette.colorFor(22),
							x, y, width, height, true);
		}
		
		// draw text...
		g.setFont(AppStrings.mediumFont);
		g.setColor(selected ? 0xFFFFFF : 0x0);
		
		g.setFont(AppStrings.mediumFont);
		// Only the selected row scrolls a too-wide title; setting deadline keeps repaints coming
		// for the animation.
		if (selected && AppStrings.mediumFont.stringWidth(text) > (width - 5)) {
			drawMarquee(g, text, AppStrings.mediumFont, 5, y + ((height - AppStrings.mediumFont.getHeight()) / 2),
							(width - 5), AppStrings.mediumFont.getHeight() );
			deadline = AppStrings.animationPeriod;
		} else {
			g.drawString(AppStrings.truncateToWidth(AppStrings.mediumFont, text,
											(width - 5)),
								x + 5,
								y + ((height - AppStrings.mediumFont.getHeight()) / 2),
								Graphics.LEFT | Graphics.TOP);
		}
	}
	
	/**
	 * Peeks first so chunks of other types stay queued; a type 9 chunk is removed even when its
	 * position names another menu.
	 */
	public final void receiveItems() {
		
		Chunk it;
		if ( ((it = (Chunk)GameCanvas.peekItem()) != null) &&  (it.type == 9)) {
			MenuScreen newMenu;
			
			it = (Chunk)GameCanvas.pollItem();
			// If this is my menu....
			if ((it.position == hashCode())
				&& ((newMenu = it.section) != null)) {
				items = (newMenu).items;
				it.section = null;
				// Clearing registered makes the next timed paint call register again.
				registered = false;
				// keep the timer running until all the items get drawn...
				startTime = System.currentTimeMillis();
				
				GameCanvas.repaintCanvas();
				
			}
		}
	}
	
	public final void paintContent(Graphics g) {
		int startY = 0;
		int index = 0;
		
		// With a scrollbar the rows leave 8 px on the right for it.
		int width = (items.size() > visibleRows)
						? (GameCanvas.getCanvasWidth() - 8) : GameCanvas.getCanvasWidth();
		
		// Loading starts only after timeout ms since startTime, and only for a menu with a url.
		if ( (started) && (System.currentTimeMillis() - startTime > timeout) && (url != null)) {
			if (!registered) {
				register();
			} else {
				receiveItems();
			}
		}
		
		deadline = timeout + 1000L;

		
		for (Enumeration e = items.elements(); e.hasMoreElements();) {
			Screen item = (Screen)e.nextElement();
			
			// if the item is not in the visible range, just ignore it
			if ((index < topIndex) || (index >= (topIndex + visibleRows))) {	
				++index;
				continue;
			}
			
			// Sub-menus (screenName "MENU" or tag "M") get a separate ">" cell at the right edge.
			if (!(item.screenName.equals("MENU")) && !(item.tag.equals("M"))) {
				drawItem(g, item.title, selectedIndex == index,
									0, startY, width, rowHeight);
			} else {
				// This item navigates to a sub-menu
				int linkWidth = AppStrings.mediumFont.stringWidth(">") + 10;
				
				// this is a nice label
				drawItem(g, item.title, selectedIndex == index, 0, startY, width - linkWidth, rowHeight);
				
				// lay a link to other information
				drawItem(g, ">", selectedIndex == index,
									width - linkWidth, startY, linkWidth, rowHeight);
			}
			// keep incrementing row
			startY += rowHeight;
			++index;
		}
		
		if (items.size() > visibleRows) {
			//draw the scrollbar and corresponding page
			GameCanvas.getCanvasWidth();
			GameCanvas.getCanvasHeight();
			// Drawn at x = width, the 8 px reserved above.
			drawScrollBar(g, width, 0);
		}
	}
	

	public final void moveUp() {
		x = 0;
		--selectedIndex;
		if (selectedIndex < 0) {
			selectedIndex = 0;
		}
		if (selectedIndex < topIndex) {
			topIndex = selectedIndex;
		}
	}
	
	/**
	 * Example: 5 rows, topIndex 0, moving from row 4 to 5 sets topIndex to 1. On an empty list
	 * selectedIndex becomes -1; onKey checks isEmpty before using it.
	 */
	public final void moveDown() {
		x = 0;
		++selectedIndex;
		if (selectedIndex >= items.size()) {
			selectedIndex = items.size() - 1;
		}
		if (selectedIndex >= (topIndex + visibleRows)) {
			topIndex = selectedIndex - visibleRows + 1;
		}
	}
	
	public final void onKey(int keyCode) {
		
		// Keys are ignored during a screen transition.
		if (GameCanvas.isTransitioning()) {
			return;
		}
		
		
		// determine what the action was
		// a web item is opened in the platform browser,
		// otherwise, move to a new section represented by index
		
		int action = GameCanvas.mapKeyCode(keyCode);
		
		// FIRE, RIGHT and key codes 89 and 86 all open the selected item.
		if ((action == Canvas.FIRE) || (action == Canvas.RIGHT) || (keyCode == 89) || (keyCode == 86)) {
			try {
				if (!items.isEmpty()) {
					Screen item = (Screen)items.elementAt(selectedIndex);
					
					if (item.tag.equalsIgnoreCase("w")) {
						
						try {
							if (item.url != null) {
								
								// Absolute http URLs go out as they are; others are prefixed with
								// the base path set in onShow.
								if (item.url.startsWith("http")) {
									MSpotMIDlet.appMIDlet.platformRequest(item.url);
								} else {
									MSpotMIDlet.appMIDlet.platformRequest(GameCanvas.getBasePath() + item.url);
								}
								MSpotMIDlet.appMIDlet.notifyDestroyed();
								MSpotMIDlet.appMIDlet.quitApp();
							}
						} catch (Throwable t) {

						}
					} else {
						// The index is added to the playback path before navigating to the item.
						PlaybackStats.appendPathSegment(selectedIndex);
						GameCanvas.navigateTo(item);
					}
				}
				
			} catch (Exception e) {

			}

		} else if (action == Canvas.UP) {
			moveUp();
		} else if (action == Canvas.DOWN) {
			moveDown();		
		} else {
			Screen.handleKey(keyCode);
		}
		
		GameCanvas.repaintCanvas();
	}
	
	public final void onShow() {

		if (GameCanvas.isTrialMode() && title.equals(AppStrings.appName)) {
			title = title + " " + "Trial";
		}
		
		// change the base path in the case of a new relative url
		if (url != null) {
			GameCanvas.setBasePath(url.substring(0, url.lastIndexOf('/')));
		}
		// update contextual command
		GameCanvas.updateMenuCommands();
		if (!actions.isEmpty()) {	
			// Commands are rebuilt on each show in the same order as actions, so commandAction can
			// map a command back to its action by index.
			commandArray = new Command[actions.size()];
			
			for (int i = 0; i < actions.size(); i++) {
				ButtonSpec button = ((ButtonSpec)actions.elementAt(i));
				commandArray[i] = new Command(button.label,
												Command.SCREEN, 10);
				GameCanvas.addMenuCommand(commandArray[i]);
			}
		}
	}
	
	/**
	 * Removes the same Command objects created in onShow.
	 */
	public final void onHide() {
		if (!actions.isEmpty()) {
			for (int i = 0; i < actions.size(); i++) {
				GameCanvas.removeMenuCommand(commandArray[i]);
			}
		}
		GameCanvas.clearMenuCommands();
	}
	
	public void commandAction(Command c, Displayable d) {
		boolean posted = false;
		
		
		// A command not found among this menu's actions goes to Screen.commandAction.
		if (actions != null && !actions.isEmpty()) {
			for (int i = 0; i < actions.size(); i++) {
				if (c == commandArray[i]) {
					posted = true;
					handleAction((ButtonSpec)actions.elementAt(i));
				}
			}
		}
		
		if (!posted) {
			super.commandAction(c, d);
		}
	}
	
}
