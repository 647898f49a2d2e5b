/**
 * The phone's identity as the licence service knows it.
 */
public final class Device {
    private Device() {
    }

    /** The phone's platform name (microedition.platform), else "unknown". */
    public static String getId() {
        String id = System.getProperty("microedition.platform");
        return id != null && id.length() > 0 ? id : "unknown";
    }
}
