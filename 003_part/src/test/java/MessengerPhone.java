import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import stubserver.StubServer;

/**
 * The phone for the messenger's tests: the stand-in server on a free port and the Messenger MIDlet
 * (MIDlet-2 of jad/suite.jad, its server URL pointing at that port) run in this JVM on
 * MicroEmulator's default device with record stores in memory. The MIDlet runs in MicroEmulator's
 * MIDlet class loader (which serves its resources, as the phone does), so the tests reach its
 * classes through call/get. The MIDlet's state is static: each test class needs its own JVM.
 */
final class MessengerPhone {
    /** Default device key codes. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final HttpServer server;
    final int port;
    /** URLs handed to the phone's browser through platformRequest. */
    final Vector<String> browsed = new Vector<String>();
    private final Common emulator;

    MessengerPhone() throws Exception {
        server = StubServer.start(0);
        port = server.getAddress().getPort();
        String text = new String(Files.readAllBytes(new File("jad/suite.jad").toPath()), StandardCharsets.UTF_8);
        File file = File.createTempFile("messenger", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), text.replace("${stub.port}", String.valueOf(port)).getBytes(StandardCharsets.UTF_8));
        String midlet = text.replaceAll("(?s).*MIDlet-2:[^,]*,[^,]*,\\s*(\\S+).*", "$1");
        emulator = new Common(new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
            public boolean platformRequest(String url) { browsed.add(url); return false; }
        });
        String classes = new File(ScreenManager.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        emulator.initParams(new Vector<String>(Arrays.asList("--rms", "memory", "--appclasspath", classes,
                "--propertiesjad", file.getAbsolutePath(), midlet)),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
    }

    /** Starts the MIDlet again, as the phone does after it exited; the record stores stay. */
    void restart() {
        emulator.initMIDlet(true);
    }

    /** The MIDlet's class of this name. */
    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    /** Calls the MIDlet's static method (Integer, Short and Boolean arguments as int, short, boolean). */
    static Object call(String cls, String method, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i] instanceof Integer ? int.class : args[i] instanceof Short ? short.class
                    : args[i] instanceof Boolean ? boolean.class : args[i].getClass();
        }
        java.lang.reflect.Method m = type(cls).getMethod(method, types);
        // Method handles, not Method.invoke: reflection's generated accessors fail in the MIDlet's loader.
        try {
            return MethodHandles.publicLookup().unreflect(m).invokeWithArguments(args);
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new Exception(t);
        }
    }

    /** Calls a method of the MIDlet's object (Integer arguments as int). */
    static Object invoke(Object object, String method, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i] instanceof Integer ? int.class : args[i].getClass();
        }
        try {
            return MethodHandles.publicLookup().unreflect(object.getClass().getMethod(method, types))
                    .bindTo(object).invokeWithArguments(args);
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new Exception(t);
        }
    }

    /** The MIDlet's static field. */
    static Object get(String cls, String field) throws Exception {
        return get(type(cls).getField(field), null);
    }

    /** A field of the MIDlet's object (null: a static field). */
    static Object get(java.lang.reflect.Field field, Object object) throws Exception {
        try {
            return object == null ? MethodHandles.publicLookup().unreflectGetter(field).invoke()
                    : MethodHandles.publicLookup().unreflectGetter(field).invoke(object);
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new Exception(t);
        }
    }

    /** Whether the object is an instance of the MIDlet's class of this name. */
    static boolean is(Object o, String cls) throws Exception {
        return o != null && type(cls).isInstance(o);
    }

    /** The MIDlet's screen shown on its canvas (ScreenManager). */
    static Object screen() throws Exception {
        return call("ScreenManager", "getScreen");
    }

    /** Runs the command of the displayable shown that has this label, as its menu does. */
    static void command(String label) throws Exception {
        Displayable d = display().getCurrent();
        java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(d)) {
            if (((Command) c).getLabel().equals(label)) {
                display().commandAction((Command) c, d);
                Thread.sleep(100);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** Types on the phone's keypad: each group of digits is one letter, with a pause after it. */
    static void keys(String groups) throws Exception {
        for (String group : groups.split(" ")) {
            for (char c : group.toCharArray()) {
                key(c);
            }
            // the screen's thread commits a pending tap 1 s after it, looking every 0.5 s
            Thread.sleep(1700);
        }
    }

    /** Stores the account for auto sign-in and lets the MIDlet proceed from the sign-in screen. */
    static void autoSignIn(String user, String password) throws Exception {
        call("Config", "setString", (short) 101, user);
        call("Config", "setString", (short) 102, password);
        call("Config", "setBoolean", (short) 118, true);
        call("Config", "setBoolean", (short) 124, true);
        ((javax.microedition.lcdui.CommandListener) MIDletBridge.getCurrentMIDlet()).commandAction(null, null);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** A key press and release on the displayable shown (MainCanvas acts on the release). */
    static void key(int code) throws Exception {
        display().keyPressed(code);
        display().keyReleased(code);
        Thread.sleep(100);
    }

    /** Waits up to ms for the condition; fails with what was awaited. */
    static void await(String what, long ms, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (RuntimeException e) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (showing " + screen() + ")");
            }
            Thread.sleep(50);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    void stop() {
        server.stop(0);
    }
}
