import org.xmlpull.v1.XmlPullParser;

/**
 * Server sync documents: a "push" document in place of a page, and elements of the sync
 * namespace inside a page. Each is read to its end tag; the result goes to the host.
 */
public final class SyncHandler {
    private SyncHandler() {
    }

    public static SyncHandlerResult handlePush(PageLoader loader, MarkupTokenizer p, LinkTarget link) throws Exception {
        String element = p.name;
        skipElement(p);
        return new SyncHandlerResult(element, link);
    }

    public static void handleSync(PageLoader loader, MarkupTokenizer p, LinkTarget link) throws Exception {
        skipElement(p);
    }

    /** From a start tag to its end tag. */
    private static void skipElement(MarkupTokenizer p) throws Exception {
        int depth = 0;
        while (true) {
            switch (p.nextToken()) {
            case XmlPullParser.START_TAG:
                depth++;
                break;
            case XmlPullParser.END_TAG:
                if (depth-- == 0) return;
                break;
            case XmlPullParser.END_DOCUMENT:
                throw new Exception("unexpected EOD in sync element");
            }
        }
    }
}
