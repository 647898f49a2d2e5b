/**
 * The phone's identity as the licence service knows it.
 */
public final class Device {
    private static final String[] PROPERTIES = {"com.nokia.IMEI", "phone.imei", "com.sonyericsson.imei",
        "com.siemens.imei", "microedition.platform"};

    private Device() {
    }

    /** The first identity property the phone has, else "unknown". */
    public static String getId() {
        for (int i = 0; i < PROPERTIES.length; i++) {
            String id = System.getProperty(PROPERTIES[i]);
            if (id != null && id.length() > 0) return id;
        }
        return "unknown";
    }
}
