package unnamed;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import stubserver.StubServer;

/**
 * A remote list asked for while the server is down is given up after its tries; with the server back, a station
 * plays and the list loads.
 */
public class ListServerDownTest {

    @Test
    public void listFetchGivesUpAndLoadsOnceTheServerIsBack() throws Exception {
        RadioPhone phone = new RadioPhone("suite.jad");
        RadioPhone.menu(AppStrings.appName);
        phone.stop();
        RadioPhone.key(RadioPhone.DOWN);
        RadioPhone.key(RadioPhone.FIRE);
        RadioPhone.await("Charts", 5000, () -> "Charts".equals(RadioPhone.page().title));
        RadioPhone.menu(AppStrings.appName);
        HttpServer server = StubServer.start(phone.port);
        RadioPhone.key(RadioPhone.UP);
        RadioPhone.play(0, "Morning Light");
        RadioPhone.key(RadioPhone.LEFT);
        RadioPhone.menu("Stations");
        RadioPhone.key(RadioPhone.LEFT);
        RadioPhone.menu(AppStrings.appName);
        RadioPhone.key(RadioPhone.DOWN);
        RadioPhone.key(RadioPhone.FIRE);
        RadioPhone.await("Charts list", 10000, () -> RadioPhone.page().menu != null);
        server.stop(0);
    }
}
