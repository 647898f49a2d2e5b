/**
 * Something on a page that runs while the page is shown (the page's media object).
 */
public interface PageRenderer {
    void activate();

    void deactivate();

    void repaint();
}
