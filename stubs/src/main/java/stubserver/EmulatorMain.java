/*
 * Stand-in host start, not part of the phone program: opens MicroEmulator's window
 * (org.microemu.app.Main) on the suite's JAD so that its launcher starts the MIDlet picked in the list.
 * MicroEmulator 2.0.4 loads a JAD named on its command line again each time the launcher starts a
 * MIDlet, which rebuilds the list and so always starts MIDlet-1. Once the suite is loaded, this clears
 * that command-line name, and the launcher starts the selected entry of the suite already loaded.
 */
package stubserver;

import org.microemu.app.Common;
import org.microemu.app.Main;

import java.lang.reflect.Field;

public final class EmulatorMain {

    public static void main(String[] args) throws Exception {
        Main.main(args);
        Field instance = Common.class.getDeclaredField("instance");
        Field midletUrl = Common.class.getDeclaredField("midletClassOrUrl");
        instance.setAccessible(true);
        midletUrl.setAccessible(true);
        midletUrl.set(instance.get(null), null);
    }
}
