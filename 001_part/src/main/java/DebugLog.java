/**
 * The application log under the name the hex codec uses.
 */
public final class DebugLog {
	public static void log(int code, Throwable e) {
		AppContext.log(code, e);
	}
}
