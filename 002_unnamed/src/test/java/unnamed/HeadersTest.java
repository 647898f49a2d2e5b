/*
 * Starts the radio with no stored client id and checks the X_MSPOT headers of its first request.
 * It then checks that the id the server hands back is written to RMS record 6, and that the next
 * menu fetch sends that id in both its URL and its headers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.sun.net.httpserver.Headers;

import org.junit.Test;

/** Every request carries the X_MSPOT_* headers; the id the server assigns is kept in RMS 6 and sent back. */
public class HeadersTest {

    @Test
    public void headersAndStoredClientId() throws Exception {
        RadioPhone phone = new RadioPhone("suite.jad");
        RadioPhone.menu(AppStrings.appName);
        Headers home = phone.headers.get(0);
        // Empty because the phone was built with a null clientId, so record 6 was never set.
        assertEquals("", home.getFirst("X_MSPOT_ID"));
        assertEquals("en", home.getFirst("X_MSPOT_LANG"));
        assertEquals("AAC", home.getFirst("X_MSPOT_CODEC"));
        assertEquals("2.4.0", home.getFirst("X_MSPOT_VER"));
        assertEquals("257", home.getFirst("X_MSPOT_MODEL"));
        String id = new String(RadioPhone.record(6));
        assertEquals(AppStrings.clientId, id);
        RadioPhone.key(RadioPhone.DOWN);
        RadioPhone.key(RadioPhone.FIRE);
        int menu = phone.request("menu?m=charts&v=2&id=" + id, 10000);
        assertEquals(id, phone.headers.get(menu).getFirst("X_MSPOT_ID"));
        assertNotNull(phone.headers.get(menu).getFirst("X_MSPOT_NETSTATS"));
        phone.stop();
    }
}
