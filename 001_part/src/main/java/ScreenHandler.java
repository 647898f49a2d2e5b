/**
 * A screen that shows pages from a server (the shop).
 */
public interface ScreenHandler {
    boolean isBusy();

    /** Cancels the load in progress. */
    void stop();

    /** Shows the page at url; ti is the title to show until the page has its own. */
    void open(String url, String choice, String ti);

    /** Loads the current page again. */
    void load();
}
