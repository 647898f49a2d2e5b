import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Resumes a partly downloaded track: asks the URL it came from for the missing bytes from where the
 * file ends (Range) and adds them to it (appended, or after a copy of the present part that then
 * takes the file's place), showing a DownloadPage.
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

	/**
	 * The file itself, appended to; where files are not appended to (resumeDLoadByFileAppending off, or
	 * a file system that cannot), a copy of what is there, which takes the file's place when stored.
	 */
	protected LocalFile target(javax.microedition.io.HttpConnection http) throws IOException {
		// a server that sends the whole file again (200) overwrites what is there
		if (http.getResponseCode() != 206)
			startSize = 0;
		LocalFile file = AppContext.getInstance().getFile(path);
		if (AppContext.getInstance().canAppendFiles()
				&& AppContext.getInstance().settings.getBoolean("resumeDLoadByFileAppending", true))
			return file;
		LocalFile copy = new LocalFile(path + ".part");
		OutputStream out = copy.openOutputStream(false);
		try {
			if (startSize > 0) {
				InputStream in = file.openInputStream();
				try {
					byte[] buf = new byte[4096];
					for (int n; (n = in.read(buf)) > 0;)
						out.write(buf, 0, n);
				} finally {
					in.close();
				}
			}
		} finally {
			out.close();
		}
		return copy;
	}

	protected void stored(LocalFile file) {
		if (!file.path.equals(path)) {
			try {
				LocalFile original = AppContext.getInstance().getFile(path);
				original.delete();
				file.rename(path.substring(path.lastIndexOf('/') + 1));
				file = original;
			} catch (IOException e) {
				AppContext.log(832, e, path);
			}
		}
		super.stored(file);
	}

	/** The library's entry of the track, whose full size (the source's) the index keeps. */
	protected Track entry(LocalFile file, javax.microedition.io.HttpConnection http, int size) {
		Track t = PlaylistScreen.getLibrary().allTracks.findByPath(path);
		if (t.size <= 0)
			t.size = size > 0 ? size : source.getSize();
		return t;
	}
}
