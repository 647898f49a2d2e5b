import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The page engine on markup of its own (PageLoader.parseStream, no network), in the running jukebox.
 */
public class PageMarkupTest implements PageListener {
    @BeforeClass
    public static void start() throws Exception {
        new JukeboxPhone(false);
    }

    private PageLoader parse(String markup) throws Exception {
        PageLoader page = new PageLoader("http://127.0.0.1/t/page.html", this, null, null, null);
        page.parseStream(new ByteArrayInputStream(markup.getBytes("UTF-8")), -1, "UTF-8", null);
        page.resize(0, 0, 176, 200);
        return page;
    }

    /** Rules by class, id and element, a child combinator, display:none, and the style attribute last. */
    @Test
    public void styleRulesApply() throws Exception {
        PageLoader page = parse("<html><head><title>T</title><style type=\"text/css\">.price{color:#008000}"
                + " #x{font-weight:bold} div > p{display:none} p{color:#123456}</style></head><body>"
                + "<p class=\"price\">a</p><p id=\"x\" style=\"color:#ff0000\">b</p><div><p>hidden</p></div>"
                + "<div><b><p>c</p></b></div></body></html>");
        assertEquals("a b c", JukeboxPhone.text(page.state));
        assertEquals(0x008000, JukeboxPhone.run(page.state, "a").style.getForeground());
        StyleSheet b = JukeboxPhone.run(page.state, "b").style;
        assertEquals(0xff0000, b.getForeground());
        assertTrue((b.getFont().getStyle() & Font.STYLE_BOLD) != 0);
        assertEquals(0x123456, JukeboxPhone.run(page.state, "c").style.getForeground());
    }

    /** Markup without its body element gives the error page in place of the content. */
    @Test
    public void malformedMarkupGivesTheErrorPage() throws Exception {
        PageLoader page = parse("<html><head><title>T</title></head><div>x</div></html>");
        assertFalse(page.isReady());
        assertEquals("Shop", page.handler.title);
        assertTrue(JukeboxPhone.text(page.state), JukeboxPhone.text(page.state).startsWith("Cannot reach the shop."));
    }

    /** A link relative to a page at a server's root, its URL without the slash after the host. */
    @Test
    public void relativeLinkOnAServerRootPage() {
        assertEquals("http://127.0.0.1/b.html", BasePage.resolveRelative("b.html", null, "http://127.0.0.1"));
    }

    /** A form's reset gives back the drop-down's first choice after another was picked. */
    @Test
    public void resetRestoresTheSelection() throws Exception {
        PageLoader page = parse("<html><head><title>T</title></head><body><form action=\"f\"><select name=\"s\">"
                + "<option value=\"a\" selected=\"selected\">A</option><option value=\"b\">B</option></select></form></body></html>");
        ChoiceGroup group = (ChoiceGroup) page.getItem(JukeboxPhone.item(page, "select", e -> e instanceof ChoiceGroup));
        group.selectByValue("b");
        group.resetSelection();
        assertEquals("a", group.getSelectedValues(false)[0]);
        group.selectByValue("b");
        assertEquals("b", group.getSelectedValues(false)[0]);
        group.resetSelection();
        assertEquals("a", group.getSelectedValues(false)[0]);
    }

    /** An image is drawn after its left margin. */
    @Test
    public void imageSitsAfterItsLeftMargin() throws Exception {
        PageLoader page = parse("<html><head><title>T</title></head><body><p><img style=\"margin-left:2px; margin-right:9px\"/></p></body></html>");
        java.lang.reflect.Field offsetX = ImageElement.class.getDeclaredField("offsetX");
        offsetX.setAccessible(true);
        assertEquals(2, offsetX.getInt(ShopTest.image(page.state)));
    }

    /** A WML card with a timer is read, its timer kept. */
    @Test
    public void wmlTimerIsRead() throws Exception {
        PageLoader page = parse("<wml><card title=\"C\" ontimer=\"next.wml\"><timer value=\"30\"/><p>text</p></card></wml>");
        assertEquals("text", JukeboxPhone.text(page.state));
        assertTrue(page.expireTime > 0);
    }

    /** Valueless attributes (such as "checked") can be added to a selector. */
    @Test
    public void selectorTakesAValuelessAttribute() {
        CssSelector rule = new CssSelector("input", 1);
        rule.addAttribute("checked", null);
        assertEquals("input[checked]", rule.toCssString());
    }

    /** A text area whose content holds an element is read up to its own end tag. */
    @Test(timeout = 10000)
    public void textAreaWithAnElementInside() throws Exception {
        PageLoader page = parse("<html><head><title>T</title></head><body><form action=\"f\">"
                + "<textarea name=\"t\">a<b>b</b>c</textarea></form><p>after</p></body></html>");
        assertTrue(JukeboxPhone.text(page.state), JukeboxPhone.text(page.state).endsWith("after"));
    }

    /** A periodic task runs once in its period, not on each tick. */
    @Test
    public void periodicTaskWaitsForItsPeriod() {
        final int[] runs = {0};
        TimedTask task = new TimedTask(null, 60000, code -> ++runs[0] * 0, 1, true);
        for (int i = 0; i < 10; i++) task.tick(System.currentTimeMillis());
        assertTrue("runs: " + runs[0], runs[0] <= 1);
    }

    public void layoutNeeded(PageLoader page) {
    }

    public void pageChanged(PageLoader page) {
    }

    public void areaChanged(PageLoader page, int x, int y, int width, int height) {
    }

    public Displayable getDisplayable(PageLoader page) {
        return null;
    }

    public void itemStateChanged(PageLoader page, boolean isToggle, boolean checked) {
    }

    public void loadRequested(PageLoader page, String url, int type, SyncHandlerResult result, String postData) {
    }

    public void loadFinished(PageLoader page, boolean failed, SyncHandlerResult result) {
    }
}
