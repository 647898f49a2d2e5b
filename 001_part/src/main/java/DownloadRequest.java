import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;

/**
 * A download: fetches url over HTTP into the phone's download folder ("//root/downloads/"), showing
 * its progress on a DownloadPage, and enters the track into the library (a protected track, one that
 * names its licence address, under the .sdc name of the file name generator); a markup page goes to
 * the shop browser instead. A download that breaks off stays in the library as pending, kept in the
 * resume list, until a ResumeDownloadRequest completes it. A refused licence request (external)
 * shows the refusal. Shown as a message button with the label of labelKey.
 */
public class DownloadRequest implements Runnable, Session, CommandListener {
	/** The shop browser that shows markup pages (set by the shop host). */
	public static ScreenHandler pageHandler;

	public final String labelKey;
	public final boolean secure;
	public String url;
	/** Opened outside the jukebox (licence pages). */
	public boolean external = false;
	/** Why the request was made ("ingrace", "renew"), sent as the "reason" parameter. */
	public String reason;
	/** The progress page, the library's entry for the download, and where this part of it starts. */
	protected DownloadPage page;
	protected Track track;
	protected int startSize = 0;
	private boolean complete = false;
	private volatile boolean cancelled = false;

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
				throw refusal(http, status);
			String type = http.getType();
			if (type != null && (type.startsWith("text/html") || type.indexOf("xml") >= 0) && pageHandler != null
					&& !external) {
				pageHandler.open(url, null, getLabel());
				return;
			}
			LocalFile file = target(http);
			int length = (int) http.getLength();
			track = entry(file, http, length < 0 ? -1 : startSize + length);
			showPage();
			InputStream in = http.openInputStream();
			OutputStream out = file.openOutputStream(status == 206);
			try {
				copy(in, out, length);
			} finally {
				out.close();
				in.close();
				if (track != null)
					stored(file);
			}
			done(file);
		} catch (Exception e) {
			AppContext.log(830, e, url);
			ScreenManager.getInstance().showMessage(AppContext.getText(external ? "lic.title" : "playlist.err.title"),
					ErrorFormatter.format(e, 830), AppCommand.BACK, null, this);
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

	/** The server's answer other than 200/206: a licence refused (external request), else an error. */
	private Exception refusal(javax.microedition.io.HttpConnection http, int status) throws IOException {
		String text = "HTTP " + status + " " + http.getResponseMessage();
		return external ? new PlayerException(5, text) : new IOException(text);
	}

	/**
	 * The file the download goes to, in the download folder: the file name the server gives ("artist -
	 * title.type"), else the last part of the URL; a protected track under the generator's .sdc name.
	 */
	protected LocalFile target(javax.microedition.io.HttpConnection http) throws IOException {
		String volume = AppContext.getInstance().getStorage().findVolume(http.getLength(), 1);
		if (volume == null)
			throw new IOException(AppContext.getText("nem.jmp.download"));
		String name = http.getHeaderField("Content-Disposition");
		if (name != null && name.indexOf("filename=\"") >= 0)
			name = name.substring(name.indexOf("filename=\"") + 10, name.lastIndexOf('"'));
		else
			name = http.getFile() == null ? "download" : http.getFile().substring(http.getFile().lastIndexOf('/') + 1);
		if (http.getHeaderField("X-License-Url") != null) {
			int dash = name.indexOf(" - "), dot = name.lastIndexOf('.');
			name = new TextScanner().buildFileName("", dash > 0 ? name.substring(0, dash) : "",
					name.substring(dash > 0 ? dash + 3 : 0, dot > dash ? dot : name.length()));
		}
		LocalFile dir = new LocalFile(volume + "downloads/");
		dir.mkdirs();
		return new LocalFile(dir.path + name);
	}

	/** Enters the new track into the library, pending until its last byte is stored. */
	protected Track entry(LocalFile file, javax.microedition.io.HttpConnection http, int size) throws IOException {
		Track t = new Track(file.path, size);
		String name = http.getHeaderField("Content-Disposition");
		if (name != null && name.indexOf(" - ") > 0) {
			name = name.substring(name.indexOf("filename=\"") + 10, name.lastIndexOf('.'));
			t.artist = name.substring(0, name.indexOf(" - "));
			t.title = name.substring(name.indexOf(" - ") + 3);
		}
		t.downloadedSize = 0;
		t.url = url;
		t.licenseUrl = http.getHeaderField("X-License-Url");
		t.isNew = true;
		return t;
	}

	/** The progress page: the track's title and artist, download and play progress. */
	protected void showPage() {
		page = new DownloadPage(this, getLabel(), track.title, track.artist, false,
				this instanceof ResumeDownloadRequest ? (ResumeDownloadRequest) this : null);
		page.listener = this;
		page.buildUi();
		ScreenManager.getInstance().show(page);
	}

	/** What is on the phone joins the library's index; an unfinished download is kept for resuming. */
	protected void stored(LocalFile file) {
		track.downloadedSize = file.getSize();
		if (track.isDownloaded())
			track.duration = new DownloadHelper(null).durationOf(track.path);
		Cleanup.keepSrl(track.path, !track.isDownloaded());
		try {
			PlaylistScreen.getLibrary().addDownload(track);
		} catch (Exception e) {
			AppContext.log(831, e, track.path);
		}
	}

	protected void copy(InputStream in, OutputStream out, int length) throws IOException {
		byte[] buf = new byte[4096];
		int total = 0;
		for (int n; !cancelled && (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
			total += n;
			progress(total, length);
		}
		if (cancelled || (length >= 0 && total < length))
			throw new IOException(AppContext.getText("download.broken") + " (" + (startSize + total) + "/"
					+ (startSize + length) + ")");
	}

	protected void progress(int done, int total) {
		page.setProgress(startSize, startSize + done, total < 0 ? -1 : startSize + total, 0, false);
		page.updateProgress();
		page.refreshDisplay();
	}

	/** The track is complete: the page offers to go back and to play it (Continue). */
	protected void done(LocalFile file) {
		complete = true;
		if (page != null) {
			page.onDownloadComplete();
			page.refreshDisplay();
		}
	}

	public boolean canContinue() {
		return complete;
	}

	/**
	 * The commands of the progress page and of the error message: Cancel stops the download; Exit
	 * ends the jukebox; Back returns to the shop or the jukebox's view (rescanned if the download
	 * completed); Continue plays the track in the jukebox.
	 */
	public void handleCommand(Object command) {
		if (command == AppCommand.CANCEL && !complete) {
			cancelled = true;
			return;
		}
		if (command == AppCommand.EXIT) {
			AppService.getInstance().exit();
			return;
		}
		ShopBrowser shop = ShopBrowser.getInstance();
		boolean inShop = shop != null && AppService.getInstance().currentHandler == shop;
		if (inShop && command != AppCommand.CONTINUE) {
			Display.getDisplay(AppContext.getInstance().midlet).setCurrent(shop.getCanvas());
			return;
		}
		if (inShop)
			shop.deactivate();
		PlaylistScreen ps = PlaylistScreen.getInstance();
		if (command == AppCommand.CONTINUE)
			ps.playTrack(track);
		else
			ps.post(complete ? PlaylistScreen.scanFilesCommand : AppCommand.RESTORE_VIEW);
	}
}
