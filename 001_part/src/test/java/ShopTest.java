import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shop as the jukebox opens it (a DownloadRequest that AppService starts, shown by
 * ShopBrowser through the page engine), on the stand-in shop's pages.
 */
public class ShopTest {
    @BeforeClass
    public static void start() throws Exception {
        new JukeboxPhone(true, "shopUrl", JukeboxPhone.shopUrl("/shop/index.html"));
    }

    private static PageLoader home() throws Exception {
        JukeboxPhone.openShop("/shop/index.html?VER=1");
        return JukeboxPhone.shopPage("Music shop");
    }

    /** The page is loaded with its linked style sheet, laid out longer than the screen; its broken image shows the alt text. */
    @Test
    public void showsTheShopPage() throws Exception {
        final PageLoader page = home();
        assertTrue(page.isReady());
        assertTrue(JukeboxPhone.text(page.state).contains("Morning Drive The Loopers 0.99"));
        assertEquals(0x008000, JukeboxPhone.run(page.state, "0.99").style.getForeground()); // linked shop.css
        assertTrue(page.state.getHeight() > page.state.getViewHeight());
        final ImageElement logo = image(page.state);
        JukeboxPhone.await("alt text", 5000, () -> logo.width == logo.style.getFont().stringWidth("[no logo]"));
    }

