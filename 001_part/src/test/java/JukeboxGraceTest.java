/*
 * Starts a local HTTP server that records each request path, and points the phone at its port.
 * Before start, a licence record is stored whose plain end date is a minute in the past and whose
 * grace period is a day in milliseconds. With subscrAutoRenew on, the test expects a request with
 * reason=ingrace within ten seconds.
 */
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * With subscrAutoRenew the start checks the subscription's grace period; a stored licence that
 * ended a minute ago with a day's grace sends the renewal to the shop (JAD server-1-url) with reason=ingrace.
 */
public class JukeboxGraceTest {
    @Test
    public void licenceInGraceAsksTheShopForRenewal() throws Exception {
        BlockingQueue<String> asked = new LinkedBlockingQueue<String>();
        // Port 0 lets the system pick a free port, which is read back for the phone.
        HttpServer shop = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answering 404 with no body (length -1) ends each exchange at once, since only the
        // request URI matters.
        shop.createContext("/", ex -> { asked.add(ex.getRequestURI().toString()); ex.sendResponseHeaders(404, -1); ex.close(); });
        shop.start();
        JukeboxPhone.port = shop.getAddress().getPort();
        JukeboxPhone.before = () -> {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The record is a count of pairs followed by that many key and value strings, each
            // written with writeUTF.
            out.writeInt(2);
            out.writeUTF("license.enddate.plain");
            // The end date is decimal milliseconds text, 60000 ms before now.
            out.writeUTF("" + (System.currentTimeMillis() - 60000));
            out.writeUTF("license.graceperiod");
            out.writeUTF("86400000");
            Settings.saveRecord("jukebox.lic", bytes.toByteArray());
            return null;
        };
        new JukeboxPhone(true, "subscrAutoRenew", "true");
        // poll returns null if nothing arrives within ten seconds, and a null fails this
        // comparison.
        assertEquals("/shop/index.html?reason=ingrace", asked.poll(10, TimeUnit.SECONDS));
        shop.stop(0);
    }
}
