/**
 * A command labelled by a text key; commands are told apart by identity.
 */
public class Command2 {
	public static final Command2 HOME = new Command2("cmd.home");
	public static final Command2 ROOT_LIST = new Command2("cmd.rootList");
	public static final Command2 SETTINGS = new Command2("cmd.settings");
	public static final Command2 REPEAT_ONE = new Command2("cmd.repeatOne");
	public static final Command2 REPEAT_ALL = new Command2("cmd.repeatAll");
	public static final Command2 PLAY_ONCE = new Command2("cmd.playOnce");
	public static final Command2 EXIT = new Command2("cmd.exit", 7);
	public static final Command2 HELP = new Command2("cmd.help", 5);
	public static final Command2 FILTERED_TRACKS = new Command2("cmd.filteredTracks");
	public static final Command2 NO_ACTION = new Command2("cmd.noAction");
	public static final Command2 NO_ACTION_ALT = new Command2("cmd.noAction");
	public static final Command2 RESTORE_VIEW = new Command2("cmd.restoreView");
	public static final Command2 IDENTIFY = new Command2("cmd.identify");
	public static final Command2 SHOW_LOG = new Command2("cmd.showLog");
	public static final Command2 CLEAR_LOG = new Command2("cmd.clearLog");
	public static final Command2 DELETE_SRL = new Command2("cmd.deleteSrl");
	public static final Command2 PLAY = new Command2("cmd.play");
	public static final Command2 RESUME = new Command2("cmd.resume");
	public static final Command2 PAUSE = new Command2("cmd.pause");
	public static final Command2 RESTART = new Command2("cmd.restart");
	public static final Command2 STOP = new Command2("cmd.stop");
	public static final Command2 NEXT = new Command2("cmd.next");
	public static final Command2 PREVIOUS = new Command2("cmd.previous");
	public static final Command2 DOWNLOAD = new Command2("cmd.download");
	public static final Command2 FULL_SCREEN_ON = new Command2("cmd.fullScreenOn");
	public static final Command2 FULL_SCREEN_OFF = new Command2("cmd.fullScreenOff");
	public static final Command2 RANDOM_ON = new Command2("cmd.randomOn");
	public static final Command2 RANDOM_OFF = new Command2("cmd.randomOff");
	public static final Command2 CANCEL = new Command2("cmd.cancel", 3);
	public static final Command2 BACK = new Command2("cmd.back", 2);
	public static final Command2 CONTINUE = new Command2("cmd.continue");

	public final String key;
	public final String shortKey;
	/** lcdui command type (1 SCREEN, 2 BACK, 3 CANCEL, 4 OK, 5 HELP, 7 EXIT). */
	public final int type;

	public Command2(String key) {
		this(key, null, 1);
	}

	public Command2(String key, String shortKey) {
		this(key, shortKey, 1);
	}

	public Command2(String key, int type) {
		this(key, null, type);
	}

	private Command2(String key, String shortKey, int type) {
		this.key = key;
		this.shortKey = shortKey;
		this.type = type;
	}

	/** The text key of a command or download request. */
	public static String getKey(Object command) {
		if (command instanceof Command2)
			return ((Command2) command).key;
		if (command instanceof DownloadRequest)
			return ((DownloadRequest) command).labelKey;
		return String.valueOf(command);
	}

	/** The label shown for a command or download request, in the current language. */
	public static String getLabel(Object command) {
		if (command instanceof DownloadRequest)
			return ((DownloadRequest) command).getLabel();
		return AppContext.getText(getKey(command));
	}
}
