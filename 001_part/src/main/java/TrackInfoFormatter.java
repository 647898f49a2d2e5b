/**
 * The "track info" text of a track.
 */
public class TrackInfoFormatter {
	/**
	 * Builds one "label: value" line per known field in a fixed order. The duration line appears
	 * only for a positive duration, and the licence line only for protected files.
	 */
	public String format(Track track) {
		StringBuffer sb = new StringBuffer();
		line(sb, "ti.name", track.getTitle());
		line(sb, "ti.artist", track.artist);
		line(sb, "ti.album", track.album);
		Object[] genres = track.getGenres();
		line(sb, "ti.genre", genres.length > 0 ? (String) genres[0] : null);
		if (track.duration > 0)
			line(sb, "ti.duration", ScreenManager.formatTime(track.duration));
		// Whole kilobytes by integer division, so 40044 bytes gives 39 KB. Because the value is
		// never empty, this line is always present.
		line(sb, "ti.size", track.getDownloadedSize() / 1024 + " KB");
		line(sb, "ti.file", track.path);
		if (track.isDrm())
			line(sb, "ti.license", AppContext.getText(track.needsLicense() ? "ti.noLicense" : "ti.licensed"));
		return sb.toString();
	}

	/**
	 * Null or empty values add nothing, so unknown fields leave no line.
	 */
	private static void line(StringBuffer sb, String key, String value) {
		if (value != null && value.length() > 0)
			sb.append(AppContext.getText(key)).append(": ").append(value).append('\n');
	}
}
