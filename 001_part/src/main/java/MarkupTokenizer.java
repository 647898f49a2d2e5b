import java.io.InputStream;
import java.io.Reader;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * A thin wrapper over kXML2's XmlPull parser for the page builder. Event codes are XmlPull's: 1
 * end of document, 2 start tag, 3 end tag, 4 text; comments and CDATA sections inside an element
 * read by readElementText come as 9 with their text in getCdata. Entity references and
 * whitespace are merged into the surrounding text, so the builder sees one text event per run.
 * Events queued with injectEvent come before the parser's next event.
 */
public final class MarkupTokenizer {
    private static final String[] ENTITIES = {
        "nbsp", "\u00a0", "copy", "\u00a9", "reg", "\u00ae", "shy", "", "euro", "\u20ac",
        "laquo", "\u00ab", "raquo", "\u00bb", "middot", "\u00b7", "ndash", "\u2013", "mdash", "\u2014"
    };

    private final KXmlParser parser = new KXmlParser();
    private final boolean relaxed;

    /** Set for each event */
    public String name;
    public String tagName;
    public int tokenType;
    public int attributeCount;
    public String namespaceUri = XmlPullParser.NO_NAMESPACE;

    private final Vector injected = new Vector();
    private boolean onInjected;
    /** A parser event read ahead while text was merged; reported by the next call */
    private boolean readAhead;
    private char[] text = new char[0];
    private int textLength;
    private String cdata;
    /** set once require has accepted the current start tag */
    private boolean required;

    public MarkupTokenizer(int mode) {
        relaxed = mode != 0;
    }

    public void open(InputStream in, String encoding, int length) throws Exception {
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        if (relaxed) parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
        parser.setInput(in, encoding);
        for (int i = 0; i < ENTITIES.length; i += 2) {
            parser.defineEntityReplacementText(ENTITIES[i], ENTITIES[i + 1]);
        }
        readAhead = false;
        onInjected = false;
        injected.removeAllElements();
        update(XmlPullParser.START_DOCUMENT);
    }

    /** A null reader releases the input. */
    public void setInput(Reader reader) throws Exception {
        if (reader != null) parser.setInput(reader);
        else text = new char[0];
    }

    public void markEvent() {
        injected.addElement(null);
    }

    /** Fills the slot opened by the last markEvent with an event of the given type and name. */
    public void injectEvent(int type, String ns, String tag) {
        Object[] event = {new Integer(type), ns == null ? XmlPullParser.NO_NAMESPACE : ns, tag};
        int last = injected.size() - 1;
        if (last >= 0 && injected.elementAt(last) == null) injected.setElementAt(event, last);
        else injected.addElement(event);
    }

    /** Like XmlPull's next(): tags, text and end of document only. */
    public int next() throws Exception {
        int type;
        do {
            type = nextToken();
        } while (type == 9);
        return type;
    }

    public int nextToken() throws Exception {
        while (injected.size() > 0) {
            Object[] event = (Object[]) injected.elementAt(0);
            injected.removeElementAt(0);
            if (event == null) continue;
            onInjected = true;
            required = false;
            tokenType = ((Integer) event[0]).intValue();
            namespaceUri = (String) event[1];
            name = tagName = (String) event[2];
            attributeCount = 0;
            return tokenType;
        }
        onInjected = false;
        int type;
        if (readAhead) {
            readAhead = false;
            type = parser.getEventType();
        } else {
            type = parser.nextToken();
        }
        while (true) {
            switch (type) {
            case XmlPullParser.TEXT:
            case XmlPullParser.ENTITY_REF:
            case XmlPullParser.IGNORABLE_WHITESPACE:
            case XmlPullParser.CDSECT:
                // merge the run of text-like events into one text event
                textLength = 0;
                while (type == XmlPullParser.TEXT || type == XmlPullParser.ENTITY_REF
                        || type == XmlPullParser.IGNORABLE_WHITESPACE || type == XmlPullParser.CDSECT) {
                    String part = parser.getText();
                    if (part == null && type == XmlPullParser.ENTITY_REF) part = "&" + parser.getName() + ";";
                    if (part != null) append(part);
                    type = parser.nextToken();
                }
                readAhead = true;
                update(XmlPullParser.TEXT);
                return XmlPullParser.TEXT;
            case XmlPullParser.COMMENT:
                cdata = parser.getText();
                update(9);
                return 9;
            case XmlPullParser.PROCESSING_INSTRUCTION:
            case XmlPullParser.DOCDECL:
                type = parser.nextToken();
                continue;
            default:
                update(type);
                return type;
            }
        }
    }

    private void append(String part) {
        if (textLength + part.length() > text.length) {
            char[] grown = new char[(textLength + part.length()) * 2];
            System.arraycopy(text, 0, grown, 0, textLength);
            text = grown;
        }
        part.getChars(0, part.length(), text, textLength);
        textLength += part.length();
    }

    private void update(int type) {
        tokenType = type;
        required = false;
        if (type == XmlPullParser.START_TAG || type == XmlPullParser.END_TAG) {
            name = tagName = parser.getName();
            String ns = parser.getNamespace();
            namespaceUri = ns == null || ns.length() == 0 ? XmlPullParser.NO_NAMESPACE : ns;
            attributeCount = type == XmlPullParser.START_TAG ? parser.getAttributeCount() : 0;
        } else {
            attributeCount = 0;
            namespaceUri = XmlPullParser.NO_NAMESPACE;
            if (type != XmlPullParser.TEXT && type != 9) name = tagName = null;
        }
    }

    /**
     * Goes on to the next start or end tag past text, comments and declarations. On a start tag
     * that no require has accepted yet it stays, so a caller may look at an optional element
     * (head) and then require the one that is there (body).
     */
    public void skipComments() throws Exception {
        if (tokenType == XmlPullParser.START_TAG && !required && !onInjected && !readAhead) return;
        int type;
        do {
            type = nextToken();
        } while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_TAG
                && type != XmlPullParser.END_DOCUMENT);
    }

    public void require(int type, String ns, String tag) throws Exception {
        if (type != tokenType || (tag != null && !tag.equals(name))
                || (ns != null && !ns.equals(namespaceUri))) {
            throw new Exception("expected " + XmlPullParser.TYPES[type] + " " + tag + ", found "
                    + (tokenType >= 0 && tokenType < XmlPullParser.TYPES.length ? XmlPullParser.TYPES[tokenType] : "?")
                    + " " + name + " " + parser.getPositionDescription());
        }
        required = true;
    }

    public String getAttributeValue(String ns, String attribute) {
        if (tokenType != XmlPullParser.START_TAG || onInjected || readAhead) return null;
        return parser.getAttributeValue(ns, attribute);
    }

    public String getAttribute(String attribute) {
        return getAttributeValue(null, attribute);
    }

    public String attributeName(int i) {
        return parser.getAttributeName(i);
    }

    public String attributeValue(int i) {
        return parser.getAttributeValue(i);
    }

    /** The current text; holder gets {start, length}. */
    public char[] getTextCharacters(int[] holder) {
        holder[0] = 0;
        holder[1] = textLength;
        return text;
    }

    public String getCdata() {
        return cdata;
    }
}
