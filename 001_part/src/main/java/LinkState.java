import java.util.Hashtable;

/**
 * The state of boxes inside a link: the link, visited and active styles; active while the link's
 * focus group has the focus, visited once its URL was followed in this run.
 */
public final class LinkState extends BoxState {
    private static final Hashtable visited = new Hashtable();

    private final LinkTarget link;
    private final StyleSheet linkStyle;
    private final StyleSheet visitedStyle;
    private final StyleSheet activeStyle;
    public boolean hidden;

    public LinkState(PageLoader page, LinkTarget link, StyleSheet linkStyle, boolean sameLink,
            StyleSheet visitedStyle, boolean sameVisited, StyleSheet activeStyle, boolean sameActive) {
        this.link = link;
        this.linkStyle = linkStyle;
        this.visitedStyle = visitedStyle;
        this.activeStyle = activeStyle;
    }

    static void visit(String url) {
        if (url != null) visited.put(url, url);
    }

    public LinkTarget getLink() {
        return link;
    }

    public StyleSheet getStyle(int which) {
        switch (which) {
        case 0:
            if (link.focused) return activeStyle;
            return link.url != null && visited.containsKey(link.url) ? visitedStyle : linkStyle;
        case 2:
            return visitedStyle;
        case 3:
            return activeStyle;
        default:
            return linkStyle;
        }
    }
}
