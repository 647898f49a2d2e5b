import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.midlet.MIDlet;

/**
 * The jukebox's context: settings, texts in the chosen language, the log, storage and files (JSR-75).
 */
public class AppContext {
	private static AppContext instance;

	public final MIDlet midlet;
	public Settings settings;

	/** Texts of the loaded language; reloaded when values.language changes. */
	private Hashtable texts = new Hashtable();
	private String loadedLanguage;
	private final StringBuffer log = new StringBuffer();

	public AppContext(MIDlet midlet) {
		this.midlet = midlet;
		instance = this;
		settings = new Settings(this);
		checkLanguage();
	}

	public static AppContext getInstance() {
		return instance;
	}

	/** A JAD attribute of the suite. */
	public String getProperty(String name) {
		return midlet.getAppProperty(name);
	}

	// ---- texts ----

	/** The language in use: values.language, else the first configured one, else "en". */
	public String getLanguage() {
		String lang = (String) settings.values.get("language");
		if (lang == null)
			lang = (String) settings.config.get("language.1");
		return lang != null ? lang : "en";
	}

	/** Loads the texts of the language in use when it differs from the loaded one. */
	public synchronized void checkLanguage() {
		String lang = getLanguage();
		if (lang.equals(loadedLanguage))
			return;
		Hashtable table = new Hashtable();
		try {
			InputStream in = getClass().getResourceAsStream("/texts_" + lang + ".txt");
			if (in == null)
				in = getClass().getResourceAsStream("/texts_en.txt");
			byte[] data = LocalFile.readAll(in);
			parseTexts(new String(data, "UTF-8"), table);
		} catch (Exception e) {
			log(802, e);
		}
		texts = table;
		loadedLanguage = lang;
	}

	/** key=value lines; # starts a comment; \n in a value is a line break. */
	static void parseTexts(String text, Hashtable table) {
		int pos = 0;
		while (pos < text.length()) {
			int end = text.indexOf('\n', pos);
			if (end < 0)
				end = text.length();
			String line = text.substring(pos, end).trim();
			pos = end + 1;
			int eq = line.indexOf('=');
			if (line.startsWith("#") || eq <= 0)
				continue;
			StringBuffer value = new StringBuffer(line.substring(eq + 1));
			for (int i = 0; i < value.length() - 1; i++)
				if (value.charAt(i) == '\\' && value.charAt(i + 1) == 'n') {
					value.deleteCharAt(i + 1);
					value.setCharAt(i, '\n');
				}
			table.put(line.substring(0, eq).trim(), value.toString());
		}
	}

	public static String getText(String key) {
		AppContext c = getInstance();
		c.checkLanguage();
		String v = (String) c.texts.get(key);
		return v != null ? v : key;
	}

	/** The text with {0}, {1}, ... replaced by args. */
	public static String getText(String key, String[] args) {
		String text = getText(key);
		for (int i = 0; args != null && i < args.length; i++) {
			String mark = "{" + i + "}";
			int at;
			while ((at = text.indexOf(mark)) >= 0)
				text = text.substring(0, at) + args[i] + text.substring(at + mark.length());
		}
		return text;
	}

	public static boolean hasText(String key) {
		AppContext c = getInstance();
		c.checkLanguage();
		return key != null && c.texts.get(key) != null;
	}

	// ---- log ----

	public static boolean isLoggingEnabled() {
		return getInstance().settings.getBoolean("logging", false);
	}

	public static void log(int code) {
		log(code, (Throwable) null, null);
	}

	public static void log(String text) {
		getInstance().append(text);
	}

	public static void log(int code, String text) {
		log(code, (Throwable) null, text);
	}

	public static void log(int code, Throwable e) {
		log(code, e, null);
	}

	public static void log(int code, Throwable e, String text) {
		getInstance().append(code + (e != null ? " " + e : "") + (text != null ? " " + text : ""));
	}

	public static void logError(int code, Throwable e) {
		log(code, e, null);
	}

	public static void logError(int code, Throwable e, String text) {
		log(code, e, text);
	}

	public static void report(int code, Throwable e) {
		log(code, e, null);
	}

	private synchronized void append(String line) {
		log.append(line).append('\n');
		// keeps the last 4000 characters
		if (log.length() > 4000)
			log.delete(0, log.length() - 4000);
	}

	public synchronized String getLog() {
		return log.toString();
	}

	public synchronized void clearLog() {
		log.setLength(0);
	}

	// ---- storage and files ----

	/** Storage: the file system roots. */
	public AppContext getStorage() {
		return this;
	}

	/** Roots of the file system ("music/", ...). */
	public static String[] listRoots() {
		Vector v = new Vector();
		for (Enumeration e = FileSystemRegistry.listRoots(); e.hasMoreElements();)
			v.addElement(e.nextElement());
		String[] roots = new String[v.size()];
		v.copyInto(roots);
		return roots;
	}

	/** The first of the first 'count' roots with 'bytes' free, as a "//root/" path, or null if none has room. */
	public String findVolume(long bytes, int count) {
		String[] roots = listRoots();
		for (int i = 0; i < roots.length && i < count; i++) {
			try {
				FileConnection fc = (FileConnection) Connector.open("file:///" + roots[i], Connector.READ);
				try {
					if (fc.availableSize() >= bytes)
						return "//" + roots[i];
				} finally {
					fc.close();
				}
			} catch (Exception e) {
				log(803, e);
			}
		}
		return null;
	}

	/** True if files on the first root can be written, so a download can be appended to. */
	public boolean canAppendFiles() {
		String[] roots = listRoots();
		if (roots.length == 0)
			return false;
		try {
			FileConnection fc = (FileConnection) Connector.open("file:///" + roots[0], Connector.READ);
			try {
				return fc.canWrite();
			} finally {
				fc.close();
			}
		} catch (Exception e) {
			return false;
		}
	}

	public LocalFile getFile(String path) {
		return new LocalFile(path);
	}

	/** The stored copy of a page document (the page engine's cache entry); invalidate deletes it. */
	public LocalFile getCache(String document) {
		return getFile(document);
	}
}
