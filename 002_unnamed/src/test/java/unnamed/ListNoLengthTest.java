package unnamed;

import org.junit.Test;

import stubserver.RadioServer;

/** A remote list answered without a content length is given up after its tries; the list page goes back. */
public class ListNoLengthTest {

    @Test
    public void listWithoutLengthIsGivenUp() throws Exception {
        RadioServer radio = new RadioServer();
        RadioPhone phone = new RadioPhone("suite.jad", ex -> {
            if (ex.getRequestURI().toString().contains("m=charts")) {
                ex.sendResponseHeaders(200, 0); // chunked: no Content-Length
                ex.getResponseBody().write("<?xml version=\"1.0\"?><D><N>Charts</N></D>".getBytes());
                ex.close();
            } else {
                radio.handle(ex);
            }
        }, null);
        RadioPhone.menu(AppStrings.appName);
        RadioPhone.key(RadioPhone.DOWN);
        RadioPhone.key(RadioPhone.FIRE);
        RadioPhone.await("Charts", 5000, () -> "Charts".equals(RadioPhone.page().title));
        RadioPhone.menu(AppStrings.appName);
        phone.stop();
    }
}
