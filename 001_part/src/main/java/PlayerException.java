/**
 * Playback or licence error with a code (1 no media API, 2 create, 3 prefetch, 4 start, 5 no licence,
 * 6 no file, 11 recover, 12 counts as licensed) and an optional detail.
 */
public class PlayerException extends Exception {
	public final int code;
	public final String detail;

	public PlayerException(int code) {
		this(code, null);
	}

	public PlayerException(int code, String detail) {
		super("" + code + (detail != null ? " " + detail : ""));
		this.code = code;
		this.detail = detail;
	}
}
