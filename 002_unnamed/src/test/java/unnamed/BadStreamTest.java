package unnamed;

import org.junit.Test;

import stubserver.RadioServer;

/**
 * A station whose body is cut short of its Content-Length, or is larger than the buffer, ends
 * (EOT) and the Stations page comes back.
 */
public class BadStreamTest {

    @Test
    public void shortOrOversizedBodyEndsTheStation() throws Exception {
        RadioServer radio = new RadioServer();
        RadioPhone phone = new RadioPhone("suite.jad", ex -> {
            String uri = ex.getRequestURI().toString();
            if (uri.contains("stream?st=pop")) {
                ex.sendResponseHeaders(200, 400001);
                ex.getResponseBody().write(new byte[400001]);
                ex.close();
            } else if (uri.contains("stream?st=jazz")) {
                ex.sendResponseHeaders(200, 1000);
                ex.close(); // the connection ends before the body
            } else {
                radio.handle(ex);
            }
        }, null);
        RadioPhone.menu(AppStrings.appName);
        RadioPhone.key(RadioPhone.FIRE);
        for (int row = 0; row < 2; row++) {
            RadioPhone.menu("Stations");
            for (int i = 0; i < row; i++) {
                RadioPhone.key(RadioPhone.DOWN);
            }
            RadioPhone.key(RadioPhone.FIRE);
            RadioPhone.await("station page", 5000, () -> RadioPhone.page() instanceof TrackScreen);
            RadioPhone.await("back at Stations", 15000, () -> "Stations".equals(RadioPhone.page().title));
        }
        phone.stop();
    }
}
