/*
 * Stand-in host start, not part of the phone program: opens MicroEmulator's window
 * (org.microemu.app.Main) on the suite's JAD so that its launcher starts the MIDlet picked in the list.
 * MicroEmulator 2.0.4 loads a JAD named on its command line again each time the launcher starts a
 * MIDlet, which rebuilds the list and so always starts MIDlet-1. Once the suite is loaded, this clears
 * that command-line name, and the launcher starts the selected entry of the suite already loaded.
 * As a phone starts a MIDlet afresh, the suite is loaded again in a new class loader when a MIDlet
 * ends (MicroEmulator would start the same classes again, their statics as the MIDlet left them),
 * and the threads the ended MIDlet left running are stopped, as a phone ends them with it.
 * As a phone's keypad, a key whose press a native screen (Form, List, Alert) took, e.g. to fire a
 * command, is not handed on to the screen that follows (MicroEmulator hands its release to the
 * screen current by then, such as the canvas the command shows).
 * MicroEmulator's soft-key menu shows the screen under it again before it reads the entry picked, and
 * showing that screen (on MicroEmulator's event thread) fills the menu anew with its first entry
 * selected, so at times the first entry ran instead of the one picked: the entry is read first.
 */
package stubserver;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Common;
import org.microemu.app.Main;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.impl.ui.CommandManager;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Screen;
import java.awt.EventQueue;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

public final class EmulatorMain {

    public static void main(String[] args) throws Exception {
        Main.main(args);
        Field instance = Common.class.getDeclaredField("instance");
        Field midletUrl = Common.class.getDeclaredField("midletClassOrUrl");
        Field context = Common.class.getDeclaredField("emulatorContext");
        instance.setAccessible(true);
        midletUrl.setAccessible(true);
        context.setAccessible(true);
        Object common = instance.get(null), host = context.get(common);
        String jad = (String) midletUrl.get(common);
        midletUrl.set(common, null);
        MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, (proxy, method, a) -> {
                    Object result = method.invoke(emulator, a);
                    if (method.getName().equals("notifyDestroyed")) {
                        // On the window's thread: a key released while no MIDlet is current is lost to
                        // MicroEmulator, which then takes the key's next press for a repeat.
                        EventQueue.invokeLater(() -> {
                            Common.openMIDletUrlSafe(jad);
                            try {
                                midletUrl.set(common, null);
                            } catch (IllegalAccessException e) {
                                throw new IllegalStateException(e);
                            }
                            // As a phone ends a MIDlet with its threads (MicroEmulator only waits for
                            // them): the ended MIDlet's threads and timers, run as MIDletThreads, are stopped.
                            for (Thread t : Thread.getAllStackTraces().keySet()) {
                                if (t instanceof MIDletThread) {
                                    t.stop();
                                }
                            }
                        });
                    }
                    return result;
                }));
        Field input = host.getClass().getDeclaredField("inputMethod");
        Field held = J2SEInputMethod.class.getDeclaredField("repeatModeKeyCodes");
        input.setAccessible(true);
        held.setAccessible(true);
        Keypad keypad = new Keypad();
        keypad.held = (List<?>) held.get(keypad);
        input.set(host, keypad);
        Field menu = CommandManager.class.getDeclaredField("menuList"), entries = CommandManager.class.getDeclaredField("menuCommands");
        Field under = CommandManager.class.getDeclaredField("previous"), listener = CommandManager.class.getDeclaredField("menuCommandListener");
        Field.setAccessible(new Field[] {menu, entries, under, listener}, true);
        CommandManager manager = CommandManager.getInstance();
        CommandListener pick = (c, d) -> {
            try {
                Command entry = c.getCommandType() == Command.BACK ? null : (Command) ((Vector<?>) entries.get(manager))
                        .elementAt(((javax.microedition.lcdui.List) d).getSelectedIndex());
                Displayable screen = (Displayable) under.get(manager);
                DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
                da.setCurrent(screen);
                if (entry != null) {
                    da.commandAction(entry, screen);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        };
        listener.set(manager, pick);
        if (menu.get(manager) != null) {
            ((javax.microedition.lcdui.List) menu.get(manager)).setCommandListener(pick);
        }
    }

    private static final class Keypad extends J2SEInputMethod {
        private List<?> held;
        private J2SEButton taken;

        public void buttonPressed(J2SEButton button, char keyChar) {
            MIDletAccess ma = MIDletBridge.getMIDletAccess();
            DisplayAccess da = ma == null ? null : ma.getDisplayAccess();
            if (button != taken) {
                taken = da != null && da.getCurrent() instanceof Screen ? button : null;
            }
            super.buttonPressed(button, keyChar);
        }

        public void buttonReleased(J2SEButton button, char keyChar) {
            if (button == null || button != taken) {
                super.buttonReleased(button, keyChar);
            } else {
                held.remove(Integer.valueOf(keyChar != 0 ? keyChar : button.getKeyCode()));
                taken = null;
            }
        }
    }
}
