/*
 * Base type for a parsed protocol message. parse turns raw bytes into a WvMessage or a
 * TransactionMessage by looking for a marker near the start of the text, after an optional WBXML
 * conversion. Fields read from the message live in the parallel keys and values vectors and are
 * read back through getValue; the status accessors read the "ST" entry. Subclasses supply the
 * name, description, refresh and copy, while the footer, length, position and link hooks have
 * neutral defaults here.
 */
import java.util.Vector;

public abstract class Document {
    public String title;
    public String text;
    /**
     * keys and values are parallel: the value for element i of keys is element i of values.
     */
    public Vector keys;
    public Vector values;
    public String typeCode;
    public String status;
    public String statusDetail;
    public boolean closed;
    /**
     * Zero means ready, as isReady checks.
     */
    public short state;

    private Document() {
        this.closed = false;
        this.state = 0;
    }

    public Document(final String title, final short state) {
        this.closed = false;
        this.state = 0;
        this.title = title;
        this.state = state;
        this.keys = new Vector(5);
        this.values = new Vector(5);
    }

    /**
     * Only the first six characters are searched: text lacking both markers yields null, and text
     * shorter than six characters makes substring throw. Text before the marker is dropped, and
     * "WV1" wins when both markers appear.
     */
    public static final Document parse(final byte[] array) {
        String s = null;
        // A first byte of 3 is tried as WBXML; if conversion throws, the bytes are decoded as
        // plain text instead.
        if (array[0] == 3) {
            try {
                s = new WbxmlConverter(array, Config.getEncoding()).xml;
            }
            catch (Exception ex) {}
        }
        if (s == null) {
            s = Config.decode(array).trim();
        }
        final String upperCase = s.substring(0, 6).toUpperCase();
        final int index = upperCase.indexOf("WV1");
        final int index2 = upperCase.indexOf("<?X");
        if (index != -1) {
            return new WvMessage(s.substring(index));
        }
        if (index2 != -1) {
            return new TransactionMessage(s.substring(index2));
        }
        return null;
    }

    public final boolean isReady() {
        if (this.state == 0) {
            return true;
        }
        return false;
    }

    public abstract String getName();

    public abstract String getDescription();

    /**
     * ST holds either a plain status string or a Vector whose element 0 is the status and element
     * 1 the detail.
     */
    public final String getStatus() {
        final Object value = this.getValue("ST");
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof Vector) {
            return (String) ((Vector) value).elementAt(0);
        }
        return null;
    }

    public final String getStatusDetail() {
        final Object value = this.getValue("ST");
        if (value instanceof Vector) {
            final Vector vector = (Vector) value;
            if (vector.size() > 1) {
                return (String) vector.elementAt(1);
            }
        }
        return null;
    }

    public final Object getValue(final String s) {
        final int index;
        // indexOf finds the first match, so after a duplicate putValue the older value is still
        // the one returned.
        if ((index = this.keys.indexOf(s)) != -1) {
            return this.values.elementAt(index);
        }
        return null;
    }

    public final void putValue(final String s, final Object o) {
        this.keys.addElement(s);
        this.values.addElement(o);
    }

    /**
     * DI counts only when b is true; every other listed code counts either way. A null typeCode
     * makes this throw.
     */
    public final boolean isKnownCode(final boolean b) {
        return this.typeCode.equals("PN") || this.typeCode.equals("NM") || (b && this.typeCode.equals("DI")) || this.typeCode.equals("IU") || this.typeCode.equals("GG") || this.typeCode.equals("RI") || this.typeCode.equals("IR") || this.typeCode.equals("PO") || this.typeCode.equals("PR") || this.typeCode.equals("UL");
    }

    public boolean hasFooter() {
        return false;
    }

    public int getLength() {
        return -1;
    }

    public int getPosition() {
        return -1;
    }

    public void link(final Document document, final boolean b) {
    }

    public abstract void refresh();

    public abstract Document copy();

    public static final String wrapText(final String s, final int n) {
        return WbxmlConverter.unescapeXml(s, n);
    }
}
