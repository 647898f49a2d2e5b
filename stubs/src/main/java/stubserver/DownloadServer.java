/*
 * Stand-in for the jukebox's download server and licence service (001). Tracks of the shop
 * catalogue (stubserver/shop/catalogue.txt, the data ShopServer's pages show) are served as media
 * files, and every licence request is refused.
 *
 *   /download/N        the media file of catalogue item N: a RIFF WAVE tone of the item's length
 *                      (8 kHz, 8 bit, mono), with Content-Length, Accept-Ranges and a
 *                      Content-Disposition file name "artist - title.wav". "Range: bytes=FROM-"
 *                      answers 206 with the rest and Content-Range (a resumed download).
 *                      Items of delivery "drm" also name their licence address (X-License-Url);
 *                      items of delivery "drop" break off halfway through a download that starts
 *                      at byte 0, as a lost connection does.
 *   /licence/...       the licence service (licence download, renewal, subscription register):
 *                      always 403 with the reason as plain text.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class DownloadServer implements HttpHandler {
    private static final int RATE = 8000;

    /** Catalogue item id -> {artist, title, seconds, delivery}. */
    private final Map<String, String[]> items = new HashMap<String, String[]>();

    public DownloadServer() throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(
                DownloadServer.class.getResourceAsStream("shop/catalogue.txt"), StandardCharsets.UTF_8));
        for (String line; (line = r.readLine()) != null; ) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|");
            items.put(f[0], new String[] {f[1], f[2], f[7], f[8]});
        }
        r.close();
    }

    /** Adds the contexts /download/ and /licence/ to the server. */
    public void register(HttpServer server) {
        server.createContext("/download/", this);
        server.createContext("/licence/", this);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/licence/")) {
            send(ex, 403, "Licence refused by the licence service".getBytes(StandardCharsets.UTF_8), 0, -1);
            return;
        }
        String[] item = items.get(path.substring("/download/".length()));
        if (item == null) {
            send(ex, 404, "no such track".getBytes(StandardCharsets.UTF_8), 0, -1);
            return;
        }
        byte[] wav = wave(Integer.parseInt(item[2]), path.hashCode());
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + item[0] + " - " + item[1] + ".wav\"");
        if (item[3].equals("drm")) {
            String host = ex.getRequestHeaders().getFirst("Host");
            ex.getResponseHeaders().set("X-License-Url", "http://" + host + "/licence/track" + path.substring(9));
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = 0;
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            from = Integer.parseInt(range.substring(6, range.length() - 1));
        }
        if (from > 0) {
            if (from >= wav.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + wav.length);
                send(ex, 416, new byte[0], 0, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (wav.length - 1) + "/" + wav.length);
            send(ex, 206, wav, from, -1);
        } else {
            send(ex, 200, wav, 0, item[3].equals("drop") ? wav.length / 2 : -1);
        }
    }

    /** A RIFF WAVE tone of this many seconds. */
    private static byte[] wave(int seconds, int seed) {
        int n = seconds * RATE;
        byte[] d = new byte[44 + n];
        put(d, 0, "RIFF");
        le32(d, 4, 36 + n);
        put(d, 8, "WAVEfmt ");
        le32(d, 16, 16);
        d[20] = 1;
        d[22] = 1;
        le32(d, 24, RATE);
        le32(d, 28, RATE);
        d[32] = 1;
        d[34] = 8;
        put(d, 36, "data");
        le32(d, 40, n);
        double step = 2 * Math.PI * (300 + Math.abs(seed % 400)) / RATE;
        for (int i = 0; i < n; i++) d[44 + i] = (byte) (128 + 60 * Math.sin(i * step));
        return d;
    }

    private static void put(byte[] d, int at, String s) {
        for (int i = 0; i < s.length(); i++) d[at + i] = (byte) s.charAt(i);
    }

    private static void le32(byte[] d, int at, int v) {
        for (int i = 0; i < 4; i++) d[at + i] = (byte) (v >> (8 * i));
    }

    /** Sends body[from..]; cut >= 0 closes the connection after that many bytes of a full length. */
    private static void send(HttpExchange ex, int status, byte[] body, int from, int cut) throws IOException {
        ex.getResponseHeaders().set("Content-Type", status < 300 ? "audio/x-wav" : "text/plain");
        int length = body.length - from;
        ex.sendResponseHeaders(status, length == 0 ? -1 : length);
        OutputStream out = ex.getResponseBody();
        out.write(body, from, cut >= 0 ? cut : length);
        out.flush();
        // with a cut the body ends short of its length: closing the exchange then drops the connection
        ex.close();
    }
}
