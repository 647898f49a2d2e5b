import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The licence store (record store "jukebox.lic": the suite's licence info and the licences of
 * protected tracks, written only by a licence server's answer) and the closer of open media streams.
 * The resume list (SRL), the paths of downloads still to finish, lives in the record store "jukebox.srl".
 */
public final class Cleanup {
	private static final String LICENSE_STORE = "jukebox.lic";
	private static final String SRL_STORE = "jukebox.srl";
	private static Cleanup instance;
	private static final Vector openStreams = new Vector();

	public static synchronized Cleanup getInstance() {
		if (instance == null)
			instance = new Cleanup();
		return instance;
	}

	/** Throws unless the store holds a licence for the suite that has not ended. */
	public void checkLicense() throws PlayerException {
		Hashtable info = getLicenseInfo();
		if (info == null)
			throw new PlayerException(5);
		try {
			long end = Long.parseLong((String) info.get("license.enddate.plain"));
			if (System.currentTimeMillis() >= end)
				throw new PlayerException(7);
		} catch (NumberFormatException e) {
			throw new PlayerException(5);
		}
	}

	/** True if the store holds a licence for the protected track at path. */
	public boolean hasLicense(String path) {
		Hashtable info = getLicenseInfo();
		return info != null && info.get("track:" + path) != null;
	}

	/** The stored licence info (license.enddate.plain, license.graceperiod, track:<path>), or null. */
	public static Hashtable getLicenseInfo() {
		try {
			RecordStore rs = RecordStore.openRecordStore(LICENSE_STORE, false);
			try {
				if (rs.getNumRecords() == 0)
					return null;
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				Hashtable info = new Hashtable();
				for (int n = in.readInt(); n > 0; n--)
					info.put(in.readUTF(), in.readUTF());
				return info;
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/** Drops the stored licences and keeps the reason, host and device the next request goes out with. */
	public static void reset(int reason, String host, String deviceId) {
		try {
			RecordStore.deleteRecordStore(LICENSE_STORE);
		} catch (Exception e) {
			// no store yet
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(reason);
			out.writeUTF(host != null ? host : "");
			out.writeUTF(deviceId != null ? deviceId : "");
			Settings.saveRecord(LICENSE_STORE + ".reset", bytes.toByteArray());
		} catch (Exception e) {
			AppContext.log(820, e);
		}
	}

	public static boolean hasSrl() {
		String[] stores = RecordStore.listRecordStores();
		for (int i = 0; stores != null && i < stores.length; i++)
			if (stores[i].equals(SRL_STORE))
				return true;
		return false;
	}

	/** Keeps path in the resume list while its download is unfinished (pending), drops it when done. */
	public static void keepSrl(String path, boolean pending) {
		try {
			if (!pending && !hasSrl())
				return;
			RecordStore rs = RecordStore.openRecordStore(SRL_STORE, true);
			boolean empty;
			try {
				int found = 0;
				for (RecordEnumeration e = rs.enumerateRecords(null, null, false); e.hasNextElement();) {
					int id = e.nextRecordId();
					if (new String(rs.getRecord(id), "UTF-8").equals(path))
						found = id;
				}
				byte[] b = path.getBytes("UTF-8");
				if (found == 0 && pending)
					rs.addRecord(b, 0, b.length);
				else if (found != 0 && !pending)
					rs.deleteRecord(found);
				empty = rs.getNumRecords() == 0;
			} finally {
				rs.closeRecordStore();
			}
			if (empty)
				RecordStore.deleteRecordStore(SRL_STORE);
		} catch (Exception e) {
			AppContext.log(824, e);
		}
	}

	public static void deleteSrl() {
		try {
			RecordStore.deleteRecordStore(SRL_STORE);
		} catch (Exception e) {
			AppContext.log(821, e);
		}
	}

	/** Keeps a media stream so that closeAll can close it when the player is released. */
	public static void track(Object stream) {
		openStreams.addElement(stream);
	}

	public static void closeAll() {
		for (Enumeration e = openStreams.elements(); e.hasMoreElements();) {
			Object s = e.nextElement();
			try {
				if (s instanceof InputStream)
					((InputStream) s).close();
				else if (s instanceof OutputStream)
					((OutputStream) s).close();
			} catch (Exception ex) {
				AppContext.log(822, ex);
			}
		}
		openStreams.removeAllElements();
	}

	public static void flushAll() {
		for (Enumeration e = openStreams.elements(); e.hasMoreElements();) {
			Object s = e.nextElement();
			try {
				if (s instanceof OutputStream)
					((OutputStream) s).flush();
			} catch (Exception ex) {
				AppContext.log(823, ex);
			}
		}
	}
}
