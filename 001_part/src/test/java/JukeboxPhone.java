import stubserver.StubServer;
import java.util.function.Predicate;
import java.io.IOException;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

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

/**
 * The phone for the jukebox's tests: the jukebox MIDlet run in this JVM on MicroEmulator's default
 * device with the suite JAD's properties, its file system (JSR-75) a temporary folder holding a copy
 * of stubs/library. The MIDlet's state is static: one JVM per test class (see pom.xml).
 */
final class JukeboxPhone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    /** The phone's file system root folder; "//music/..." is music/... in it. */
    final Path root;
    /** The port the JAD's server URLs name; what runs before the MIDlet starts (e.g. a record store). */
    static int port = 1;
    static Callable<?> before;

    JukeboxPhone() throws Exception {
        this(true);
    }

    /** withLibrary: the phone holds stubs/library; settings: key, value, ... saved before the MIDlet starts. */
    JukeboxPhone(boolean withLibrary, String... settings) throws Exception {
        this(withLibrary, new String[0], settings);
    }

    /** files: path, text, ... written into the phone's file system after the library. */
    JukeboxPhone(boolean withLibrary, String[] files, String[] settings) throws Exception {
        root = Files.createTempDirectory("jukebox");
        if (withLibrary) {
            Path from = Paths.get("stubs/library");
            try (Stream<Path> tree = Files.walk(from)) {
                for (Path p : (Iterable<Path>) tree::iterator) {
                    Path to = root.resolve(from.relativize(p).toString());
                    if (Files.isDirectory(p)) {
                        Files.createDirectories(to);
                    } else {
                        Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        } else {
            Files.createDirectories(root.resolve("music"));
        }
        for (int i = 0; i < files.length; i += 2) {
            Files.write(root.resolve(files[i]), files[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        String text = new String(Files.readAllBytes(Paths.get("jad/suite.jad")), StandardCharsets.UTF_8);
        File jad = File.createTempFile("jukebox", ".jad");
        jad.deleteOnExit();
        Files.write(jad.toPath(), text.replace("${stub.port}", "" + port).getBytes(StandardCharsets.UTF_8));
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
            public boolean platformRequest(String url) { return false; }
        });
        emulator.initParams(new Vector<String>(Arrays.asList("--rms", "memory", "--usesystemclassloader",
                "--propertiesjad", jad.getAbsolutePath(), "JukeboxMIDlet")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        Map<String, String> fs = new HashMap<String, String>();
        fs.put("fsRoot", root.toString());
        new org.microemu.cldc.file.FileSystem().registerImplementation(fs);
        if (settings.length > 0) {
            saveSettings(settings);
        }
        if (before != null) {
            before.call();
        }
        emulator.initMIDlet(true);
    }

    /** Writes settings values (key, value, ...) as the jukebox keeps them (record store jukebox.settings). */
    static void saveSettings(String... kv) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(kv.length / 2);
        for (int i = 0; i < kv.length; i += 2) {
            out.writeUTF(kv[i]);
            out.writeChar('s');
            out.writeUTF(kv[i + 1]);
        }
        RecordStore rs = RecordStore.openRecordStore("jukebox.settings", true);
        rs.addRecord(bytes.toByteArray(), 0, bytes.size());
        rs.closeRecordStore();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The page on display (the content of ScreenManager.current). */
    static Object page() {
        Object current = ScreenManager.getInstance().current;
        return current instanceof PopupScreen ? ((PopupScreen) current).content : current;
    }

    static ListPage list() {
        return (ListPage) page();
    }

    /** Waits for a list page with this title; returns it. */
    static ListPage list(final String title) throws Exception {
        await("list " + title, 10000, () -> page() instanceof ListPage && title.equals(list().getTitle())
                && display().getCurrent() == list().getDisplayable());
        return list();
    }

    /** Waits for a message page with this title; returns its text. */
    static String message(final String title) throws Exception {
        await("message " + title, 10000, () -> page() instanceof InfoPage && !(page() instanceof ListPage)
                && title.equals(((InfoPage) page()).getTitle()) && display().getCurrent() == ((InfoPage) page()).getDisplayable());
        return ((InfoPage) page()).getText();
    }

    /** Waits for the player screen showing this track title. */
    static PlayerScreen player(final String track) throws Exception {
        await("player with " + track, 10000, () -> page() instanceof PlayerScreen
                && PlaylistScreen.getCurrentTrack() != null && track.equals(PlaylistScreen.getCurrentTrack().title)
                && MediaPlayerBase.getInstance().getState() == 2 && display().getCurrent() == ((PlayerScreen) page()).view.getDisplayable());
        return (PlayerScreen) page();
    }

    /** The titles of the shown list's entries, comma separated. */
    static String rows() {
        MediaSource list = list().getCurrentList();
        StringBuilder s = new StringBuilder();
        for (Track t : ((TrackList) list).tracks) {
            s.append(s.length() == 0 ? "" : ", ").append(t.getTitle());
        }
        return s.toString();
    }

    static void key(int code) throws Exception {
        display().keyPressed(code);
        display().keyReleased(code);
        Thread.sleep(100);
    }

    /** Selects the row with this title on the shown list (keys down, then fire). */
    static void select(final String title) throws Exception {
        await("row " + title, 10000, () -> (", " + rows() + ", ").contains(", " + title + ", ")
                && display().getCurrent() == list().getDisplayable());
        ListPage page = list();
        Track[] rows = ((TrackList) page.getCurrentList()).tracks;
        for (int i = 0; !rows[page.getSelectedIndex()].getTitle().equals(title); i++) {
            if (i > rows.length) {
                throw new AssertionError("no row " + title + " in " + rows());
            }
            key(DOWN);
        }
        key(FIRE);
    }

    /** Runs the command of the current screen that has this label, as a soft key does. */
    static void command(String label) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            Displayable d = display().getCurrent();
            for (Object c : ((Vector<?>) commands.invoke(d)).toArray()) {
                if (((Command) c).getLabel().equals(label)) {
                    display().commandAction((Command) c, d);
                    Thread.sleep(200);
                    return;
                }
            }
        }
        throw new AssertionError("no command " + label + " on " + page());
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
                Object page = page();
                throw new AssertionError("timed out waiting for " + what + " (on " + page
                        + (page instanceof InfoPage ? " " + ((InfoPage) page).getTitle() : "") + ")");
            }
            Thread.sleep(50);
        }
    }

    /** A file of the phone's file system ("music/jukebox/index.txt"). */
    Path file(String path) {
        return root.resolve(path);
    }

    String read(String path) throws Exception {
        return new String(Files.readAllBytes(file(path)), StandardCharsets.UTF_8);
    }

    // The shop's members (page engine tests): the stand-in server and the pages ShopBrowser shows.

    private static HttpServer shopServer;
    private static PageLoader lastPage;

    /** The URL of a path on the stand-in server, started on a free port at the first call. */
    static synchronized String shopUrl(String path) throws IOException {
        if (shopServer == null) shopServer = StubServer.start(0);
        return "http://127.0.0.1:" + shopServer.getAddress().getPort() + path;
    }

    /** Opens the shop on the path as the shop command does: a DownloadRequest that AppService starts. */
    static void openShop(String path) throws Exception {
        AppService.getInstance().startTask(new DownloadRequest("pl.shopLink", true, shopUrl(path)));
    }

    /** Waits for the shop to show a new loaded page (or an error page) with this title. */
    static PageLoader shopPage(final String title) throws Exception {
        await("shop page " + title, 15000, () -> ShopBrowser.getInstance().getPage() != lastPage
                && ShopBrowser.getInstance().getPage().handler.title.equals(title)
                && !ShopBrowser.getInstance().isBusy() && display().getCurrent() == ShopBrowser.getInstance().getCanvas());
        return lastPage = ShopBrowser.getInstance().getPage();
    }

    /** The page's text, runs joined by spaces. */
    static String text(BoxElement box) {
        if (box instanceof FallbackImage) return ((FallbackImage) box).text.trim();
        StringBuilder s = new StringBuilder();
        if (box instanceof Container) {
            for (Object child : ((Container) box).children) {
                String t = text((BoxElement) child);
                if (t.length() > 0) s.append(s.length() == 0 ? "" : " ").append(t);
            }
        }
        return s.toString();
    }

    /** The text run box that holds the text. */
    static FallbackImage run(BoxElement box, String text) {
        if (box instanceof FallbackImage && ((FallbackImage) box).text.trim().equals(text)) return (FallbackImage) box;
        if (box instanceof Container) {
            for (Object child : ((Container) box).children) {
                FallbackImage found = run((BoxElement) child, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Index of the page's first focusable item that passes the test. */
    static int item(PageLoader page, String what, Predicate<BoxElement> test) {
        for (int i = 0; page.getItem(i) != null; i++) {
            if (test.test((BoxElement) page.getItem(i))) return i;
        }
        throw new AssertionError("no item " + what);
    }

    /** Index of the link to a URL ending so. */
    static int link(PageLoader page, String urlEnd) {
        return item(page, urlEnd, e -> e instanceof GroupElement && e.state.getLink().url.endsWith(urlEnd));
    }

    /** Selects the item and presses FIRE on the shop's canvas. */
    static void fire(PageLoader page, int index) throws Exception {
        page.setSelectedIndex(index);
        key(FIRE);
    }

    // Downloads: a track's download from the shop and its progress page.

    /** From the shop's start page on display: opens the track's page and fires its download link. */
    static void download(String id, String title) throws Exception {
        PageLoader p = shopPage("Music shop");
        fire(p, link(p, "track?id=" + id));
        p = shopPage(title);
        fire(p, link(p, "/download/" + id));
    }

    /** Waits for the download page of a completed download (Continue offered). */
    static DownloadPage downloaded() throws Exception {
        await("download complete", 15000, () -> page() instanceof DownloadPage && ((DownloadPage) page()).getText().contains("100%")
                && ((DownloadPage) page()).hasCommand(AppCommand.CONTINUE) && display().getCurrent() == ((DownloadPage) page()).getDisplayable());
        return (DownloadPage) page();
    }
}
