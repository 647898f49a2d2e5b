/**
 * The page as its boxes see it: the root box and the requests that go to the page's host
 * (relayout, repaint) and to its listener list (an open drop-down).
 */
public final class PageView {
    public RootBox root;
    private final BasePage page;

    public PageView(BasePage page, RootBox root) {
        this.page = page;
        this.root = root;
    }

    public void invalidateLayout() {
        page.requestLayout();
    }

    public void repaintAll() {
        page.requestRepaint();
    }

    public void repaintRegion(int x, int y, int width, int height) {
        page.requestRepaint();
    }

    /** The drop-down gets the keys and is painted over the page until hidePopup. */
    public void showPopup(ChoiceGroup group) {
        page.addListener(group);
    }

    public void hidePopup(ChoiceGroup group) {
        page.removeListener(group);
    }
}
