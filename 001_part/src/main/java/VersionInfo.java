/**
 * Version of the application, from the MIDlet-Version attribute.
 */
public final class VersionInfo {
	public static String getVersion() {
		String v = AppContext.getInstance().getProperty("MIDlet-Version");
		return v != null ? v : "0";
	}
}
