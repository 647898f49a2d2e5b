/*
 * Parses CSS text into a list of selector rules and computes element styles from them, with a
 * cache. The constructor parses the built-in default sheet, and parseStyleSheet appends further
 * rules, called directly or through loadStyleSheet for linked sheets. Each comma-separated
 * selector becomes its own rule, sharing one declaration list. computeStyle collects and orders
 * the rules whose selector matches a path and builds a style inherited from the parent style. It
 * caches that style under a key of the parent's id, the matched rule indices and the style
 * attribute; createRootStyle supplies the topmost parent.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The CSS engine of one page: the default rules, the page's style sheets (from style elements and
 * linked sheets) and the cascade that computes an element's style from the open-element path
 * (CssSelector) and its parent's style. Rules apply in order of specificity, then of appearance;
 * a style attribute comes last. Equal results are handed out as one object.
 */
public final class PageContext {
    /**
     * Parsed first in the constructor, so these rules sit at the lowest indices, and any page rule
     * of equal specificity is applied after them and overrides them.
     */
    private static final String DEFAULT_SHEET =
        "body,div,p,h1,h2,h3,h4,ul,ol,dir,form,center,blockquote,pre,table,tr,card,dl,dt,dd,hr{display:block}"
        + "li{display:list-item}"
        + "body{background:#ffffff;padding:2px}"
        + "p{margin-bottom:4px}"
        + "h1{font-size:large;font-weight:bold;margin-bottom:4px}"
        + "h2,h3,h4,b,strong,th{font-weight:bold}"
        + "i,em{font-style:italic}"
        + "u{text-decoration:underline}"
        + "pre{white-space:pre}"
        + "ul,ol,dir{padding-left:6px}"
        + "a{color:#0000cc;text-decoration:underline}"
        + "a:visited{color:#551a8b}"
        + "a:active{color:#ffffff;background:#0000cc}"
        + "input,textarea,select{border:1px solid #808080;padding:1px;background:#ffffff}"
        + "input:active,textarea:active,select:active{border-color:#0000cc;background:#ffffcc}"
        + "option{padding:1px}"
        + "option:active{background:#0000cc;color:#ffffff}"
        + "title{background:#224466;color:#ffffff;font-weight:bold;padding:2px}";

    /** URL of the page the sheets belong to */
    public String owner;

    private final Vector rules = new Vector(); // of Object[] {CssSelector, Integer specificity, Vector decls}
    /**
     * Keys look like "7,0,5|color:red": the parent style id, the indices of the matched rules in
     * cascade order, then the style attribute.
     */
    private final Hashtable cache = new Hashtable();
    /**
     * Every computed style and the root style take a new id from here, which makes a child's cache
     * key depend on its parent style object.
     */
    private int nextId;
    private StyleSheet rootStyle;

    public PageContext(String ownerUrl) {
        owner = ownerUrl;
        parseStyleSheet(DEFAULT_SHEET, null);
    }

    public static boolean isSpace(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
    }

    public static boolean isWhitespace(char c) {
        return isSpace(c);
    }

    /** The initial values, before any rule; the style the body's is computed from. */
    public StyleSheet createRootStyle() {
        if (rootStyle == null) {
            rootStyle = new StyleSheet();
            rootStyle.display = StyleSheet.BLOCK;
            // The root style gets its id once, from the same counter as computed styles, so it can
            // head cache keys.
            rootStyle.id = ++nextId;
        }
        return rootStyle;
    }

    /** The title bar's style: the rules for "title". */
    public StyleSheet getRootStyle() {
        return computeStyle(new CssSelector("title", 1), createRootStyle(), null);
    }

    public StyleSheet getBodyStyle() {
        return computeStyle(new CssSelector("body", 1), createRootStyle(), null);
    }

    /** Loads a linked sheet now; the connection is in `loaders` while it loads. */
    public void loadStyleSheet(String absUrl, String pageUrl, Vector loaders) {
        Connection c = null;
        try {
            c = ConnectionManager.getInstance().open(absUrl, null, null, null, null, null, 2, loaders);
            c.connect();
            InputStream in = c.inputStream;
            // A missing body stream counts as a failure carrying the HTTP status; the catch only
            // logs, so the page keeps the rules it already has.
            if (in == null) throw new Exception("HTTP " + c.status + " " + absUrl);
            String enc = c.getEncoding();
            Reader r = new InputStreamReader(in, enc != null ? enc : "UTF-8");
            StringBuffer sb = new StringBuffer();
            char[] buf = new char[512];
            int n;
            while ((n = r.read(buf)) != -1) sb.append(buf, 0, n);
            parseStyleSheet(sb.toString(), absUrl);
        } catch (Exception e) {
            AppContext.logError(5113, e);
        } finally {
            // The connection is closed and dropped from loaders in every case, including after a
            // failure.
            if (c != null) {
                c.close(false);
                if (loaders != null) loaders.removeElement(c);
            }
        }
    }

