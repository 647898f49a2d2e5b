import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.midlet.MIDlet;

/**
 * Keeps track of the current screen and shows it on the display.
 */
public final class ScreenManager {
	/** Canvas that draws the non-form screens. */
    public static MainCanvas canvas;
	/** Display of the MIDlet. */
    static private Display display;
	/** Storage for the MIDlet class. */
    static private MIDlet midlet;
	private static BaseScreen currentScreen;
	/** Initialized flag. */
	private static boolean initialized = false;

    /**
     * Updates the screen to the specified screen.
     *
     * @param screen New screen to set.
     */
    public final static void setScreen( final BaseScreen screen ) {
		if ( !initDisplay() ) {
			return;
		}

		// Setting the same screen again does nothing, not even a repaint.
		if (screen == currentScreen) {
			return; // already showing this screen
		} else {
			// Updates the screen instance
			currentScreen = screen;
			
			if (screen == null) {
				showDisplayable(null, null);
				return;
			} 
			
			/* Form based screens show their own displayable */
			if ( screen instanceof FormWrapper ) {
				// The canvas is detached so it stops drawing the previous screen while the form is
				// shown.
				canvas.setScreen(null);		
				canvas.repaint();
				final FormWrapper wrapper = (FormWrapper) screen; 
				showDisplayable(wrapper.displayable, wrapper.currentItem);
			} else {		
				canvas.setScreen( screen );			
				canvas.repaint();
				showDisplayable(canvas, null);
			}
		}
	}

    public final static boolean isScreenHidden() {
		if ( initDisplay() ) {
            Displayable now = display.getCurrent();
            // Hidden also when the display cannot be set up or no screen is set.
            if ( currentScreen != null && 
                 now != null && now.isShown()) {

            	return false; // screen is being shown
            }
		}
		return true; // screen can be unavailable

    }

	public final static boolean isCurrentScreen( final BaseScreen another ) {
		if (another == currentScreen) return true;
		return false;
	}

	public final static BaseScreen getScreen() {
		return currentScreen;
	}

    public final static void setMidlet( 
			final MIDlet midlet) {
		ScreenManager.midlet = midlet;
	}	

    public final static void setCurrentItem( Item item) {
		if ( initDisplay() ) {
            display.setCurrentItem( item );
        }
	}

	public final static Canvas getCanvas() {
	    if  ( initDisplay() ) {
          return canvas;
        }
		// Null when the display could not be set up.
		return null;
	}

    private final static void showDisplayable( final Displayable d, 
                                      final Item i) {
        // setCurrent is called only on a change, so a displayable already shown is not set again.
        if ( display.getCurrent() != d ) {
            display.setCurrent(d);
        }
        if ( i != null ) {
            try {
                 display.setCurrentItem(i);
            } catch (Exception e) {
                 // Catching exception while setting current Item
            }
        }
    }

	private final static boolean initDisplay() {
		if ( !initialized ) {
			// setMidlet must have been called first, because the lock is taken on the MIDlet; the
			// second check stops two threads from both creating the canvas.
			synchronized ( midlet ) {
				if (!initialized) {
					display = Display.getDisplay( midlet );
					
					// Returning before initialized is set makes the next call try again.
					if (midlet == null) return false;
					if (display == null) return false;
					canvas = new MainCanvas();
					initialized = true;
				}
			}
		}
		return initialized;
	}

	// ---- the jukebox's (001) members: one display manager for pages of PopupScreen ----
	private static ScreenManager jukebox;
	/** The page on display. */
	public Object current;
	public boolean hasHomeScreen = false;
	public boolean exitAllowed = true;
	/** Font forced by the settings (settings forceBoldFont, forcedFontSize). */
	public static boolean forceBoldFont = false;
	public static int forcedFontSize = javax.microedition.lcdui.Font.SIZE_MEDIUM;
	private static boolean busy = false;

	public static synchronized ScreenManager getInstance() {
		if (jukebox == null) {
			jukebox = new ScreenManager();
			Settings s = AppContext.getInstance().settings;
			forceBoldFont = s.getBoolean("forceBoldFont", false);
			forcedFontSize = s.getInt("forcedFontSize", javax.microedition.lcdui.Font.SIZE_MEDIUM);
		}
		return jukebox;
	}

	public ListPage createListPage(String helpId) {
		return new ListPage(helpId);
	}

	public PlayerScreen createPlayerScreen(Object back, PlaylistScreen handler) {
		return new PlayerScreen(back, handler);
	}

	public void applyStyle(Object target, Object style) {
		if (target instanceof PopupScreen)
			((PopupScreen) target).setTitleStyle(style);
	}

	/**
	 * Shows a page; current is then the PopupScreen shown, whose content is the page (the player is
	 * shown in a PopupScreen of its own). Anything else (the handler as home screen) has no page.
	 */
	public void show(Object panel) {
		if (panel instanceof PlayerScreen)
			panel = ((PlayerScreen) panel).view;
		if (panel instanceof PopupScreen) {
			current = panel;
			Display.getDisplay(midlet).setCurrent(((PopupScreen) panel).getDisplayable());
		}
	}

	public void showMessage(String title, String text, Object left, Object right, CommandListener listener) {
		show(new InfoPage(title, text, left, right, listener));
	}

	public boolean isBusy() {
		return busy;
	}

	public static void setBusy(boolean on) {
		busy = on;
	}

	/** Tracks play on by themselves (JAD autoPlay). */
	public boolean isAutoPlay() {
		return AppContext.getInstance().settings.getBoolean("autoPlay", false);
	}

	/** m:ss */
	public static String formatTime(int seconds) {
		if (seconds < 0)
			seconds = 0;
		int s = seconds % 60;
		return seconds / 60 + (s < 10 ? ":0" : ":") + s;
	}

	public void resetIdleTimer() {
	}

	/** A font by name ("small|medium|large" + "Bold|Italic" + "Font"), bold and size as the settings force. */
	public static javax.microedition.lcdui.Font getFont(String name) {
		int style = javax.microedition.lcdui.Font.STYLE_PLAIN;
		if (name.indexOf("Bold") >= 0 || forceBoldFont)
			style |= javax.microedition.lcdui.Font.STYLE_BOLD;
		if (name.indexOf("Italic") >= 0)
			style |= javax.microedition.lcdui.Font.STYLE_ITALIC;
		int size = forcedFontSize;
		if (name.startsWith("small"))
			size = javax.microedition.lcdui.Font.SIZE_SMALL;
		else if (name.startsWith("large"))
			size = javax.microedition.lcdui.Font.SIZE_LARGE;
		return javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL, style, size);
	}
}
