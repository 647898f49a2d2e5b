/*
 * Builds a settings form from the current choices: the lists shown in the root list (only when
 * showArtistAndNewTracksSelection is set), random play (only when showRandom), language (only with
 * more than one) and font bold and size (only when showFontSelection is set). The random,
 * language, bold and size groups are built even when hidden, so the getters can read them either
 * way. Changing the language sends PlaylistScreen.langCommand to the handler on a new thread, then
 * rebuilds the form so its labels use the new language. fontChanged copies the chosen font into
 * ScreenManager.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

/**
 * The settings: lists shown in the root list, random play, language (a change is sent at once as
 * PlaylistScreen.langCommand) and, if offered, the font.
 */
public class SettingsPage extends InfoPage implements ItemStateListener {
	private final PlaylistScreen handler;
	private final String[] languages;
	private final boolean showRandom;
	private final boolean showFont;
	private final Form form;
	/**
	 * Back and help; each build adds them again so their labels follow the language.
	 */
	private final Object[] commands;
	javax.microedition.lcdui.ChoiceGroup lists;
	private javax.microedition.lcdui.ChoiceGroup random;
	javax.microedition.lcdui.ChoiceGroup language;
	private javax.microedition.lcdui.ChoiceGroup bold;
	private javax.microedition.lcdui.ChoiceGroup size;
	private static final int[] SIZES = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };

	public SettingsPage(PlaylistScreen handler, boolean showArtists, boolean showNewTracks, boolean isRandom,
			AppCommand back, AppCommand help, String[] languages, String lang, boolean showRandom, String helpId) {
		super(AppContext.getText("set.title"), helpId);
		this.handler = handler;
		// Commands fired from this page go to the playlist screen.
		this.listener = handler;
		this.languages = languages;
		this.showRandom = showRandom;
		this.showFont = AppContext.getInstance().settings.getBoolean("showFontSelection", false);
		form = new Form(title);
		displayable = form;
		// The form replaces the canvas built by PopupScreen, so it needs this page as its own
		// command listener for mapped commands to be fired.
		form.setCommandListener(this);
		form.setItemStateListener(this);
		commands = new Object[] { back, help };
		build(showArtists, showNewTracks, isRandom, lang, ScreenManager.forceBoldFont, ScreenManager.forcedFontSize);
	}

	private void build(boolean showArtists, boolean showNewTracks, boolean isRandom, String lang, boolean isBold,
			int fontSize) {
		// Clears an earlier build; every group is created anew below.
		form.deleteAll();
		form.setTitle(AppContext.getText("set.title"));
		if (AppContext.getInstance().settings.getBoolean("showArtistAndNewTracksSelection", false)) {
			lists = new javax.microedition.lcdui.ChoiceGroup(AppContext.getText("set.lists"), Choice.MULTIPLE);
			lists.append(AppContext.getText("pl.artists"), null);
			lists.append(AppContext.getText("pl.newTracks"), null);
			lists.setSelectedFlags(new boolean[] { showArtists, showNewTracks });
			form.append(lists);
		}
		random = new javax.microedition.lcdui.ChoiceGroup(AppContext.getText("set.random"), Choice.MULTIPLE);
		random.append(AppContext.getText("set.randomOn"), null);
		random.setSelectedIndex(0, isRandom);
		if (showRandom)
			form.append(random);
		language = new javax.microedition.lcdui.ChoiceGroup(AppContext.getText("set.language"), Choice.EXCLUSIVE);
		for (int i = 0; i < languages.length; i++) {
			language.append(AppContext.getText("lang." + languages[i]), null);
			// Selects the entry whose code matches lang.
			if (languages[i].equals(lang))
				language.setSelectedIndex(i, true);
		}
		if (languages.length > 1)
			form.append(language);
		bold = new javax.microedition.lcdui.ChoiceGroup(AppContext.getText("set.font"), Choice.MULTIPLE);
		bold.append(AppContext.getText("set.bold"), null);
		bold.setSelectedIndex(0, isBold);
		size = new javax.microedition.lcdui.ChoiceGroup(AppContext.getText("set.fontSize"), Choice.EXCLUSIVE);
		for (int i = 0; i < SIZES.length; i++) {
			size.append(AppContext.getText("set.fontSize." + i), null);
			if (SIZES[i] == fontSize)
				size.setSelectedIndex(i, true);
		}
		if (showFont) {
			form.append(bold);
			form.append(size);
		}
		// labels of the commands in the language now in use
		setCommands(commands);
	}

	public void itemStateChanged(Item item) {
		if (item == language)
			new Thread() {
				public void run() {
					try {
						// The handler acts on the new language first; the rebuild's arguments are
						// then read from the current groups before build clears the form, so the
						// other choices carry over.
						handler.handleCommand(PlaylistScreen.langCommand);
						// the labels in the new language
						build(showArtists(), showNewTracks(), isRandom(), getLanguage(), bold.isSelected(0),
								SIZES[Math.max(0, size.getSelectedIndex())]);
					} catch (Throwable e) {
						// Errors end only this thread and are logged.
						AppContext.log(871, e);
					}
				}
			}.start();
	}

	public String getLanguage() {
		int i = language.getSelectedIndex();
		// No selection (-1) or an index past the list gives null.
		return i >= 0 && i < languages.length ? languages[i] : null;
	}

	public boolean showArtists() {
		// When the lists group is hidden, the library's current setting is returned unchanged.
		return lists != null ? lists.isSelected(0) : PlaylistScreen.getLibrary().showArtists;
	}

	public boolean showNewTracks() {
		return lists != null ? lists.isSelected(1) : PlaylistScreen.getLibrary().showNewTracks;
	}

	public boolean isRandom() {
		return random.isSelected(0);
	}

	/** Applies the chosen font to ScreenManager; true if it differs from the one in use. */
	public boolean fontChanged() {
		boolean b = bold.isSelected(0);
		// No selection (-1) falls back to SIZES[0], the small size.
		int s = SIZES[Math.max(0, size.getSelectedIndex())];
		// e.g. bold unchanged but size going from medium to large gives true.
		boolean changed = b != ScreenManager.forceBoldFont || s != ScreenManager.forcedFontSize;
		ScreenManager.forceBoldFont = b;
		ScreenManager.forcedFontSize = s;
		return changed;
	}
}
