import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;

/**
 * A download: fetches url over HTTP into the phone's download folder ("//root/downloads/") and
 * rescans the library; a markup page goes to the shop browser instead. Shown as a message button
 * with the label of labelKey.
 */
public class DownloadRequest implements Runnable {
	/** The shop browser that shows markup pages (set by the shop host). */
	public static ScreenHandler pageHandler;

	public final String labelKey;
	public final boolean secure;
	public String url;
	/** Opened outside the jukebox (licence pages). */
	public boolean external = false;
	/** Why the request was made ("ingrace", "renew"), sent as the "reason" parameter. */
	public String reason;

	public DownloadRequest(String labelKey, boolean secure, String url) {
		this.labelKey = labelKey;
		this.secure = secure;
		this.url = url;
	}

	/** The label: the text of labelKey, or labelKey itself when it is a name. */
	public String getLabel() {
		return AppContext.hasText(labelKey) ? AppContext.getText(labelKey) : labelKey;
	}

	protected String requestUrl() {
		if (reason == null)
			return url;
		return url + (url.indexOf('?') < 0 ? '?' : '&') + "reason=" + ErrorFormatter.encode(reason);
	}

	public void run() {
		javax.microedition.io.HttpConnection http = null;
		try {
			http = (javax.microedition.io.HttpConnection) Connector.open(requestUrl());
			prepare(http);
			int status = http.getResponseCode();
			if (status != 200 && status != 206)
				throw new IOException("HTTP " + status + " " + http.getResponseMessage());
			String type = http.getType();
			if (type != null && (type.startsWith("text/html") || type.indexOf("xml") >= 0) && pageHandler != null
					&& !external) {
				pageHandler.open(url, null, getLabel());
				return;
			}
			LocalFile file = target(http);
			InputStream in = http.openInputStream();
			OutputStream out = file.openOutputStream(status == 206);
			try {
				copy(in, out, (int) http.getLength());
			} finally {
				out.close();
				in.close();
			}
			done(file);
		} catch (Exception e) {
			AppContext.log(830, e, url);
			ScreenManager.getInstance().showMessage(AppContext.getText("playlist.err.title"),
					ErrorFormatter.format(e, 830), PlaylistScreen.backCommand, null, PlaylistScreen.getInstance());
		} finally {
			try {
				if (http != null)
					http.close();
			} catch (IOException e) {
				// closed
			}
		}
	}

	/** Sets request headers before the request goes out. */
	protected void prepare(javax.microedition.io.HttpConnection http) throws IOException {
	}

	/** The file the download goes to: the last part of the URL in the download folder. */
	protected LocalFile target(javax.microedition.io.HttpConnection http) throws IOException {
		String volume = AppContext.getInstance().getStorage().findVolume(http.getLength(), 1);
		if (volume == null)
			throw new IOException(AppContext.getText("nem.jmp.download"));
		String name = http.getFile();
		name = name == null ? "download" : name.substring(name.lastIndexOf('/') + 1);
		LocalFile dir = new LocalFile(volume + "downloads/");
		dir.mkdirs();
		return new LocalFile(dir.path + name);
	}

	protected void copy(InputStream in, OutputStream out, int length) throws IOException {
		byte[] buf = new byte[4096];
		int total = 0;
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
			total += n;
			progress(total, length);
		}
	}

	protected void progress(int done, int total) {
	}

	/** The new file joins the library. */
	protected void done(LocalFile file) {
		PlaylistScreen ps = PlaylistScreen.getInstance();
		if (ps != null)
			ps.post(PlaylistScreen.scanFilesCommand);
	}
}
