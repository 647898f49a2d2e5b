/*
 * Hands images to page boxes. loadImage first looks the URL's key up in the caller's table and, on
 * a hit, calls setImage at once. Otherwise it starts a thread that opens the URL through
 * ConnectionManager, reads and decodes the bytes, and stores the image under the key. It then
 * calls setImage with the image, or with null when any step failed. One shared instance comes from
 * getInstance.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Loads a page's images in the background and hands each to its box (setImage; null when it
 * fails). Loaded images are kept in the page's image table under their URL without query.
 */
public final class ImageLoader {
    private static ImageLoader instance;

    public static synchronized ImageLoader getInstance() {
        if (instance == null) instance = new ImageLoader();
        return instance;
    }

    /** The URL without its query and fragment. */
    public static String stripQuery(String url) {
        // "a.png?x=1#f" gives "a.png"; "a.png#f?x" gives "a.png" as well, because the '#' comes
        // first.
        int end = url.length();
        int q = url.indexOf('?');
        if (q != -1) end = q;
        int h = url.indexOf('#');
        if (h != -1 && h < end) end = h;
        return url.substring(0, end);
    }

    public static String toKey(String url) {
        return url == null ? "" : stripQuery(url);
    }

    public static Image findImage(Hashtable table, String key) {
        return table == null ? null : (Image) table.get(key);
    }

    public void loadImage(final BoxElement item, final String url, final int flags, String pageUrl,
            final Vector loaders, final Hashtable table) {
        // The key drops the query, so "p.png?v=1" and "p.png?v=2" share one table entry and the
        // second one is served from the table once the first has loaded.
        final String key = toKey(url);
        Image known = findImage(table, key);
        if (known != null) {
            item.setImage(known, flags);
            return;
        }
        // Each uncached image gets its own thread, and the table is checked before the thread
        // starts, so two requests for a URL still loading both fetch it.
        new Thread() {
            public void run() {
                Image image = null;
                Connection c = null;
                try {
                    c = ConnectionManager.getInstance().open(url, null, null, null, null, null, 2, loaders);
                    c.connect();
                    InputStream in = c.inputStream;
                    // A missing stream becomes an exception carrying the status, so it is logged
                    // and leaves image null; undecodable data in createImage takes the same path.
                    if (in == null) throw new Exception("HTTP " + c.status + " " + url);
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    int n;
                    while ((n = in.read(buf)) != -1) bytes.write(buf, 0, n);
                    byte[] data = bytes.toByteArray();
                    image = Image.createImage(data, 0, data.length);
                    if (table != null) table.put(key, image);
                } catch (Throwable e) {
                    AppContext.logError(5114, e);
                } finally {
                    // The connection is closed and taken out of the page's loader list whether or
                    // not the load worked.
                    if (c != null) {
                        c.close(false);
                        if (loaders != null) loaders.removeElement(c);
                    }
                }
                // setImage runs on the loader thread, and it is called with null on failure so the
                // box can stop waiting.
                item.setImage(image, flags);
            }
        }.start();
    }
}
