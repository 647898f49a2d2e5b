import java.util.Vector;

/**
 * Opens page, style sheet and image requests. Each connection is in the caller's `loaders` while
 * it is being opened, so a cancel can close it.
 */
public final class ConnectionManager {
    private static ConnectionManager instance;

    public static synchronized ConnectionManager getInstance() {
        if (instance == null) instance = new ConnectionManager();
        return instance;
    }

    /** Markup is read leniently (kXML2's relaxed mode) from every server. */
    public static int getParserMode(String url) {
        return 1;
    }

    /**
     * Makes the request. cacheData, when a String, is the POST body. mode 6 (a page restored
     * after release) and 2 (a fresh load) both go to the network: the manager keeps no cache.
     */
    public Connection open(String url, String document, Object cacheData, String baseUrl, PageOwner owner,
            String type, int mode, Vector loaders) throws Exception {
        Connection c = new Connection(url, cacheData instanceof String ? (String) cacheData : null);
        if (loaders != null) loaders.addElement(c);
        c.request();
        return c;
    }

    /** Closes the connections of a page being cancelled. */
    public void cancel(Vector loaders) {
        if (loaders == null) return;
        Connection[] list;
        synchronized (loaders) {
            list = new Connection[loaders.size()];
            loaders.copyInto(list);
        }
        for (int i = 0; i < list.length; i++) list[i].close(true);
    }
}
