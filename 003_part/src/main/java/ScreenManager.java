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
				((Canvas) canvas).repaint();
				final FormWrapper wrapper = (FormWrapper) screen; 
				showDisplayable(wrapper.displayable, wrapper.currentItem);
			} else {		
				canvas.setScreen( screen );			
				((Canvas) canvas).repaint();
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
}
