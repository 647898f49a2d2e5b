import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Jukebox settings: values (user state, kept in the record store "jukebox.settings"), config (read-only,
 * the suite's JAD attributes, a key's dots written as '-' there: language.1 is "language-1") and the
 * configured servers.
 */
public class Settings {
	/** JAD attributes the jukebox reads, besides language.n and server.n.name/url. */
	private static final String[] CONFIG_KEYS = { "showHideTrackCmd", "showDeleteSRL", "subscription",
			"superdistribution", "subscrAutoRenew", "showPlayRandomSetting", "showArtistAndNewTracksSelection",
			"showFontSelection", "dontTouchVolume", "showPrefetchMsg", "shutDownAtEndOfDLorPV",
			"resumeDLoadByFileAppending", "rescanFilesOnRestart", "server.shazam", "srl", "autoPlay", "logging",
			"shopUrl", "downloadLevel", "connection.host" };

	private static final String STORE = "jukebox.settings";

	public Hashtable values = new Hashtable();
	public Hashtable config = new Hashtable();
	public ServerEntry[] servers;
	public final Connection connection = new Connection();

	/** Connection settings. */
	public static final class Connection {
		public String host;
	}

	public Settings(AppContext context) {
		for (int i = 0; i < CONFIG_KEYS.length; i++)
			putConfig(context, CONFIG_KEYS[i]);
		for (int i = 1; i <= 10; i++)
			putConfig(context, "language." + i);
		Vector list = new Vector();
		for (int i = 1; i <= 9; i++) {
			String url = context.getProperty("server-" + i + "-url");
			if (url == null)
				break;
			String name = context.getProperty("server-" + i + "-name");
			list.addElement(new ServerEntry(name != null ? name : url, url));
		}
		servers = new ServerEntry[list.size()];
		list.copyInto(servers);
		connection.host = (String) config.get("connection.host");
		load();
	}

	private void putConfig(AppContext context, String key) {
		String v = context.getProperty(key.replace('.', '-'));
		if (v != null)
			config.put(key, v.trim());
	}

	/** Reads the saved values; a missing store leaves them empty. */
	private void load() {
		try {
			RecordStore rs = RecordStore.openRecordStore(STORE, true);
			try {
				if (rs.getNumRecords() > 0) {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
					int n = in.readInt();
					for (int i = 0; i < n; i++) {
						String key = in.readUTF();
						char type = in.readChar();
						if (type == 'b')
							values.put(key, new Boolean(in.readBoolean()));
						else if (type == 'i')
							values.put(key, new Integer(in.readInt()));
						else
							values.put(key, in.readUTF());
					}
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			AppContext.log(801, e);
		}
	}

	public synchronized void save() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(values.size());
		for (Enumeration keys = values.keys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			Object v = values.get(key);
			out.writeUTF(key);
			if (v instanceof Boolean) {
				out.writeChar('b');
				out.writeBoolean(((Boolean) v).booleanValue());
			} else if (v instanceof Integer) {
				out.writeChar('i');
				out.writeInt(((Integer) v).intValue());
			} else {
				out.writeChar('s');
				out.writeUTF(String.valueOf(v));
			}
		}
		saveRecord(STORE, bytes.toByteArray());
		AppContext.getInstance().checkLanguage();
	}

	/** Keeps data as the one record of the record store. */
	static void saveRecord(String store, byte[] data) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, true);
		try {
			if (rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
		} finally {
			rs.closeRecordStore();
		}
	}

	/** A value the user set, else the JAD attribute, else null. */
	public String getValue(String key) {
		Object v = values.get(key);
		if (v == null)
			v = config.get(key);
		return v == null ? null : v.toString();
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		String v = getValue(key);
		return v == null ? defaultValue : v.equals("true");
	}

	public int getInt(String key, int defaultValue) {
		try {
			return Integer.parseInt(getValue(key));
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public void putBoolean(String key, boolean value) {
		values.put(key, new Boolean(value));
	}

	public void putInt(String key, int value) {
		values.put(key, new Integer(value));
	}

	/** Resuming partial downloads (the server resume list) is switched on by the JAD attribute srl. */
	public boolean isSrlEnabled() {
		return getBoolean("srl", false);
	}

	/** Free bytes the shop needs before it opens (JAD downloadLevel, default 1 MB). */
	public static long getDownloadLevel() {
		try {
			return Long.parseLong(AppContext.getInstance().settings.getValue("downloadLevel"));
		} catch (Exception e) {
			return 1000000;
		}
	}
}
