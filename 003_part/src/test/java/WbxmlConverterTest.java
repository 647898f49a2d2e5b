import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

/**
 * The messenger's WBXML converter (the WBXML protocol of the connection settings), each step in a
 * class loaded afresh, as a phone starts the MIDlet: its static tag tables start empty.
 */
public class WbxmlConverterTest {

    /** WbxmlConverter of a new class loader. */
    static Class<?> fresh() throws Exception {
        URL classes = new File(WbxmlConverter.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toURI().toURL();
        return Class.forName("WbxmlConverter", true, new URLClassLoader(new URL[] { classes }, null));
    }

    static byte[] encode(Class<?> type, String xml) throws Exception {
        return (byte[]) type.getMethod("encode", String.class, String.class).invoke(null, xml, "UTF-8");
    }

    static String decode(Class<?> type, byte[] wbxml) throws Exception {
        Object converter = type.getConstructor(byte[].class, String.class).newInstance(wbxml, "UTF-8");
        return (String) type.getField("xml").get(converter);
    }

    @Test
    public void decodesBeforeAnyEncodeAndKeepsIndentedSiblings() throws Exception {
        String xml = "<WV-CSP-Message><Session><SessionType>Inband</SessionType>"
                + "<SessionID>s1</SessionID></Session></WV-CSP-Message>";
        String decoded = decode(fresh(), encode(fresh(), xml));
        assertEquals(xml, decoded.substring(decoded.indexOf("<WV")));

        String indented = "<WV-CSP-Message>\n  <Session>\n    <SessionType>Inband</SessionType>\n"
                + "    <SessionID>s1</SessionID>\n  </Session>\n</WV-CSP-Message>";
        Class<?> type = fresh();
        decoded = decode(type, encode(type, indented));
        assertEquals(xml, decoded.substring(decoded.indexOf("<WV")));
    }
}
