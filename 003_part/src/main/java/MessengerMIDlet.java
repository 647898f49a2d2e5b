import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The messenger's MIDlet base: loads the settings and strings, measures the screen, and hands over
 * to OzCommunicator, whose first updateState runs on a worker thread (the splash sleeps in it).
 */
public abstract class MessengerMIDlet extends MIDlet implements CommandListener, Runnable {

    /** The running MIDlet. */
    public static MIDlet midlet;
    public static MessengerMIDlet instance;

    public static Command startCommand;
    public static Command resumeCommand;
    public static Command exitCommand;

    /** The MIDlet's name as the JAD lists it (its MIDlet-n entry, else MIDlet-Name). */
    public static String appName;

    /** Idle counter of the MIDlet side; OzCommunicator zeroes it on every key. */
    public static int pollDelay;

    /** Width of the full-screen canvas. */
    public static int screenWidth;
    /** Content size of an item on a form (chat view). */
    public static int displayWidth;
    public static int displayHeight;
    /** Width of the title images put on forms. */
    public static int boxWidth;
    /** Width limits for truncated names. */
    public static int detailWidth;
    public static int labelWidth;
    public static int font;
    /** Height of a canvas shown with its commands (the sign-in screen). */
    public static int heightBudget;

    private boolean started;
    private OzCommunicator app;
    private boolean destroying;

    protected void startApp() {
        if (this.started) {
            // Back from the background.
            if (OzCommunicator.instance != null && OzCommunicator.instance.session != null) {
                OzCommunicator.instance.checkConnection();
                OzCommunicator.instance.refresh();
            }
            return;
        }
        this.started = true;
        midlet = instance = this;
        ScreenManager.setMidlet(this);
        Config.loadConfig();
        Config.readMdn();

        final Canvas canvas = ScreenManager.getCanvas();
        screenWidth = canvas.getWidth();
        final int fullHeight = canvas.getHeight();
        boxWidth = screenWidth - 8;
        displayWidth = screenWidth - 8;
        displayHeight = fullHeight - 3 * TextUtils.getSmallFont().getHeight();
        detailWidth = screenWidth;
        labelWidth = screenWidth;
        font = screenWidth;
        final Canvas probe = new Canvas() {
            protected void paint(final Graphics g) {
            }
        };
        heightBudget = probe.getHeight();
        appName = findName();

        LangStrings.reload();

        startCommand = new Command(LangStrings.getString(1030), Command.SCREEN, 1);
        resumeCommand = new Command(LangStrings.getString(36), Command.BACK, 1);
        exitCommand = new Command(LangStrings.getString(41), Command.EXIT, 1);

        this.app = new OzCommunicator();
        new Thread(this).start();
    }

    /** Worker thread: the first updateState builds the session and shows the first screens. */
    public void run() {
        this.app.updateState();
    }

    protected void pauseApp() {
        if (OzCommunicator.instance != null && OzCommunicator.instance.session != null) {
            OzCommunicator.instance.enterBackground();
        }
    }

    protected void destroyApp(final boolean unconditional) {
        this.destroying = true;
        if (OzCommunicator.instance != null && OzCommunicator.instance.session != null) {
            OzCommunicator.instance.onCommand(exitCommand, null);
        }
    }

    /** Leaves the application through OzCommunicator's shutdown, which ends in stopApp. */
    public final void exitApp() {
        if (OzCommunicator.instance != null && OzCommunicator.instance.session != null) {
            OzCommunicator.instance.onCommand(exitCommand, null);
        } else {
            stopApp();
        }
    }

    /** Called at the end of shutdown. */
    public final void stopApp() {
        if (!this.destroying) {
            this.destroying = true;
            notifyDestroyed();
        }
    }

    /** (null, null) means "proceed": OzCommunicator re-derives its state and shows the screen. */
    public void commandAction(final Command command, final Displayable displayable) {
        if (OzCommunicator.instance == null) {
            return;
        }
        if (command == null) {
            OzCommunicator.instance.updateState();
        } else {
            OzCommunicator.instance.onCommand(command, null);
        }
    }

    private String findName() {
        final String className = getClass().getName();
        for (int i = 1; i < 20; i++) {
            final String entry = getAppProperty("MIDlet-" + i);
            if (entry == null) {
                break;
            }
            final int comma = entry.indexOf(',');
            if (comma > 0 && entry.substring(entry.lastIndexOf(',') + 1).trim().equals(className)) {
                return entry.substring(0, comma).trim();
            }
        }
        return getAppProperty("MIDlet-Name");
    }
}
