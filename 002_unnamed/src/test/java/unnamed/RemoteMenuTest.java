/*
 * Opens the second home row, waits for its menu fetch carrying the client id, checks the four rows
 * shown, and then waits for the same URL to be fetched again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A remote menu (T=M) is fetched with &v=2&id=<client id>, shown, and fetched again after its R seconds. */
public class RemoteMenuTest {

    @Test
    public void remoteMenuAndItsRefresh() throws Exception {
        RadioPhone phone = new RadioPhone("suite.jad");
        RadioPhone.menu(AppStrings.appName);
        RadioPhone.key(RadioPhone.DOWN);
        RadioPhone.key(RadioPhone.FIRE);
        String first = "/radio/menu?m=charts&v=2&id=" + AppStrings.clientId;
        int fetched = phone.request(first, 10000);
        RadioPhone.await("remote menu", 10000, () -> RadioPhone.page().menu != null
                && !((MenuScreen) RadioPhone.page().menu).items.isEmpty());
        assertEquals("Morning Light (0), Paper Planes (0), Blue Hour (0), Night Bus (0)",
                RadioPhone.rows((MenuScreen) RadioPhone.page().menu));
        // The last index of the first URL passes fetched only once an identical second request is
        // logged; up to 25 s is allowed for that refresh.
        RadioPhone.await("refresh", 25000, () -> phone.requests.lastIndexOf(phone.requests.get(fetched)) > fetched);
        phone.stop();
    }
}
