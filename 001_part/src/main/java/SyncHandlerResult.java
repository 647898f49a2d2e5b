/**
 * The outcome of a server sync document; handed from the loader to the host unchanged.
 */
public class SyncHandlerResult {
    /** Root element of the sync document ("push") */
    public final String element;
    /** The link the document came with, or null */
    public final LinkTarget link;

    public SyncHandlerResult(String element, LinkTarget link) {
        this.element = element;
        this.link = link;
    }
}
