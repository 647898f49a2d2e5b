import java.io.InputStream;
import java.io.OutputStream;

/**
 * One request through the phone's HttpConnection. The request is made (and redirects followed)
 * when the manager opens it; connect() then opens the body of a good answer, or leaves
 * inputStream null with the status for an error page.
 */
public final class Connection {
    private static final int MAX_REDIRECTS = 5;

    public InputStream inputStream;
    public int status;
    public String statusMessage;

    private String url;
    private final String postData;
    private String redirectLocation;
    private javax.microedition.io.HttpConnection http;
    private long expires = -1;
    private boolean closed;

    Connection(String url, String postData) {
        this.url = url;
        this.postData = postData;
    }

    /** Sends the request, following 3xx answers to their Location. */
    void request() throws Exception {
        for (int hops = 0; ; hops++) {
            javax.microedition.io.HttpConnection c =
                (javax.microedition.io.HttpConnection) javax.microedition.io.Connector.open(url);
            synchronized (this) {
                if (closed) {
                    c.close();
                    throw new Exception("cancelled");
                }
                http = c;
            }
            if (postData != null) {
                c.setRequestMethod(javax.microedition.io.HttpConnection.POST);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                byte[] body = postData.getBytes("UTF-8");
                c.setRequestProperty("Content-Length", String.valueOf(body.length));
                OutputStream out = c.openOutputStream();
                out.write(body);
                out.close();
            }
            status = c.getResponseCode();
            statusMessage = c.getResponseMessage();
            String location = c.getHeaderField("Location");
            if (status >= 300 && status < 400 && location != null && hops < MAX_REDIRECTS) {
                c.close();
                url = BasePage.resolveRelative(location, null, url);
                redirectLocation = url;
                continue;
            }
            String expiresHeader = c.getHeaderField("Expires");
            if (expiresHeader != null) setExpires(expiresHeader);
            return;
        }
    }

    /** The URL the request was redirected to, or null. */
    public String getRedirectLocation() {
        return redirectLocation;
    }

    public void connect() throws Exception {
        if (http == null) throw new Exception("not connected: " + url);
        if (status == javax.microedition.io.HttpConnection.HTTP_OK) inputStream = http.openInputStream();
    }

    /** Content length, -1 if unknown. */
    public int getLength() {
        return http == null ? -1 : (int) http.getLength();
    }

    /** The charset of the Content-Type, or null to let the parser find it. */
    public String getEncoding() {
        String type = http == null ? null : http.getType();
        if (type == null) return null;
        int at = type.toLowerCase().indexOf("charset=");
        if (at == -1) return null;
        String charset = type.substring(at + 8).trim();
        int end = charset.indexOf(';');
        if (end != -1) charset = charset.substring(0, end).trim();
        if (charset.startsWith("\"")) charset = charset.substring(1, charset.length() - 1);
        return charset;
    }

    /** Expiry of the document: seconds from now, or an HTTP date (then 0: expired). */
    public void setExpires(String value) {
        try {
            expires = System.currentTimeMillis() + Long.parseLong(value.trim()) * 1000L;
        } catch (NumberFormatException e) {
            expires = 0;
        }
    }

    /** Closes the body and the connection; aborted tells a cancel from a finished load. */
    public synchronized void close(boolean aborted) {
        closed = true;
        try {
            if (inputStream != null) inputStream.close();
        } catch (Exception e) {
        }
        try {
            if (http != null) http.close();
        } catch (Exception e) {
        }
        inputStream = null;
        http = null;
    }
}
