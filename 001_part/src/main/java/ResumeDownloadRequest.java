import java.io.IOException;

/**
 * Resumes a partly downloaded track: asks the URL it came from for the missing bytes from where the
 * file ends (Range) and appends them, showing a DownloadPage.
 */
public class ResumeDownloadRequest extends DownloadRequest {
	private final DownloadSource source;
	private final String path;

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

	protected void prepare(javax.microedition.io.HttpConnection http) throws IOException {
		startSize = AppContext.getInstance().getFile(path).getSize();
		http.setRequestProperty("Range", "bytes=" + startSize + "-");
	}

	protected LocalFile target(javax.microedition.io.HttpConnection http) throws IOException {
		// a server that sends the whole file again (200) overwrites what is there
		if (http.getResponseCode() != 206)
			startSize = 0;
		return AppContext.getInstance().getFile(path);
	}

	/** The library's entry of the track, whose full size (the source's) the index keeps. */
	protected Track entry(LocalFile file, javax.microedition.io.HttpConnection http, int size) {
		Track t = PlaylistScreen.getLibrary().allTracks.findByPath(path);
		if (t.size <= 0)
			t.size = size > 0 ? size : source.getSize();
		return t;
	}
}
