/**
 * The application log under the name the page timer uses.
 */
public final class ErrorReporter {
	public static void report(int code, Throwable e) {
		AppContext.report(code, e);
	}
}
