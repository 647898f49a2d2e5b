import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The shop: the concrete ShopScreen. It shows the shop server's pages on a canvas through the
 * page engine (PageLoader), forwards paint and keys to the page, loads the links and form
 * submissions a page asks for, follows a page's timed refresh, and goes back through the pages
 * it came from. A form's POST body goes to the new page as its cacheData, which the connection
 * manager sends as the request body.
 */
public final class ShopBrowser extends ShopScreen implements PageListener, PageOwner {
    private static ShopBrowser instance;

    private final View view = new View();
    private final Hashtable imageCache = new Hashtable();
    /** earlier pages: String[] {url, postData} */
    private final Vector history = new Vector();
    private final Command back;
    private final Command close;
    private final Timer timer = new Timer();
    private TimerTask refresh;
    private PageLoader page;
    private String url;
    private String postData;
    private boolean busy;
    private Displayable previous;
    private Object previousHandler;

    public ShopBrowser(Server server) {
        super(server);
        back = new Command(AppContext.getText("cmd.back"), Command.BACK, 1);
        close = new Command(AppContext.getText("shop.cmd.close"), Command.EXIT, 2);
        view.addCommand(back);
        view.addCommand(close);
        view.setCommandListener(view);
    }

    /**
     * Makes the shop the page handler of download requests, so a request that answers with a
     * page opens the shop on it. AppService calls this for each task it starts.
     */
    public static synchronized void install(Object task) {
        if (instance == null && task instanceof DownloadRequest) {
            instance = new ShopBrowser(task instanceof Server ? (Server) task : null);
            DownloadRequest.pageHandler = instance;
        }
    }

    public static ShopBrowser getInstance() {
        return instance;
    }

    public PageLoader getPage() {
        return page;
    }

    public Canvas getCanvas() {
        return view;
    }

    public boolean isBusy() {
        return busy;
    }

    /** Closes the connections of the load in progress; the page then shows the error page or what it had read. */
    public void stop() {
        PageLoader p = page;
        if (p != null && busy) {
            p.cancel();
            busy = false;
            view.repaint();
        }
    }

    public void open(String url, String choice, String title) {
        history.removeAllElements();
        activate();
        navigate(url, null);
    }

    public void load() {
        if (url != null) navigate(url, postData);
    }

    public void handleCommand(Object message) {
    }

    /** Shows the shop. */
    public void activate() {
        Display display = Display.getDisplay(AppContext.getInstance().midlet);
        AppService service = AppService.getInstance();
        if (display.getCurrent() != view) {
            previous = display.getCurrent();
            previousHandler = service.currentHandler;
        }
        service.currentHandler = this;
        display.setCurrent(view);
    }

    /** Leaves the shop for the handler (and screen) it was opened from. */
    public void deactivate() {
        stop();
        cancelRefresh();
        if (page != null) {
            page.hide();
            page.release();
            page = null;
        }
        url = null;
        history.removeAllElements();
        AppService service = AppService.getInstance();
        if (service.currentHandler == this) service.currentHandler = previousHandler;
        if (previousHandler instanceof BaseHandler) {
            // the jukebox shows its view again itself
            ((BaseHandler) previousHandler).post(AppCommand.RESTORE_VIEW);
        } else if (previous != null) {
            Display.getDisplay(AppContext.getInstance().midlet).setCurrent(previous);
        }
    }

    private void navigate(String newUrl, String post) {
        cancelRefresh();
        if (page != null) {
            page.cancel();
            page.hide();
            page.release();
        }
        url = newUrl;
        postData = post;
        page = new PageLoader(newUrl, this, null, null, this);
        page.cacheData = post;
        busy = true;
        page.resize(0, 0, view.getWidth(), view.getHeight());
        page.loadDocument(imageCache);
        view.repaint();
    }

    private void goBack() {
        if (history.size() == 0) {
            deactivate();
            return;
        }
        String[] last = (String[]) history.lastElement();
        history.removeElementAt(history.size() - 1);
        navigate(last[0], last[1]);
    }

    private synchronized void cancelRefresh() {
        if (refresh != null) {
            refresh.cancel();
            refresh = null;
        }
    }

