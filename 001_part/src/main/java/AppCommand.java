/*
 * Defines the jukebox's menu and soft-key commands as shared constants, each carrying a text key
 * and an lcdui command type, and turns a command or a download request into its key and its
 * localised label. Code compares commands by reference, so two constants with the same key stay
 * separate commands.
 */
import javax.microedition.lcdui.Command;

/**
 * A command labelled by a text key; commands are told apart by identity.
 */
public class AppCommand {
	public static final AppCommand HOME = new AppCommand("cmd.home");
	public static final AppCommand ROOT_LIST = new AppCommand("cmd.rootList");
	public static final AppCommand SETTINGS = new AppCommand("cmd.settings");
	public static final AppCommand REPEAT_ONE = new AppCommand("cmd.repeatOne");
	public static final AppCommand REPEAT_ALL = new AppCommand("cmd.repeatAll");
	public static final AppCommand PLAY_ONCE = new AppCommand("cmd.playOnce");
	public static final AppCommand EXIT = new AppCommand("cmd.exit", Command.EXIT);
	public static final AppCommand HELP = new AppCommand("cmd.help", Command.HELP);
	public static final AppCommand FILTERED_TRACKS = new AppCommand("cmd.filteredTracks");
	/**
	 * NO_ACTION and NO_ACTION_ALT share the key "cmd.noAction" but are distinct objects, so a
	 * handler comparing by reference can tell them apart while both show the same label.
	 */
	public static final AppCommand NO_ACTION = new AppCommand("cmd.noAction");
	public static final AppCommand NO_ACTION_ALT = new AppCommand("cmd.noAction");
	public static final AppCommand RESTORE_VIEW = new AppCommand("cmd.restoreView");
	public static final AppCommand IDENTIFY = new AppCommand("cmd.identify");
	public static final AppCommand SHOW_LOG = new AppCommand("cmd.showLog");
	public static final AppCommand CLEAR_LOG = new AppCommand("cmd.clearLog");
	public static final AppCommand DELETE_SRL = new AppCommand("cmd.deleteSrl");
	public static final AppCommand PLAY = new AppCommand("cmd.play");
	public static final AppCommand RESUME = new AppCommand("cmd.resume");
	public static final AppCommand PAUSE = new AppCommand("cmd.pause");
	public static final AppCommand RESTART = new AppCommand("cmd.restart");
	public static final AppCommand STOP = new AppCommand("cmd.stop");
	public static final AppCommand NEXT = new AppCommand("cmd.next");
	public static final AppCommand PREVIOUS = new AppCommand("cmd.previous");
	public static final AppCommand DOWNLOAD = new AppCommand("cmd.download");
	public static final AppCommand FULL_SCREEN_ON = new AppCommand("cmd.fullScreenOn");
	public static final AppCommand FULL_SCREEN_OFF = new AppCommand("cmd.fullScreenOff");
	public static final AppCommand RANDOM_ON = new AppCommand("cmd.randomOn");
	public static final AppCommand RANDOM_OFF = new AppCommand("cmd.randomOff");
	public static final AppCommand CANCEL = new AppCommand("cmd.cancel", Command.CANCEL);
	public static final AppCommand BACK = new AppCommand("cmd.back", Command.BACK);
	public static final AppCommand CONTINUE = new AppCommand("cmd.continue");

	public final String key;
	/**
	 * Optional second text key, null unless the two-key constructor is used.
	 */
	public final String shortKey;
	/** lcdui command type (1 SCREEN, 2 BACK, 3 CANCEL, 4 OK, 5 HELP, 7 EXIT). */
	public final int type;

	/**
	 * Commands built without a type are SCREEN commands.
	 */
	public AppCommand(String key) {
		this(key, null, Command.SCREEN);
	}

	public AppCommand(String key, String shortKey) {
		this(key, shortKey, Command.SCREEN);
	}

	public AppCommand(String key, int type) {
		this(key, null, type);
	}

	/**
	 * All public constructors funnel here, filling in a null shortKey or the SCREEN type when
	 * omitted.
	 */
	private AppCommand(String key, String shortKey, int type) {
		this.key = key;
		this.shortKey = shortKey;
		this.type = type;
	}

	/** The text key of a command or download request. */
	public static String getKey(Object command) {
		if (command instanceof AppCommand)
			return ((AppCommand) command).key;
		if (command instanceof DownloadRequest)
			return ((DownloadRequest) command).labelKey;
		// Anything that is neither a command nor a download request yields its string form; a null
		// command gives the key "null".
		return String.valueOf(command);
	}

	/** The label shown for a command or download request, in the current language. */
	public static String getLabel(Object command) {
		if (command instanceof DownloadRequest)
			return ((DownloadRequest) command).getLabel();
		// AppContext.getText returns the key itself when the loaded language has no text for it,
		// so an unknown command shows its raw key, for example "cmd.home".
		return AppContext.getText(getKey(command));
	}
}
