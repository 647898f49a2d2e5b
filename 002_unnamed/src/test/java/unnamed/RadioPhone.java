package unnamed;

import com.lanbedex.ui.MSpotMIDlet;
import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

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

import stubserver.RadioServer;
import stubserver.StubServer;

/**
 * The phone for the radio's tests: the stand-in server on a free port and the radio MIDlet run in
 * this JVM on MicroEmulator's default device, as org.microemu.app.Headless runs it, with the JAD's
 * properties (its link pointing at that port). Each test class gets its own JVM (see pom.xml).
 */
final class RadioPhone {
    /** Default device key codes. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    final HttpServer server;
    final int port;
    /** URLs handed to the phone's browser through platformRequest. */
    final Vector<String> browsed = new Vector<String>();
    /** Requests to the radio server: path and query, and their headers. */
    final Vector<String> requests = new Vector<String>();
    final Vector<Headers> headers = new Vector<Headers>();

    RadioPhone(String jad) throws Exception {
        this(jad, new RadioServer(), null);
    }

    /**
     * radio: what answers under /radio/ (the stand-in, or a test's variant of it); clientId: an
     * X_MSPOT_ID already stored on the phone (RMS record 6), or null.
     */
    RadioPhone(String jad, HttpHandler radio, String clientId) throws Exception {
        this.server = StubServer.start(0);
        this.port = server.getAddress().getPort();
        server.removeContext("/radio/");
        server.createContext("/radio/", radio).getFilters().add(new Filter() {
            public void doFilter(HttpExchange ex, Chain chain) throws java.io.IOException {
                headers.add(ex.getRequestHeaders());
                requests.add(ex.getRequestURI().toString());
                chain.doFilter(ex);
            }

            public String description() {
                return "records the radio's requests";
            }
        });
        String text = new String(Files.readAllBytes(new File("jad/" + jad).toPath()), StandardCharsets.UTF_8);
        File file = File.createTempFile("radio", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), text.replace("${stub.port}", String.valueOf(port)).getBytes(StandardCharsets.UTF_8));
        String midlet = text.replaceAll("(?s).*MIDlet-1:[^,]*,[^,]*,\\s*(\\S+).*", "$1");
        Common emulator = new Common(new EmulatorContext() {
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
        emulator.initParams(new Vector<String>(Arrays.asList("--rms", "memory", "--usesystemclassloader",
                "--propertiesjad", file.getAbsolutePath(), midlet)),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        if (clientId != null) {
            RecordStore store = RecordStore.openRecordStore(MusicVarStore.VARIABLE_STORE_NAME, true);
            for (int i = 1; i <= 14; i++) {
                store.addRecord(i == 6 ? clientId.getBytes() : null, 0, i == 6 ? clientId.length() : 0);
            }
            store.closeRecordStore();
        }
        emulator.initMIDlet(true);
    }

    /** Waits for a request to the radio server whose path and query contain this text; its index. */
    int request(final String part, long ms) throws Exception {
        final int[] found = {-1};
        await("request " + part, ms, () -> {
            for (int i = 0; i < requests.size(); i++) {
                if (requests.get(i).contains(part)) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    static byte[] record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore(MusicVarStore.VARIABLE_STORE_NAME, false);
        try {
            return store.getRecord(id);
        } finally {
            store.closeRecordStore();
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static GameCanvas canvas() {
        return (GameCanvas) display().getCurrent();
    }

    static Screen page() {
        return canvas().currentPage;
    }

    static void key(int code) throws Exception {
        DisplayAccess display = display(); // the release goes where the press went, though the press may end the radio
        display.keyPressed(code);
        display.keyReleased(code);
        Thread.sleep(100);
    }

    /**
     * Runs the command of the current screen that has this label, as a soft key does; waits up to
     * 5 s for it, as a page's commands come with its onShow, just after it becomes current.
     */
    static void command(String label) throws Exception {
        Displayable d = display().getCurrent();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (Object c : ((Vector<?>) commands.invoke(d)).toArray()) {
                if (((Command) c).getLabel().equals(label)) {
                    display().commandAction((Command) c, d);
                    Thread.sleep(100);
                    return;
                }
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** The labels of the current screen's commands, each between '|'. */
    static String labels() throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        StringBuilder s = new StringBuilder("|");
        for (Object c : (Vector<?>) commands.invoke(display().getCurrent())) {
            s.append(((Command) c).getLabel()).append('|');
        }
        return s.toString();
    }

    /** Waits up to ms for the condition; fails with what was awaited. */
    static void await(String what, long ms, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (RuntimeException e) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Waits for the menu page with this title (the root menu's is the app name). */
    static MenuScreen menu(final String title) throws Exception {
        await("menu " + title, 15000, () -> page() instanceof MenuScreen && title.equals(page().title)
                && !GameCanvas.isTransitioning() && canvas().dataThread != null);
        return (MenuScreen) page();
    }

    static String rows(MenuScreen menu) {
        StringBuilder s = new StringBuilder();
        for (Object item : menu.items) {
            s.append(s.length() == 0 ? "" : ", ").append(((Screen) item).title);
        }
        return s.toString();
    }

    /** From the home menu: Stations, then the row; waits for its first track's panel. */
    static TrackScreen play(int row, final String firstTitle) throws Exception {
        menu(AppStrings.appName);
        key(FIRE);
        menu("Stations");
        for (int i = 0; i < row; i++) {
            key(DOWN);
        }
        key(FIRE);
        await("now playing " + firstTitle, 10000, () -> firstTitle.equals(item("title").trackTitle));
        return (TrackScreen) page();
    }

    /** The now-playing panel with this name ("title", "1", a sponsor's id) of the current page. */
    static MediaScreen item(String name) {
        for (Object item : ((TrackScreen) page()).panels) {
            if (name.equals(((MediaScreen) item).name)) {
                return (MediaScreen) item;
            }
        }
        return null;
    }

    void stop() {
        server.stop(0);
    }

    static MSpotMIDlet midlet() {
        return MSpotMIDlet.appMIDlet;
    }
}
