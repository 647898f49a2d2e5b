import java.io.IOException;

/**
 * Error texts for the user, the opener of partly downloaded files and URL encoding.
 */
public final class ErrorFormatter {
	/** "err.<code>" for a PlayerException, else the exception with the code of the place it came from. */
	public static String format(Throwable e, int code) {
		if (e instanceof PlayerException) {
			PlayerException pe = (PlayerException) e;
			return AppContext.getText("err." + pe.code) + (pe.detail != null ? "\n(" + pe.detail + ")" : "");
		}
		return AppContext.getText("err.general") + " (" + code + ")\n" + e;
	}

	/** The partly downloaded file at path; its size is the whole download's, as the library's index keeps it. */
	public static DownloadSource openSource(String path, boolean skipEnabled) throws IOException {
		LocalFile file = AppContext.getInstance().getFile(path);
		if (!file.exists())
			throw new IOException("no file " + path);
		final Track t = PlaylistScreen.getLibrary().allTracks.findByPath(path);
		if (t == null || t.size <= 0)
			return file;
		return new DownloadSource() {
			public int getSize() {
				return t.size;
			}
		};
	}

	/** URL encoding (UTF-8) of a form value. */
	public static String encode(String s) {
		StringBuffer out = new StringBuffer();
		byte[] bytes;
		try {
			bytes = s.getBytes("UTF-8");
		} catch (Exception e) {
			bytes = s.getBytes();
		}
		for (int i = 0; i < bytes.length; i++) {
			int c = bytes[i] & 0xFF;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_'
					|| c == '.' || c == '*')
				out.append((char) c);
			else if (c == ' ')
				out.append('+');
			else
				out.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
		}
		return out.toString();
	}
}