    // PageListener

    public void layoutNeeded(PageLoader p) {
        if (p != page) return;
        p.resize(0, 0, view.getWidth(), view.getHeight());
        view.repaint();
    }

    public void pageChanged(PageLoader p) {
        if (p == page) view.repaint();
    }

    public void areaChanged(PageLoader p, int x, int y, int width, int height) {
        if (p == page) view.repaint(x, y, width, height);
    }

    public Displayable getDisplayable(PageLoader p) {
        return view;
    }

    public void itemStateChanged(PageLoader p, boolean isToggle, boolean checked) {
        if (p == page) view.repaint();
    }

    /** A link or form of the page: the new page replaces it, the old one goes to the history. */
    public void loadRequested(PageLoader p, String newUrl, int type, SyncHandlerResult result, String post) {
        if (p != page) return;
        if (post == null && isDownload(p, newUrl)) {
            AppService.getInstance().startTask(new DownloadRequest("btn.download", true, newUrl));
            return;
        }
        history.addElement(new String[] {url, postData});
        navigate(newUrl, post);
    }

    /** A link that names the room it needs (minfree) is a download: the jukebox fetches it into the library. */
    private static boolean isDownload(PageLoader p, String url) {
        Object item = p.getItem(p.selectedIndex);
        BoxState state = item instanceof BoxElement ? ((BoxElement) item).state : null;
        LinkTarget link = state != null ? state.getLink() : null;
        return link != null && link.minFree > 0 && url.equals(link.url);
    }

    public void loadFinished(final PageLoader p, boolean failed, SyncHandlerResult result) {
        if (p != page) return;
        p.resize(0, 0, view.getWidth(), view.getHeight());
        busy = false;
        if (view.isShown()) p.show();
        view.repaint();
        // a timed refresh (meta refresh, WML ontimer/timer) replaces the page when it is due
        if (!failed && p.expireTime > 0 && p.nextUrl != null) {
            final String next = p.nextUrl;
            synchronized (this) {
                refresh = new TimerTask() {
                    public void run() {
                        if (p == page) navigate(next, null);
                    }
                };
                timer.schedule(refresh, Math.max(0, p.expireTime - System.currentTimeMillis()));
            }
        }
    }

    /** The canvas the pages are shown on. */
    private final class View extends Canvas implements javax.microedition.lcdui.CommandListener {
        protected void paint(Graphics g) {
            int w = getWidth(), h = getHeight();
            g.setColor(0xffffff);
            g.fillRect(0, 0, w, h);
            PageLoader p = page;
            if (p != null) p.paint(g, new PaintContext(0, 0, w, h));
            g.setClip(0, 0, w, h);
            if (busy) {
                int fh = g.getFont().getHeight();
                g.setColor(0x224466);
                g.fillRect(0, h - fh - 2, w, fh + 2);
                g.setColor(0xffffff);
                g.drawString(AppContext.getText("shop.loading"), 2, h - fh - 1, Graphics.LEFT | Graphics.TOP);
            }
        }

        private int action(int keyCode) {
            try {
                return getGameAction(keyCode);
            } catch (IllegalArgumentException e) {
                return 0;
            }
        }

        protected void keyPressed(int keyCode) {
            PageLoader p = page;
            if (p != null) p.keyPressed(keyCode, action(keyCode), false);
        }

        protected void keyRepeated(int keyCode) {
            PageLoader p = page;
            if (p != null) p.keyPressed(keyCode, action(keyCode), true);
        }

        protected void keyReleased(int keyCode) {
            PageLoader p = page;
            if (p != null) p.keyReleased(keyCode, action(keyCode), false);
        }

        protected void sizeChanged(int w, int h) {
            PageLoader p = page;
            if (p != null) p.resize(0, 0, w, h);
            repaint();
        }

        protected void showNotify() {
            PageLoader p = page;
            if (p != null) p.show();
        }

        protected void hideNotify() {
            PageLoader p = page;
            if (p != null) p.hide();
        }

        public void commandAction(Command c, Displayable d) {
            if (c == back) {
                if (busy) stop();
                else goBack();
            } else if (c == close) {
                deactivate();
            }
        }
    }
}
