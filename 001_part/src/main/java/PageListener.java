import javax.microedition.lcdui.Displayable;

/**
 * The host of a PageLoader. The callbacks come on the loader's threads.
 */
public interface PageListener {
    /** The page needs a new layout (a load ended, an image arrived). */
    void layoutNeeded(PageLoader page);

    /** The page needs a repaint. */
    void pageChanged(PageLoader page);

    void areaChanged(PageLoader page, int x, int y, int width, int height);

    Displayable getDisplayable(PageLoader page);

    /** The selected item changed; isToggle tells whether it has a checked state. */
    void itemStateChanged(PageLoader page, boolean isToggle, boolean checked);

    /** A link or form asks for a new page; postData is the POST body or null for GET. */
    void loadRequested(PageLoader page, String url, int type, SyncHandlerResult result, String postData);

    void loadFinished(PageLoader page, boolean failed, SyncHandlerResult result);
}
