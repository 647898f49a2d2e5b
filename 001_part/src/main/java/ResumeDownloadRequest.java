import java.io.IOException;

/**
 * Resumes a partly downloaded track: asks for the missing bytes from where the file ends and appends
 * them, showing a DownloadPage.
 */
public class ResumeDownloadRequest extends DownloadRequest implements Session {
	private final DownloadSource source;
	private final String path;
	private DownloadPage page;
	private boolean complete = false;
	private int startSize;

	public ResumeDownloadRequest(DownloadSource source, String path) {
		super("btn.download", true, sourceUrl(path));
		this.source = source;
		this.path = path;
	}

	/** The URL the track was downloaded from, kept in the library index. */
	private static String sourceUrl(String path) {
		Track t = PlaylistScreen.getLibrary().allTracks.findByPath(path);
		return t != null ? t.url : null;
	}

	public void run() {
		page = new DownloadPage(this, AppContext.getText("download.preparing"), path, "", false, this);
		page.buildUi();
		ScreenManager.getInstance().show(page);
		super.run();
	}

	protected void prepare(javax.microedition.io.HttpConnection http) throws IOException {
		startSize = source.getSize();
		http.setRequestProperty("Range", "bytes=" + startSize + "-");
	}

	protected LocalFile target(javax.microedition.io.HttpConnection http) {
		return AppContext.getInstance().getFile(path);
	}

	protected void progress(int done, int total) {
		page.setProgress(startSize, startSize + done, total < 0 ? -1 : startSize + total, 0, false);
		page.updateProgress();
		page.refreshDisplay();
	}

	protected void done(LocalFile file) {
		complete = true;
		super.done(file);
	}

	public boolean canContinue() {
		return complete;
	}
}