    public void parseStyleSheet(String css, String baseUrl) {
        css = stripComments(css);
        int pos = 0;
        while (pos < css.length()) {
            int open = css.indexOf('{', pos);
            int semi = css.indexOf(';', pos);
            // A statement ending in ';' before any '{' and starting with '@' has no block and is
            // skipped. In "@import url(a.css); p{color:red}", pos moves past the ';' and p is
            // parsed next.
            if (semi != -1 && (open == -1 || semi < open) && css.substring(pos, semi).trim().startsWith("@")) {
                pos = semi + 1; // @import and the like
                continue;
            }
            if (open == -1) break;
            String selectors = css.substring(pos, open).trim();
            // An unclosed block takes the rest of the text and ends the loop.
            int close = matchBrace(css, open);
            String block = css.substring(open + 1, close == -1 ? css.length() : close);
            pos = close == -1 ? css.length() : close + 1;
            if (selectors.startsWith("@")) {
                // media blocks for small screens apply; others are skipped
                if (selectors.startsWith("@media") && (selectors.indexOf("handheld") != -1
                        || selectors.indexOf("all") != -1)) {
                    parseStyleSheet(block, baseUrl);
                }
                continue;
            }
            Vector decls = parseDeclarations(block);
            WordTokenizer t = new WordTokenizer(selectors, ',');
            while (t.hasMoreTokens()) {
                CssSelector sel = parseSelector(t.nextToken().trim());
                if (sel != null) {
                    // Each selector of a group gets its own specificity, but all share the same
                    // decls vector.
                    rules.addElement(new Object[] {sel, new Integer(sel.getSpecificity()), decls});
                }
            }
        }
        cache.clear();
    }

    private static int matchBrace(String css, int open) {
        // Counts nesting so a block with inner braces closes at its own brace. In "a{b{c}d}" with
        // open 1, the level goes 1, 2, 1, 0 and index 7 is returned; the result is -1 if it never
        // closes.
        int level = 0;
        for (int i = open; i < css.length(); i++) {
            char c = css.charAt(i);
            if (c == '{') level++;
            else if (c == '}' && --level == 0) return i;
        }
        return -1;
    }

    private static String stripComments(String css) {
        StringBuffer sb = new StringBuffer();
        int pos = 0;
        while (true) {
            int start = css.indexOf("/*", pos);
            if (start == -1) break;
            sb.append(css.substring(pos, start));
            int end = css.indexOf("*/", start + 2);
            // An unterminated comment discards everything after its start.
            if (end == -1) return sb.toString();
            pos = end + 2;
        }
        sb.append(css.substring(pos));
        // markup comment delimiters around a sheet in a style element
        String s = sb.toString();
        int i;
        while ((i = s.indexOf("<!--")) != -1) s = s.substring(0, i) + s.substring(i + 4);
        while ((i = s.indexOf("-->")) != -1) s = s.substring(0, i) + s.substring(i + 3);
        return s;
    }

    /** "color: red; margin: 0 2px" gives {"color","red"}, {"margin","0 2px"}. */
    private static Vector parseDeclarations(String block) {
        Vector decls = new Vector();
        WordTokenizer t = new WordTokenizer(block, ';');
        while (t.hasMoreTokens()) {
            String d = t.nextToken();
            int colon = d.indexOf(':');
            if (colon == -1) continue;
            String property = d.substring(0, colon).trim().toLowerCase();
            String value = d.substring(colon + 1).trim();
            int important = value.indexOf("!important");
            // The !important marker is cut off and the declaration keeps ordinary weight.
            if (important != -1) value = value.substring(0, important).trim();
            // A declaration with an empty property or value is dropped; property names are
            // lowercased.
            if (property.length() > 0 && value.length() > 0) decls.addElement(new String[] {property, value});
        }
        return decls;
    }

