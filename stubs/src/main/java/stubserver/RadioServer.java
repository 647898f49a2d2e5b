/*
 * Stand-in for the radio service that the radio MIDlet (002) talks to. Under /radio/ it serves
 * the home page, sub-menus and remote menus in the radio's tag markup, button pings and pages for
 * the phone's browser, the binary chunk streams (QCP, ATR, THB, IMG, THX, WAI, MOR, EOT) of
 * stations and tracks, and the info polls of RTSP stations, all built from the catalogue
 * (RadioCatalogue, stubserver/radio/catalogue.txt) and its media and image files. It assigns each
 * client its X_MSPOT_ID and reports a client's trial as expired once the catalogue's trial time
 * has run out for that id.
 *
 *   home?...                          home page; v=2 (with &id=) is the root menu's refresh
 *   menu?m=ID&v=2&id=CLIENT           remote menu
 *   stream?st=ID[&sk=1][&lt=p|l]&v=2&in=N&sn=OFFSET&tk=TOKEN[&nt=OLD]
 *                                     chunk stream: tk is twice the play count in the station's
 *                                     list, +1 once that track has begun; sn the byte offset in
 *                                     its clips; tk=-1 starts, or (with nt) skips the track heard
 *   info?st=ID&v=2&in=N&sn=S&tk=K     RTSP station's now-playing info (K: programme number)
 *   DESCRIBE rtsp://.../radio/live/ID  RTSP station: its session description (live)
 *   web?p=ID, ping?b=ID               browser pages, button pings
 */
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class RadioServer implements HttpHandler {

    private final RadioCatalogue cat;
    private final long started = System.currentTimeMillis();
    /** Client id to the time of its first request. */
    private final Map<String, Long> clients = new ConcurrentHashMap<String, Long>();
    private final Set<String> announced = ConcurrentHashMap.<String>newKeySet();
    /** Track id to the number of times it was served from its start. */
    private final Map<String, Integer> plays = new ConcurrentHashMap<String, Integer>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    /** Client id to the tokens of its last two stream bodies since its start or Skip (-1: none). */
    private final Map<String, int[]> served = new ConcurrentHashMap<String, int[]>();

    public RadioServer() throws IOException {
        this(RadioCatalogue.load());
    }

    RadioServer(RadioCatalogue cat) {
        this.cat = cat;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            Headers in = ex.getRequestHeaders();
            String lang = in.getFirst("X_MSPOT_LANG") == null ? "en" : in.getFirst("X_MSPOT_LANG");
            String base = "http://127.0.0.1:" + ex.getLocalAddress().getPort() + "/radio/";
            System.out.println("radio: " + ex.getRequestURI() + " id=" + in.getFirst("X_MSPOT_ID") + " lang=" + lang
                    + " ver=" + in.getFirst("X_MSPOT_VER") + " model=" + in.getFirst("X_MSPOT_MODEL")
                    + " codec=" + in.getFirst("X_MSPOT_CODEC") + " netstats=" + in.getFirst("X_MSPOT_NETSTATS"));
            if (name.equals("home")) {
                home(ex, q, lang, base);
            } else if (name.equals("menu") && kind(q.get("m"), "remote")) {
                send(ex, "text/plain", remoteMenu(cat.block(q.get("m")), lang, base));
            } else if (name.equals("stream") && (kind(q.get("st"), "station") || kind(q.get("st"), "track"))) {
                send(ex, "application/octet-stream",
                        stream(cat.block(q.get("st")), q, String.valueOf(in.getFirst("X_MSPOT_ID")), base));
            } else if (name.equals("info") && kind(q.get("st"), "live")) {
                send(ex, "application/octet-stream", info(cat.block(q.get("st")), q, base));
            } else if (name.equals("web") && kind(q.get("p"), "web")) {
                RadioCatalogue.Block b = cat.block(q.get("p"));
                send(ex, "text/html", ("<html><head><title>" + b.text("title", lang, b.id) + "</title></head><body><h1>"
                        + b.text("title", lang, b.id) + "</h1><p>" + b.text("text", lang, "") + "</p></body></html>"));
            } else if (ex.getRequestMethod().equals("DESCRIBE") && path.endsWith("/live/" + name) && kind(name, "live")) {
                // the RTSP station itself: its session description, live (no end of range)
                RadioCatalogue.Block b = cat.block(name);
                ex.getResponseHeaders().set("CSeq", in.getFirst("CSeq"));
                send(ex, "application/sdp", "v=0\r\no=- " + started + " 1 IN IP4 127.0.0.1\r\ns="
                        + b.text("title", lang, name) + "\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\na=range:npt=0-\r\n"
                        + "m=audio 0 RTP/AVP 96\r\na=rtpmap:96 mpeg4-generic/22050/1\r\na=control:trackID=1\r\n");
            } else if (name.equals("ping")) {
                send(ex, "text/plain", "OK " + q.get("b"));
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            System.out.println("radio: " + ex.getRequestURI() + ": " + e);
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private boolean kind(String id, String kind) {
        RadioCatalogue.Block b = cat.block(id);
        return b != null && b.kind.equals(kind);
    }

    // ---- pages ----

    private void home(HttpExchange ex, Map<String, String> q, String lang, String base) throws IOException {
        String id = ex.getRequestHeaders().getFirst("X_MSPOT_ID");
        boolean known = id != null && id.trim().length() > 0;
        id = known ? id.trim() : "nw" + Long.toString(started / 1000 % 1000000, 36) + "-" + nextId.getAndIncrement();
        clients.putIfAbsent(id, System.currentTimeMillis());
        RadioCatalogue.Block home = cat.block("home");
        RadioCatalogue.Block announce = null;
        // The announcement goes once to each client that comes back with its id; not on refreshes.
        if (known && !"2".equals(q.get("v")) && home.get("announce") != null && announced.add(id)) {
            announce = cat.block(home.get("announce"));
        }
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\"?><D>");
        tag(s, "N", home.text("title", lang, home.id));
        tag(s, "R", String.valueOf(home.number("refresh", 600)));
        tag(s, "P", "/stream");
        tag(s, "U", "0");
        rows(s, home.list("rows"), lang, base, false);
        buttons(s, home.list("buttons"), lang, base);
        if (announce != null) {
            dialog(s, announce, lang, base);
        }
        s.append("</D>");

        Headers h = ex.getResponseHeaders();
        h.set("X_MSPOT_ID", id);
        RadioCatalogue.Block trial = cat.block("trial");
        if (trial != null) {
            int minutes = trial.number("minutes", -1);
            if (minutes >= 0 && System.currentTimeMillis() - clients.get(id) >= minutes * 60000L) {
                h.set("X_MSPOT_EXPIRED", "1");
            }
            if (trial.get("expired") != null) {
                h.set("X_MSPOT_EXPIRED_MSG", trial.text("expired", lang, ""));
            }
            if (trial.get("buy") != null) {
                h.set("X_MSPOT_EXPIRED_URI", link(trial.get("buy"), base));
            }
            if (trial.get("warn") != null) {
                h.set("X_MSPOT_EXPIRE_PLAYTIME", trial.get("warn"));
            }
            if (trial.get("warning") != null) {
                h.set("X_MSPOT_EXPIRE_PLAYTIME_MSG", trial.text("warning", lang, "") + " ");
            }
        }
        send(ex, "text/plain", s.toString());
    }

    private String remoteMenu(RadioCatalogue.Block b, String lang, String base) throws IOException {
        List<String> ids = b.list("rows");
        boolean byPlays = "plays".equals(b.get("order"));
        if (byPlays) {
            Collections.sort(ids, new Comparator<String>() {
                public int compare(String x, String y) {
                    return playCount(y) - playCount(x);
                }
            });
        }
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\"?><D>");
        tag(s, "N", b.text("title", lang, b.id));
        tag(s, "P", "/stream");
        tag(s, "U", String.valueOf(b.number("number", 0)));
        rows(s, ids, lang, base, byPlays);
        s.append("</D>");
        return s.toString();
    }

    private int playCount(String trackId) {
        Integer n = plays.get(trackId);
        return n == null ? 0 : n;
    }

    private void rows(StringBuilder s, List<String> ids, String lang, String base, boolean counts) throws IOException {
        for (String id : ids) {
            RadioCatalogue.Block b = need(id);
            String title = b.text("title", lang, id) + (counts ? " (" + playCount(id) + ")" : "");
            if (b.kind.equals("menu")) {
                s.append("<M>");
                tag(s, "N", title);
                tag(s, "U", String.valueOf(b.number("number", 0)));
                rows(s, b.list("rows"), lang, base, false);
                buttons(s, b.list("buttons"), lang, base);
                s.append("</M>");
                continue;
            }
            s.append("<L>");
            tag(s, "N", title);
            if (b.kind.equals("remote")) {
                tag(s, "H", base + "menu?m=" + id);
                tag(s, "T", "M");
                tag(s, "R", String.valueOf(b.number("refresh", 600)));
            } else if (b.kind.equals("live")) {
                tag(s, "H", "");
                tag(s, "T", "A");
                tag(s, "J", "rtsp" + base.substring(4) + "live/" + id);
                tag(s, "I", base + "info?st=" + id);
            } else if (b.kind.equals("web")) {
                tag(s, "H", base + "web?p=" + id);
                tag(s, "T", "W");
            } else {
                // stations and tracks: relative to the page, after the <P> prefix
                tag(s, "H", "?st=" + id + (b.yes("skip") ? "&sk=1" : "")
                        + (b.get("layout") != null ? "&lt=" + b.get("layout") : ""));
                tag(s, "T", "v".equals(b.get("type")) ? "v" : "A");
            }
            s.append("</L>");
        }
    }

    private void buttons(StringBuilder s, List<String> ids, String lang, String base) throws IOException {
        for (String id : ids) {
            RadioCatalogue.Block b = need(id);
            s.append("<B>");
            tag(s, "N", b.text("label", lang, id));
            tag(s, "H", b.get("link") != null ? link(b.get("link"), base) : base + "ping?b=" + id);
            tag(s, "Z", b.get("zone"));
            if (b.get("dialog") != null) {
                dialog(s, need(b.get("dialog")), lang, base);
            }
            s.append("</B>");
        }
    }

    private void dialog(StringBuilder s, RadioCatalogue.Block b, String lang, String base) throws IOException {
        s.append("<A>");
        tag(s, "N", b.text("title", lang, b.id));
        tag(s, "G", b.text("text", lang, ""));
        if (b.get("link") != null) {
            tag(s, "H", link(b.get("link"), base));
        }
        buttons(s, b.list("buttons"), lang, base);
        s.append("</A>");
    }

    /** A web block's page, or the value as written (ms://..., http://...). */
    private String link(String value, String base) {
        return kind(value, "web") ? base + "web?p=" + value : value;
    }

    private RadioCatalogue.Block need(String id) throws IOException {
        RadioCatalogue.Block b = cat.block(id);
        if (b == null) {
            throw new IOException("catalogue has no block " + id);
        }
        return b;
    }

    private static void tag(StringBuilder s, String tag, String value) {
        s.append('<').append(tag).append('>').append(value).append("</").append(tag).append('>');
    }

    // ---- streams ----

    private byte[] stream(RadioCatalogue.Block item, Map<String, String> q, String client, String base)
            throws IOException {
        List<String> list = item.kind.equals("track") ? Collections.singletonList(item.id) : item.list("tracks");
        boolean loop = item.yes("loop");
        int tk = number(q, "tk", -1);
        long sn = number(q, "sn", 0);
        int[] last = served.computeIfAbsent(client, c -> new int[] {-1, -1});
        if (tk < 0) {
            // Start, or Skip: the client fetches the next body as soon as a clip starts, so the
            // listener hears the body before the last one served since the start (the last one if
            // there is only one; with none, the one nt follows). Skip starts the track after it.
            int nt = number(q, "nt", -2);
            int heard = last[0] >= 0 ? last[0] : last[1] >= 0 ? last[1] : nt - 1;
            tk = nt < 0 ? 0 : heard / 2 * 2 + 2;
            sn = 0;
            last[1] = -1;
        }
        last[0] = last[1];
        last[1] = tk;
        tk = tk / 2;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tk >= list.size() && !loop) {
            out.write("EOT\0".getBytes(StandardCharsets.US_ASCII));
            return out.toByteArray();
        }
        RadioCatalogue.Block track = need(list.get(tk % list.size()));
        List<String> clips = track.list("clips");
        int i = 0;
        long clipStart = 0;
        long clipMs = 0;
        byte[] clip = cat.file("media", clips.get(0));
        while (i + 1 < clips.size() && clipStart + clip.length <= sn) {
            clipStart += clip.length;
            clipMs += RadioCatalogue.durationMs(clip);
            clip = cat.file("media", clips.get(++i));
        }
        chunk(out, "QCP", clipMs, clip);
        if (i == 0) {
            plays.merge(track.id, 1, Integer::sum);
            chunk(out, "ATR", 0, atr(item, track, lengthSeconds(track), base, null).getBytes(StandardCharsets.UTF_8));
            images(out, item, track);
        }
        if (item.number("wait", 0) > 0) {
            out.write("WAI\0".getBytes(StandardCharsets.US_ASCII));
            writeInt(out, item.number("wait", 0));
        }
        if (i + 1 < clips.size()) {
            mor(out, clipStart + clip.length, tk * 2 + 1);
        } else if (loop || tk + 1 < list.size()) {
            mor(out, 0, (tk + 1) * 2);
        } else {
            out.write("EOT\0".getBytes(StandardCharsets.US_ASCII));
        }
        return out.toByteArray();
    }

    private byte[] info(RadioCatalogue.Block live, Map<String, String> q, String base) throws IOException {
        List<String> list = live.list("tracks");
        long slot = live.number("slot", 60) * 1000L;
        long elapsed = System.currentTimeMillis() - started;
        long programme = elapsed / slot;
        long into = elapsed % slot;
        RadioCatalogue.Block track = need(list.get((int) (programme % list.size())));
        if (number(q, "tk", -1) != programme) {
            plays.merge(track.id, 1, Integer::sum);
        }
        String length = track.get("length") != null ? track.get("length") : String.valueOf(slot / 1000);
        long next = Math.max(1, Math.min(live.number("poll", 10), (slot - into) / 1000 + 1));
        String timing = "BT|0\nCT|" + into / 1000 + "\nRT|" + next + "\n";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        chunk(out, "ATR", 0, atr(live, track, length, base, timing).getBytes(StandardCharsets.UTF_8));
        images(out, live, track);
        // a start of 0 would open a new sequence and drop this ATR: the offset is counted from 1
        mor(out, into / 1000 + 1, (int) programme);
        return out.toByteArray();
    }

    private String atr(RadioCatalogue.Block item, RadioCatalogue.Block track, String length, String base, String timing)
            throws IOException {
        StringBuilder s = new StringBuilder();
        s.append("title|").append(track.text("title", "", track.id)).append('\n');
        s.append("artist|").append(track.text("artist", "", "")).append('\n');
        s.append("album|").append(track.text("album", "", "")).append('\n');
        s.append("btype|").append(track.text("codec", "", "")).append('\n');
        s.append("strmname|").append(item.text("title", "", item.id)).append('\n');
        s.append("length|").append(length).append('\n');
        s.append("type|").append("v".equals(item.get("type")) ? "v" : "a").append('\n');
        if (item.get("sponsor") != null) {
            RadioCatalogue.Block sp = need(item.get("sponsor"));
            s.append("link.label.").append(sp.id).append('|').append(sp.get("label")).append('\n');
            s.append("link.url.").append(sp.id).append('|').append(link(sp.get("link"), base)).append('\n');
            s.append("link.message.").append(sp.id).append('|').append(sp.get("message")).append('\n');
        }
        if (timing != null) {
            s.append(timing);
        }
        return s.toString();
    }

    private String lengthSeconds(RadioCatalogue.Block track) throws IOException {
        if (track.get("length") != null) {
            return track.get("length");
        }
        long ms = 0;
        for (String clip : track.list("clips")) {
            ms += RadioCatalogue.durationMs(cat.file("media", clip));
        }
        return String.valueOf((ms + 500) / 1000);
    }

    private void images(ByteArrayOutputStream out, RadioCatalogue.Block item, RadioCatalogue.Block track)
            throws IOException {
        if (item.get("logo") != null) {
            chunk(out, "THB", 0, cat.file("images", item.get("logo")));
        }
        if (track.get("art") != null) {
            byte[] art = cat.file("images", track.get("art"));
            chunk(out, "IMG", 0, art);
            chunk(out, "THX", 0, art);
        }
    }

    /** Tag, one unused byte, int ts, int length, data. */
    private static void chunk(ByteArrayOutputStream out, String tag, long ts, byte[] data) throws IOException {
        out.write((tag + "\0").getBytes(StandardCharsets.US_ASCII));
        writeInt(out, ts);
        writeInt(out, data.length);
        out.write(data);
    }

    private static void mor(ByteArrayOutputStream out, long start, long token) throws IOException {
        out.write("MOR\0".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, start);
        writeInt(out, token);
    }

    private static void writeInt(ByteArrayOutputStream out, long v) {
        out.write((int) (v >> 24));
        out.write((int) (v >> 16));
        out.write((int) (v >> 8));
        out.write((int) v);
    }

    // ---- HTTP ----

    private static int number(Map<String, String> q, String key, int def) {
        try {
            return q.get(key) == null ? def : Integer.parseInt(q.get(key));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Query parameters; the first of a repeated name wins. */
    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                if (!q.containsKey(key)) {
                    q.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    private static void send(HttpExchange ex, String type, String body) throws IOException {
        send(ex, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
    }
}