    static ImageElement image(BoxElement box) {
        if (box instanceof ImageElement) return (ImageElement) box;
        for (int i = 0; box instanceof Container && i < ((Container) box).children.size(); i++) {
            ImageElement found = image((BoxElement) ((Container) box).children.elementAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** DOWN goes from link to link; '7' scrolls to the bottom and selects an item in view there. */
    @Test
    public void keysMoveTheSelectionAndScroll() throws Exception {
        PageLoader page = home();
        JukeboxPhone.key(JukeboxPhone.DOWN);
        assertEquals(JukeboxPhone.link(page, "news.wml"), page.selectedIndex);
        JukeboxPhone.key(JukeboxPhone.DOWN);
        assertEquals(JukeboxPhone.link(page, "refresh.html"), page.selectedIndex);
        JukeboxPhone.key('7');
        assertEquals(page.state.getMaxScrollY(), page.state.getScrollY());
        FlushableItem selected = page.getItem(page.selectedIndex);
        assertTrue(selected.getY() - page.state.getOriginY() + selected.getHeight() > page.state.getScrollY());
    }

    /** Only links and controls take focus: on a track page the first DOWN passes the cover to the genre link. */
    @Test
    public void imagesTakeNoFocus() throws Exception {
        PageLoader page = home();
        JukeboxPhone.fire(page, JukeboxPhone.link(page, "track?id=1"));
        page = JukeboxPhone.shopPage("Morning Drive");
        JukeboxPhone.key(JukeboxPhone.DOWN);
        assertEquals(JukeboxPhone.link(page, "genre?g=Pop"), page.selectedIndex);
    }

    /** A page's media object starts once the page has loaded and is shown. */
    @Test
    public void mediaObjectStartsWithThePage() throws Exception {
        JukeboxPhone.openShop("/shop/listen.html");
        final PageLoader page = JukeboxPhone.shopPage("Listen");
        final java.lang.reflect.Field status = MediaBox.class.getDeclaredField("status");
        status.setAccessible(true);
        JukeboxPhone.await("playing", 10000, () -> "playing".equals(status.get(page.renderer)));
    }

    /** A relative link loads the genre page; Back returns to the shop's start page. */
    @Test
    public void followsALinkAndGoesBack() throws Exception {
        PageLoader page = home();
        JukeboxPhone.fire(page, JukeboxPhone.link(page, "genre?g=Rock"));
        page = JukeboxPhone.shopPage("Search");
        assertTrue(JukeboxPhone.text(page.state), JukeboxPhone.text(page.state).startsWith("2 found Genre: Rock Stone Steps"));
        JukeboxPhone.command("Back");
        JukeboxPhone.shopPage("Music shop");
    }

    /** The search form (text typed in the editor, genre from the drop-down) is sent by GET. */
    @Test
    public void searchFormIsAnsweredByItsQuery() throws Exception {
        PageLoader page = home();
        JukeboxPhone.fire(page, JukeboxPhone.item(page, "text field", e -> e instanceof TextInputBox));
        ((TextBox) JukeboxPhone.display().getCurrent()).setString("a");
        JukeboxPhone.command("OK");
        final int select = JukeboxPhone.item(page, "select", e -> e instanceof ChoiceGroup);
        JukeboxPhone.fire(page, select);
        assertTrue(((ChoiceGroup) page.getItem(select)).isExpanded());
        JukeboxPhone.key(JukeboxPhone.DOWN);
        JukeboxPhone.key(JukeboxPhone.DOWN);
        JukeboxPhone.key(JukeboxPhone.DOWN);
        JukeboxPhone.key(JukeboxPhone.FIRE);
        JukeboxPhone.fire(page, JukeboxPhone.item(page, "Search", e -> e instanceof ChoiceItem));
        page = JukeboxPhone.shopPage("Search");
        assertEquals("2 found Search: a Genre: Jazz Blue Hour Anna Weiss 1.49 Late Train Anna Weiss 1.49 Shop",
                JukeboxPhone.text(page.state));
    }

    /** The newsletter form (radio, check box, list) is sent by POST. */
    @Test
    public void postFormSendsItsFields() throws Exception {
        PageLoader page = home();
        JukeboxPhone.fire(page, JukeboxPhone.item(page, "aac", e -> e instanceof RadioBox && "aac".equals(((RadioBox) e).value)));
        JukeboxPhone.fire(page, JukeboxPhone.item(page, "weekly", e -> e instanceof RadioBox && "yes".equals(((RadioBox) e).value)));
        JukeboxPhone.fire(page, JukeboxPhone.item(page, "topics", e -> e instanceof ChoiceGroup && "topics".equals(((ChoiceGroup) e).name)));
        JukeboxPhone.fire(page, JukeboxPhone.item(page, "Subscribe", e -> e instanceof ChoiceItem && "send".equals(((ChoiceItem) e).name)));
        page = JukeboxPhone.shopPage("Newsletter");
        assertEquals("Subscribed name: format: aac weekly: yes topics: Pop send: Subscribe Shop", JukeboxPhone.text(page.state));
    }

    /** A missing page and a server that is down give the shop's error page. */
    @Test
    public void errorsShowTheErrorPage() throws Exception {
        PageLoader page = home();
        JukeboxPhone.fire(page, JukeboxPhone.link(page, "missing.html"));
        page = JukeboxPhone.shopPage("Shop");
        assertEquals("The shop answered with an error. Not Found (404)", JukeboxPhone.text(page.state));
        ShopBrowser.getInstance().open("http://127.0.0.1:1/shop/index.html", null, null);
        JukeboxPhone.await("server down", 15000, () -> JukeboxPhone.text(ShopBrowser.getInstance().getPage().state)
                .startsWith("Cannot reach the shop."));
    }

    /** The root list's shop entry opens the shop; Close hands back to the jukebox, whose commands work. */
    @Test
    public void shopEntryOpensTheShopAndCloseReturns() throws Exception {
        if (ShopBrowser.getInstance() != null && JukeboxPhone.display().getCurrent() == ShopBrowser.getInstance().getCanvas()) {
            JukeboxPhone.command("Close");
        }
        JukeboxPhone.list("Music");
        JukeboxPhone.select("Music shop");
        JukeboxPhone.shopPage("Music shop");
        JukeboxPhone.command("Close");
        JukeboxPhone.list("Music");
        JukeboxPhone.command("Log");
        JukeboxPhone.message("Logging");
    }

    /** The WML deck's anchor posts its field; a meta refresh returns to the start page. */
    @Test
    public void wmlDeckAndRefresh() throws Exception {
        PageLoader page = home();
        JukeboxPhone.fire(page, JukeboxPhone.link(page, "news.wml"));
        page = JukeboxPhone.shopPage("News");
        assertTrue(page.expireTime > 0 && page.nextUrl.endsWith("/shop/index.html"));
        JukeboxPhone.fire(page, JukeboxPhone.item(page, "anchor", e -> e instanceof GroupElement
                && e.state.getLink().postData != null));
        page = JukeboxPhone.shopPage("Search");
        assertTrue(JukeboxPhone.text(page.state), JukeboxPhone.text(page.state).startsWith("2 found Search: Loopers"));
        page = home();
        JukeboxPhone.fire(page, JukeboxPhone.link(page, "refresh.html"));
        JukeboxPhone.shopPage("Please wait");
        JukeboxPhone.shopPage("Music shop");
    }
}