    /** Parses "div.menu > a:link", giving null for what the selector class cannot match. */
    private static CssSelector parseSelector(String text) {
        Vector parts = new Vector();
        Vector childOf = new Vector();
        StringBuffer part = new StringBuffer();
        boolean child = false;
        // The loop runs one past the end with a sentinel space so the last part is flushed; a '>'
        // before any part is ignored.
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : ' ';
            if (c == '>' || isSpace(c)) {
                if (part.length() > 0) {
                    parts.addElement(part.toString());
                    childOf.addElement(Boolean.FALSE);
                    part.setLength(0);
                }
                if (c == '>' && childOf.size() > 0) child = true;
                continue;
            }
            if (child) {
                // For "div.menu > a:link" the '>' marks the part before it, giving parts div.menu
                // and a:link with child flags true and false.
                childOf.setElementAt(Boolean.TRUE, childOf.size() - 1);
                child = false;
            }
            part.append(c);
        }
        if (parts.size() == 0) return null;
        CssSelector first = null;
        for (int i = 0; i < parts.size(); i++) {
            // a part followed by '>' may not be skipped when matching
            int combinator = ((Boolean) childOf.elementAt(i)).booleanValue() ? 1 : 0;
            CssSelector sel = parseCompound((String) parts.elementAt(i), combinator);
            // One part the selector class cannot hold drops the whole selector.
            if (sel == null) return null;
            if (first == null) first = sel;
            else first.addChild(sel);
        }
        return first;
    }

    private static CssSelector parseCompound(String s, int combinator) {
        int i = 0;
        while (i < s.length() && "#.:[".indexOf(s.charAt(i)) == -1) i++;
        // The element name may be empty, as in ".menu"; it is lowercased, but ids and class names
        // keep their case.
        CssSelector sel = new CssSelector(s.substring(0, i).toLowerCase(), combinator);
        while (i < s.length()) {
            char kind = s.charAt(i++);
            int end = i;
            if (kind == '[') {
                end = s.indexOf(']', i);
                if (end == -1) return null;
                String attr = s.substring(i, end);
                int eq = attr.indexOf('=');
                // a valueless [attr] is not read here
                if (eq == -1) return null;
                String value = attr.substring(eq + 1).trim();
                // A leading quote strips the first and last characters, so [type="text"] gives
                // attribute type with value text.
                if (value.length() > 1 && (value.charAt(0) == '"' || value.charAt(0) == '\'')) {
                    value = value.substring(1, value.length() - 1);
                }
                sel.addAttribute(attr.substring(0, eq).trim(), value);
                i = end + 1;
                continue;
            }
            while (end < s.length() && "#.:[".indexOf(s.charAt(end)) == -1) end++;
            String name = s.substring(i, end);
            if (kind == '#') sel.addId(name);
            else if (kind == '.') sel.addClassName(name);
            else if (kind == ':') sel.addPseudoClass(name);
            i = end;
        }
        return sel;
    }

    /**
     * The style of the element at the end of `path`, inheriting from `parent`, with the element's
     * style attribute (or null) last.
     */
    public StyleSheet computeStyle(CssSelector path, StyleSheet parent, String styleAttr) {
        // matching rules, in cascade order: specificity, then order of appearance
        Vector matched = new Vector();
        StringBuffer key = new StringBuffer();
        key.append(parent.id);
        for (int i = 0; i < rules.size(); i++) {
            Object[] rule = (Object[]) rules.elementAt(i);
            if (!((CssSelector) rule[0]).matches(path)) continue;
            int spec = ((Integer) rule[1]).intValue();
            int at = matched.size();
            while (at > 0 && ((Integer) ((Object[]) matched.elementAt(at - 1))[1]).intValue() > spec) at--;
            matched.insertElementAt(rule, at);
        }
        for (int i = 0; i < matched.size(); i++) {
            key.append(',').append(rules.indexOf(matched.elementAt(i)));
        }
        if (styleAttr != null) key.append('|').append(styleAttr);
        String k = key.toString();
        StyleSheet s = (StyleSheet) cache.get(k);
        if (s != null) return s;

        // On a miss the parent's inherited values are the base. Matched declarations are then
        // applied lowest first so later ones overwrite earlier, and the style attribute comes
        // last.
        s = parent.inherit();
        for (int i = 0; i < matched.size(); i++) {
            apply(s, (Vector) ((Object[]) matched.elementAt(i))[2]);
        }
        if (styleAttr != null) apply(s, parseDeclarations(styleAttr));
        // A fresh id is taken before caching, so styles computed with this one as parent get keys
        // of their own.
        s.id = ++nextId;
        cache.put(k, s);
        return s;
    }

    private static void apply(StyleSheet s, Vector decls) {
        for (int i = 0; i < decls.size(); i++) {
            String[] d = (String[]) decls.elementAt(i);
            s.set(d[0], d[1]);
        }
    }
}
