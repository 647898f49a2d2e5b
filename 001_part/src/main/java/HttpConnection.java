/*
 * Makes one blocking HTTP exchange through the MIDP connection API when run is called. It sets any
 * given request headers, switches to POST and writes the body when post data is present, and then
 * reads the response code. On 200 it reads the whole response into body. Any failure is stored in
 * error and logged, and the connection is closed in every case.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A network task: one HTTP request through the phone's HttpConnection, GET or (with post data)
 * POST, with the given request headers. run() makes it; status and body are kept.
 */
public final class HttpConnection extends DataTask implements Runnable {
    public final String url;
    private final String postData;
    private final Hashtable headers;
    /** whether the task waits its turn in the runtime's queue */
    public final boolean queued;
    /**
     * Stays -1 when the request fails before a response code is read.
     */
    public int status = -1;
    public byte[] body;
    public Exception error;

    public HttpConnection(String url, String postData, Hashtable headers, boolean useQueue) {
        this.url = url;
        this.postData = postData;
        this.headers = headers;
        queued = useQueue;
    }

    public HttpConnection(String url, String postData, Hashtable headers) {
        this(url, postData, headers, false);
    }

    public void run() {
        javax.microedition.io.HttpConnection c = null;
        try {
            // A URL that does not open an HTTP connection fails the cast, and that lands in the
            // catch below like any other error.
            c = (javax.microedition.io.HttpConnection) javax.microedition.io.Connector.open(url);
            if (headers != null) {
                for (Enumeration e = headers.keys(); e.hasMoreElements();) {
                    String name = (String) e.nextElement();
                    c.setRequestProperty(name, (String) headers.get(name));
                }
            }
            if (postData != null) {
                // The method has to be set before the output stream is opened, while the
                // connection is still in its setup state; without post data the default GET is
                // sent.
                c.setRequestMethod(javax.microedition.io.HttpConnection.POST);
                OutputStream out = c.openOutputStream();
                out.write(postData.getBytes("UTF-8"));
                out.close();
            }
            // Sends the request if it has not been sent yet, and blocks until the status line
            // arrives.
            status = c.getResponseCode();
            // Only 200 reads a body; any other status leaves body null with status set.
            if (status == javax.microedition.io.HttpConnection.HTTP_OK) {
                InputStream in = c.openInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int n;
                while ((n = in.read(buf)) != -1) bytes.write(buf, 0, n);
                in.close();
                body = bytes.toByteArray();
            }
        } catch (Exception e) {
            // The exception is kept so the caller can tell a failed request from a non-200 status.
            error = e;
            AppContext.logError(5110, e);
        } finally {
            try {
                // Close errors are ignored, since status, body or error are already recorded.
                if (c != null) c.close();
            } catch (Exception e) {
            }
        }
    }
}
