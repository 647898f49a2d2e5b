import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * SmsTransport in the background: signed in as bob, the MIDlet is paused (the transport is
 * in the background); a message alice sends through the stand-in server reaches bob on the poll the
 * transport's timer drives (checkKeepAlive), and the phone shows the new-message notification.
 */
public class TransportBackgroundTest {

    @Test
    public void pollsInBackgroundAndNotifies() throws Exception {
        MessengerPhone phone = new MessengerPhone();
        try {
            TransportFailureTest.autoSignIn("bob", "bob1");
            MessengerPhone.await("contact list", 20000, () -> MessengerPhone.is(MessengerPhone.screen(), "GroupedList"));
            MIDletBridge.getMIDletAccess().pauseApp();
            assertTrue((Boolean) MessengerPhone.get("SmsTransport", "inBackground"));

            ImJobs.say(phone, ImJobs.other(phone, "alice", "alice1"), "alice", "bob", "ping");

            MessengerPhone.await("new-message notification", 40000, () -> MessengerPhone.is(MessengerPhone.screen(), "TextPanel")
                    && TransportFailureTest.text(MessengerPhone.screen()).toLowerCase().contains("alice"));
        } finally {
            phone.stop();
        }
    }

    /** One transaction of another client, as XML over HTTP POST; the server's reply. */
    static String post(int port, String sessionId, String primitive) throws Exception {
        String session = sessionId == null ? "<SessionType>Outband</SessionType>"
                : "<SessionType>Inband</SessionType><SessionID>" + sessionId + "</SessionID>";
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><WV-CSP-Message xmlns=\"http://www.openmobilealliance.org/DTD/WV-CSP1.2\">"
                + "<Session><SessionDescriptor>" + session + "</SessionDescriptor><Transaction><TransactionDescriptor>"
                + "<TransactionMode>Request</TransactionMode><TransactionID>1</TransactionID></TransactionDescriptor>"
                + "<TransactionContent xmlns=\"http://www.openmobilealliance.org/DTD/WV-TRC1.2\">" + primitive
                + "</TransactionContent></Transaction></Session></WV-CSP-Message>";
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/imps").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                reply.write(buffer, 0, n);
            }
        }
        return new String(reply.toByteArray(), StandardCharsets.UTF_8);
    }
}
