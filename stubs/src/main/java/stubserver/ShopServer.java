/*
 * Stand-in for the jukebox's music shop server, whose pages the jukebox (001) shows with its
 * markup page engine. Under /shop/ it serves XHTML pages with a linked and an inline style sheet,
 * a WML deck, cover images, a search form answered by its query, a POST form, a timed refresh,
 * a redirect and the error statuses the engine reports, all built from the catalogue
 * (stubserver/shop/catalogue.txt: id|artist|title|genre|price|colour|file|seconds|delivery; the
 * pages show the first six, DownloadServer serves artist, title, seconds and delivery).
 *
 *   index.html                 start page (the jukebox adds ?VER=...)
 *   search?q=TEXT&genre=G      tracks whose artist or title holds TEXT (and of genre G, if given);
 *                              by GET or POST
 *   genre?g=G                  tracks of a genre
 *   track?id=N                 one track, with its cover and its download link (DownloadServer)
 *   cover?id=N                 the track's cover (PNG)
 *   subscribe (POST)           newsletter form: echoes the fields it was sent
 *   news.wml                   a WML deck whose card forwards to the start page after 5 s
 *   refresh.html               a page with a meta refresh to the start page after 3 s
 *   listen.html                a page with an RTSP media object (the radio stand-in's live station)
 *   old.html                   redirect (302) to the start page
 *   busy                       503 Service Unavailable
 *   shop.css                   the style sheet
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public final class ShopServer implements HttpHandler {

    /** One line of the catalogue. */
    static final class Item {
        String id, artist, title, genre, price, colour, file;
    }

    private final List<Item> items = new ArrayList<Item>();

    public ShopServer() throws IOException {
        InputStream in = ShopServer.class.getResourceAsStream("shop/catalogue.txt");
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = r.readLine()) != null) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|");
            Item it = new Item();
            it.id = f[0];
            it.artist = f[1];
            it.title = f[2];
            it.genre = f[3];
            it.price = f[4];
            it.colour = f[5];
            it.file = f[6];
            items.add(it);
        }
        r.close();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring("/shop/".length());
            Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
            if (ex.getRequestMethod().equals("POST") && !path.equals("subscribe")) {
                // a form or WML postfield sent by POST: its fields count as the query's
                q.putAll(parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
            }
            if (path.equals("") || path.equals("index.html")) {
                html(ex, index());
            } else if (path.equals("shop.css")) {
                send(ex, 200, "text/css", resource("shop/shop.css"));
            } else if (path.equals("search")) {
                html(ex, search(q.get("q"), q.get("genre")));
            } else if (path.equals("genre")) {
                html(ex, search(null, q.get("g")));
            } else if (path.equals("track") && find(q.get("id")) != null) {
                html(ex, track(find(q.get("id"))));
            } else if (path.equals("cover") && find(q.get("id")) != null) {
                send(ex, 200, "image/png", cover(find(q.get("id"))));
            } else if (path.equals("subscribe") && ex.getRequestMethod().equals("POST")) {
                html(ex, subscribe(parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8))));
            } else if (path.equals("news.wml")) {
                send(ex, 200, "text/vnd.wap.wml; charset=utf-8", news().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("refresh.html")) {
                html(ex, page("Please wait", "<meta http-equiv=\"refresh\" content=\"3; URL=index.html\"/>",
                        "<p>Back to the shop in 3 seconds.</p>"));
            } else if (path.equals("listen.html")) {
                html(ex, page("Listen", "", "<object type=\"application/x-rtsp\" data=\"rtsp://"
                        + ex.getRequestHeaders().getFirst("Host") + "/radio/live/talk\"/><p><a href=\"index.html\">Shop</a></p>"));
            } else if (path.equals("old.html")) {
                ex.getResponseHeaders().set("Location", "index.html");
                send(ex, 302, "text/html", new byte[0]);
            } else if (path.equals("busy")) {
                send(ex, 503, "text/html", "<html><body>busy</body></html>".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/html", "<html><body>not found</body></html>".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Item find(String id) {
        for (Item it : items) if (it.id.equals(id)) return it;
        return null;
    }

    private String index() {
        StringBuilder b = new StringBuilder();
        b.append("<div class=\"nav\"><a href=\"news.wml\">News</a> | <a href=\"refresh.html\">Refresh</a> | ")
         .append("<a href=\"missing.html\">Old offers</a> | <a href=\"listen.html\">Listen</a></div>");
        b.append("<h1>Music shop</h1>");
        b.append("<form action=\"search\"><input type=\"text\" name=\"q\" size=\"8\"/>");
        b.append("<select name=\"genre\"><option value=\"\" selected=\"selected\">All</option>");
        for (String g : genres()) b.append("<option value=\"").append(esc(g)).append("\">").append(esc(g)).append("</option>");
        b.append("</select><input type=\"submit\" value=\"Search\"/></form>");
        b.append("<p>Genres:</p><ul>");
        for (String g : genres()) b.append("<li><a href=\"genre?g=").append(enc(g)).append("\">").append(esc(g)).append("</a></li>");
        b.append("</ul><p>New:</p>");
        b.append(list(items.subList(0, Math.min(3, items.size()))));
        b.append("<form action=\"subscribe\" method=\"post\"><p>Newsletter:</p>");
        b.append("<input type=\"text\" name=\"name\" value=\"\" size=\"8\"/><br/>");
        b.append("<input type=\"radio\" name=\"format\" value=\"mp3\" checked=\"checked\"/>mp3 ");
        b.append("<input type=\"radio\" name=\"format\" value=\"aac\"/>aac ");
        b.append("<input type=\"checkbox\" name=\"weekly\" value=\"yes\"/>weekly<br/>");
        b.append("<select name=\"topics\" size=\"2\" multiple=\"multiple\">");
        for (String g : genres()) b.append("<option>").append(esc(g)).append("</option>");
        b.append("</select><br/><input type=\"submit\" name=\"send\" value=\"Subscribe\"/></form>");
        b.append("<p id=\"note\">Prices in EUR. <img src=\"cover?id=0\" alt=\"[no logo]\"/></p>");
        return page("Music shop", "", b.toString());
    }

    private String list(List<Item> list) {
        StringBuilder b = new StringBuilder();
        for (Item it : list) {
            b.append("<div><a href=\"track?id=").append(it.id).append("\">").append(esc(it.title)).append("</a> ")
             .append("<span class=\"artist\">").append(esc(it.artist)).append("</span> ")
             .append("<span class=\"price\">").append(esc(it.price)).append("</span></div>");
        }
        return b.toString();
    }

    private String search(String text, String genre) {
        List<Item> found = new ArrayList<Item>();
        String t = text == null ? "" : text.toLowerCase();
        for (Item it : items) {
            boolean hit = it.artist.toLowerCase().contains(t) || it.title.toLowerCase().contains(t);
            if (hit && (genre == null || genre.isEmpty() || it.genre.equals(genre))) found.add(it);
        }
        StringBuilder b = new StringBuilder();
        b.append("<h1>").append(found.size()).append(" found</h1>");
        if (text != null) b.append("<p>Search: ").append(esc(text)).append("</p>");
        if (genre != null && !genre.isEmpty()) b.append("<p>Genre: ").append(esc(genre)).append("</p>");
        b.append(list(found));
        b.append("<p><a href=\"index.html\">Shop</a></p>");
        return page("Search", "", b.toString());
    }

    private String track(Item it) {
        String body = "<h1>" + esc(it.title) + "</h1><p><img src=\"cover?id=" + it.id + "\" width=\"40\" height=\"40\" alt=\""
                + esc(it.title) + "\"/></p><p class=\"artist\">" + esc(it.artist) + "</p><p>Genre: "
                + "<a href=\"genre?g=" + enc(it.genre) + "\">" + esc(it.genre) + "</a></p><p>Price: <span class=\"price\">"
                + esc(it.price) + "</span></p><p><a href=\"/download/" + it.id + "\" minfree=\"200000\">Download</a></p>"
                + "<p><a href=\"index.html\">Shop</a></p>";
        return page(it.title, "", body);
    }

    private String subscribe(Map<String, String> f) {
        StringBuilder b = new StringBuilder("<h1>Subscribed</h1>");
        for (Map.Entry<String, String> e : f.entrySet()) {
            b.append("<p>").append(esc(e.getKey())).append(": ").append(esc(e.getValue())).append("</p>");
        }
        b.append("<p><a href=\"index.html\">Shop</a></p>");
        return page("Newsletter", "", b.toString());
    }

    private String news() {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\"?>\n<wml><card id=\"news\" title=\"News\" ontimer=\"index.html\">");
        b.append("<p>New this week:</p>");
        for (Item it : items.subList(Math.max(0, items.size() - 2), items.size())) {
            b.append("<p><a href=\"track?id=").append(it.id).append("\">").append(esc(it.title)).append("</a></p>");
        }
        b.append("<p><anchor>Find Loopers<go href=\"search\" method=\"post\"><postfield name=\"q\" value=\"Loopers\"/>")
         .append("</go></anchor></p></card></wml>");
        return b.toString();
    }

    private List<String> genres() {
        List<String> g = new ArrayList<String>();
        for (Item it : items) if (!g.contains(it.genre)) g.add(it.genre);
        return g;
    }

    private static byte[] cover(Item it) throws IOException {
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Integer.parseInt(it.colour, 16)));
        g.fillRect(0, 0, 32, 32);
        g.setColor(Color.WHITE);
        g.drawString(it.artist.substring(0, 1) + it.title.substring(0, 1), 8, 20);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static String page(String title, String head, String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<html><head><title>" + esc(title) + "</title>"
                + "<link rel=\"stylesheet\" type=\"text/css\" href=\"shop.css\"/>"
                + "<style type=\"text/css\">a { color: #0044aa }</style>" + head + "</head><body>" + body + "</body></html>";
    }

    private static void html(HttpExchange ex, String page) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] resource(String name) throws IOException {
        return readAll(ShopServer.class.getResourceAsStream(name));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    static Map<String, String> parse(String query) throws IOException {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (query == null) return m;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            m.put(k, m.containsKey(k) ? m.get(k) + "," + v : v);
        }
        return m;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String enc(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
