/*
 * Loads a page over a connection on a background thread and parses WML, push or HTML markup into a
 * box tree. It then lays that tree out, paints it and drives link selection and scrolling from key
 * events. loadDocument, or parseStream on the caller's thread, sets the stopped flag, which stays
 * set until finishLoad clears it. While stopped is set, content painting, layout and repaint
 * requests and key handling are skipped, and a second load is ignored. run opens the connection,
 * and parseContent dispatches to parseWml or parseHtml, which read the head and hand the body to
 * MarkupPageBuilder. Success, cancellation and errors all end in finishLoad, which notifies the
 * listener, closes the connection and may follow an enter-forward URL.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import org.xmlpull.v1.XmlPullParser;

public final class PageLoader extends BasePage implements Runnable {
  /**
   * Receives layout, repaint, area, load and item-state callbacks; every call site checks it for
   * null, so a loader without a listener stays silent.
   */
  public PageListener listener;

  /**
   * Main document connection, set in run and dropped by closeConnection when the load ends or is
   * cancelled.
   */
  Connection connection;
  /**
   * Filled by ConnectionManager.open and PageContext.loadStyleSheet with connections opened
   * alongside the page, so that cancel can close them; null after release or cancel.
   */
  private Vector loaders; // Vector of Connection
  /**
   * Holds the styles of the current document; replaced on every reset, with its owner kept equal
   * to the resolved URL.
   */
  private PageContext pageContext;

  // state:
  private boolean stopped = false;
  /**
   * Set by closeConnection; parseOrFail reads it to tell an exception caused by a cancel from a
   * real parse failure.
   */
  private boolean cancelled = false;
  /**
   * Set by finishLoad to true only when the load was not cancelled; loadDocument clears it first.
   */
  private boolean succeeded = false;
  /**
   * When true, finishLoad loads nextUrl right after a successful load instead of leaving it to
   * expireTime.
   */
  private boolean enterForward = false;

  /**
   * Absolute System.currentTimeMillis time computed by scheduleExpiry, or -1 when no timer is
   * pending.
   */
  public long expireTime = -1;
  /**
   * Resolved target from a meta refresh, a WML ontimer or onenterforward attribute, or the
   * builder's pending href.
   */
  public String nextUrl;

  public PageLoader(String url, PageListener listener, String baseUrl, String type, PageOwner owner) {
    super(url, baseUrl, type, owner);
    this.baseUrl = baseUrl;
    this.listener = listener;
    pageContext = new PageContext(getResolvedUrl());
  }

  public void release() {
    // Both guards make release a no-op for a loader without a URL and for repeated calls.
    if (url == null) return;
    if (released) return;
    super.release();
    connection = null;
    loaders = null;
    pageContext = null;
  }

  public void setResolvedUrl(String url) {
    super.setResolvedUrl(url);
    // Keeps the style context's owner in step with the resolved URL, which a head base element can
    // change.
    pageContext.owner = getResolvedUrl();
  }
  
  public void setUrl(String url) {
    super.setUrl(url);
    // Also called for a redirect in run, so the owner follows the redirected URL.
    pageContext.owner = getResolvedUrl();
  }

  public synchronized void resize(int x, int y, int width, int height) {
    int[] widths = null;
    if (handler != null && handler.visible) {
      // While loading, or before a document exists, the handler is laid out at the top and the
      // area shrinks by its height; otherwise only state.activate() runs and the document gets the
      // whole area.
      if (renderer == null || state == null || stopped) {
        // One-element array handed to both layouts; it stays null when the handler is not laid
        // out.
        widths = new int[1];
        handler.layout(x, y, width, widths);
        int insets = handler.getHeight();
        y += insets;
        height -= insets;
      }
      else {
        state.activate();
      }
    }
    if (state != null && !stopped) {
      state.preferredHeight = height;
      state.layout(x, y, width, widths);
      if (state.getHeight() < height) {
        // A short document is stretched to the area, e.g. content 150 high in a 200 high area gets
        // forcedHeight 200.
        state.forcedHeight = height;
      }
    }
  }

  public synchronized void paint(Graphics g, PaintContext p) {
    // Layers are drawn handler first, then the document, then each listener's header, so later
    // layers overdraw earlier ones.
    if (handler != null && handler.visible) handler.paint(g, p);
    if (state == null || stopped) return;
    state.paint(g, p);
    if (listeners != null)
      for (int n = 0; n < listeners.size(); n++) {
        ((IPageListener)listeners.elementAt(n)).paintWithHeader(g, p);
      }
  }

  public synchronized void requestLayout() {
    if (stopped || listener == null) return;
    listener.layoutNeeded(this);
  }

  public void requestRepaint() {
    if (stopped || listener == null) return;
    listener.pageChanged(this);
  }

  public void setArea(int x, int y, int width, int height) {
    if (stopped || listener == null) return;
    listener.areaChanged(this, x, y, width, height);
  }

  public Displayable getDisplayable() {
    return listener != null ? listener.getDisplayable(this) : null;
  }

  public synchronized void keyPressed(int key, int type, boolean repeat) {
    if (stopped) return;
    if (listeners != null) {
      // Listeners are tried from last to first; the first KeyHandler that returns true consumes
      // the key.
      for (int n = listeners.size() - 1; n >= 0; n--) {
        Object e = listeners.elementAt(n);
        if (e instanceof KeyHandler && ((KeyHandler)e).handleKey(key, type)) return;
      }
    }

    FlushableItem e;
    // Next the selected item, then the item returned for the key character, get the key before the
    // default navigation below.
    if (selectedIndex != -1 && (e = getItem(selectedIndex)) instanceof KeyHandler &&
        ((KeyHandler)e).handleKey(key, type)) {
      return;
    }

    if ((e = getKeyItem((char)key)) != null) {
      e.activate();
      return;
    }

    // default actions:
    switch (type) {
    case Canvas.UP:
    case Canvas.LEFT:
      // Vertical keys pass skipLinks true so selection moves line by line, horizontal keys move
      // item by item; the repeat flag becomes skipPage, so a held key stops at the page end
      // instead of wrapping.
      scrollBackward(type == Canvas.UP, repeat);
      return;
    case Canvas.RIGHT:
    case Canvas.DOWN:
      scrollForward(type == Canvas.DOWN, repeat);
      return;
    case Canvas.FIRE:
      activateSelected();
      return;
    }

    // Number keys are checked only when the game action matched none of the cases above: 1 top, 3
    // one view up, 7 bottom, 9 one view down.
    switch (key) {
    case Canvas.KEY_NUM1:
      onScrollTop();
      return;
    case Canvas.KEY_NUM3:
      onScrollUp();
      return;
    case Canvas.KEY_NUM7:
      onScrollBottom();
      return;
    case Canvas.KEY_NUM9:
      onScrollDown();
      return;
    }
  }

  /**
   * Selects the next item if it starts less than half a scroll step below the view, scrolling as
   * needed; otherwise scrolls one step, and at the bottom wraps to the top unless skipPage is set.
   */
  private void scrollForward(boolean skipLinks, boolean skipPage) {
    int n;
    FlushableItem e;
    int areaY = state.getScrollY();
    int areaHeight = state.getViewHeight();
    // Scroll step for this view height; half of it is the look-ahead margin for selecting the next
    // item.
    int gap = state.style.getScrollStep(areaHeight);
    if (items != null && items.size() > 0) {
      if (selectedIndex == -1) {
        n = 0;
      } else {
        n = selectedIndex + 1;
        if (skipLinks) { // check if following link in the same line
          FlushableItem selected = getItem(selectedIndex);
          // Top of the selected item's last line.
          int last = selected.getY() +
                     selected.getHeight() -
                     selected.getLastLineHeight();
          boolean found = false;
          for (; n < items.size(); n++) {
            FlushableItem item = getItem(n);
            // The search stops at the first later item whose first line ends at or below that top;
            // if none does, n becomes -1 and the view scrolls instead.
            if (item.getY() + item.getFirstLineHeight() >= last) {
              found = true;
              break;
            }
          }
          if (!found) n = -1;
        }
        if (n >= items.size()) n = -1;
      }

      if (n != -1) {
        e = getItem(n);
        int itemY = e.getY() - state.getOriginY();
        // Example: scrollY 0, view 200, gap 40; an item at 215 is below 220, so it is selected and
        // the view scrolls to 40, while an item at 230 is not and the page just scrolls by 40.
        if (itemY < areaY + areaHeight + gap / 2) {
          if (itemY < areaY) { // scroll up a little
            state.scrollTo(itemY);
          } else if (itemY + e.getHeight() > areaY + areaHeight) { // scroll down
            state.scrollTo(areaY + gap);
          }
          setSelectedIndex(n);
          requestRepaint();
          return;
        }
      }
    }

    // Repaint only when scrollTo returns true.
    if (areaY != state.getMaxScrollY()) {
      if (state.scrollTo(areaY + gap)) requestRepaint();
    } else {
      // At the bottom, a non-repeated key wraps to the top and selects the first item only if it
      // begins inside the first view; otherwise the selection is cleared with -1.
      if (!skipPage) {
        state.scrollTo(0); // scroll to top
        // show link on top of the page
        n = -1;
        if (items != null && items.size() > 0) {
          e = getItem(0);
          if (e.getY() - state.getOriginY() < areaHeight) n = 0;
        }
        setSelectedIndex(n);
        requestRepaint();
      }
    }
  }

  /**
   * Mirror of scrollForward: selects the previous item if its bottom lies within half a scroll
   * step above the view, otherwise scrolls up one step, and at the top wraps to the bottom unless
   * skipPage is set.
   */
  private void scrollBackward(boolean skipLinks, boolean skipPage) {
    int n;
    FlushableItem e;
    int areaY = state.getScrollY();
    int areaHeight = state.getViewHeight();
    int gap = state.style.getScrollStep(areaHeight);
    if (items != null && items.size() > 0) {
      n = -1;
      // With nothing or the first item selected, n stays -1 and only scrolling happens.
      if (selectedIndex > 0) {
        n = selectedIndex - 1;
        if (skipLinks) { // check if previous link in the same line
          FlushableItem selected = getItem(selectedIndex);
          // Bottom of the selected item's first line.
          int last = selected.getY() +
                     selected.getFirstLineHeight();
          boolean found = false;
          while (n >= 0) {
            FlushableItem item = getItem(n);
            int i = item.getY();
            // Earlier items whose last line starts below that bottom are skipped; at the first one
            // that doesn't, the inner loop steps further back over items whose last line starts
            // below the found item's top.
            if (i + item.getHeight() - item.getLastLineHeight() > last) {
              n--;
            } else {
              while (n > 0) {
                FlushableItem previous = getItem(n - 1);
                int next = previous.getY();
                if (next + previous.getHeight() - previous.getLastLineHeight() > i) n--;
                else break;
              }
              found = true;
              break;
            }
          }
          if (!found) n = -1;
        }
      }

      if (n != -1) {
        e = getItem(n);
        int itemY = e.getY() - state.getOriginY();
        int itemHeight = e.getHeight();
        // Example: scrollY 100, gap 40; an item at relative y 50 with height 30 gives 50+30+20 =
        // 100 >= 100, so it is selected and the view scrolls up to 60.
        if (itemY + itemHeight + gap / 2 >= areaY) {
          if (itemY >= areaY + areaHeight) { // scroll down a little
            // Scrolls so the item's bottom lines up with the view's bottom.
            state.scrollTo(itemY - areaHeight + itemHeight);
          } else if (itemY < areaY) {
            state.scrollTo(areaY - gap);
          }
          setSelectedIndex(n);
          requestRepaint();
          return;
        }
      }
    }

    if (areaY != 0) {
      if (state.scrollTo(areaY - gap)) requestRepaint();
    } else {
      if (!skipPage) {
        state.scrollTo(state.getMaxScrollY()); // scroll to bottom
        // show link on bottom of the page
        areaY = state.getScrollY();
        n = -1;
        if (items != null && items.size() > 0) {
          e = getItem(items.size() - 1);
          // The last item is selected only if it starts below the new view top.
          if (e.getY() - state.getOriginY() > areaY) n = items.size() - 1;
        }
        setSelectedIndex(n);
        requestRepaint();
      }
    }
  }

  private void activateSelected() {
    if (selectedIndex != -1) getItem(selectedIndex).activate();
  }

  /**
   * Number-key page jumps; adjustToSelection and the repaint run only when scrollTo reports a
   * change, so at a limit the key does nothing.
   */
  private void onScrollUp() {
    if (state.scrollTo(state.getScrollY() - state.getViewHeight())) {
      state.adjustToSelection(); // correct scroll position by selection
      requestRepaint();
    }
  }

  private void onScrollDown() {
    if (state.scrollTo(state.getScrollY() + state.getViewHeight())) {
      state.adjustToSelection(); // correct scroll position by selection
      requestRepaint();
    }
  }

  private void onScrollTop() {
    if (state.scrollTo(0)) {
      state.adjustToSelection();
      requestRepaint();
    }
  }

  private void onScrollBottom() {
    if (state.scrollTo(state.getMaxScrollY())) {
      state.adjustToSelection();
      requestRepaint();
    }
  }

  /**
   * Reports whether the new item is a toggle and its checked state; leaving a toggle for a
   * non-toggle sends (false, false), and moving between non-toggles sends nothing.
   */
  public void onSelectionChanged(FlushableItem oldItem, FlushableItem newItem) {
    if (newItem instanceof ToggleItem) {
      if (listener != null) {
        listener.itemStateChanged(this, true, ((ToggleItem)newItem).isChecked());
      }
    } else if (oldItem instanceof ToggleItem && listener != null) {
      listener.itemStateChanged(this, false, false);
    }
  }

  public void onItemToggled(FlushableItem e, boolean checked) {
    // Toggles of items other than the selected one are not reported.
    if (e == getItem(selectedIndex) && listener != null) {
      listener.itemStateChanged(this, true, checked);
    }
  }

  public void update(LinkState changed) {
    if (listener == null) return;
    boolean checked, used;
    // Reports the selected item's state whatever LinkState changed; a non-toggle reports (false,
    // false).
    FlushableItem e = getItem(selectedIndex);
    if (used = e instanceof ToggleItem) {
      checked = ((ToggleItem)e).isChecked();
    } else {
      checked = false;
    }
    listener.itemStateChanged(this, used, checked);
  }

  public void handleEvent(LinkTarget link) {
    if (link != null) {
      // The selected item is scrolled into view before the new load is requested.
      if (state.revealItem(selectedIndex)) requestRepaint();
      load(link.url, link.type, link.result, link.postData);
    }
  }

  /** postData is the POST body (the link's postData), null for a GET. */
  public void load(String url, int type, SyncHandlerResult init, String postData) {
    if (url == null) return;
    if (url.startsWith("#")) { // local anchor
      BoxElement link = getLink(url.substring(1));
      // The bitwise | makes adjustToSelection run even when scrollTo already returned true; an
      // unknown anchor name does nothing.
      if (link != null && (state.scrollTo(link.getY() - state.getOriginY()) | state.adjustToSelection())) {
        requestRepaint();
      }
    } else {
      // Other URLs go to the listener together with type, init and postData; nothing is loaded
      // here.
      if (listener != null) listener.loadRequested(this, url, type, init, postData);
    }
  }
  
  /**
   * With method 0 (GET), `data` is appended as a query. For example, "a" becomes "a?x=1" and
   * "a?b=2" becomes "a?b=2&x=1".
   */
  public void loadInternal(String url, String data, int method) {
    // Any method other than 0 posts data to url.
    if (method != 0) {
      loadPost(url, data);
    } else {
      // data is appended unchanged, so any encoding has to happen before this call.
      int q = url.indexOf('?');
      String postfix;
      if (q == -1) {
        postfix = url + '?';
      } else {
        postfix = url + '&';
      }
      loadSimple(postfix + data);
    }
  }

  /**
   * Same listener and selection chain as keyPressed, but without a key code and without default
   * actions.
   */
  public void keyReleased(int key, int type, boolean repeat) {
    if (stopped) return;
    if (listeners != null) {
      for (int n = listeners.size() - 1; n >= 0; n--) {
        Object e = listeners.elementAt(n);
        if (e instanceof KeyHandler && ((KeyHandler)e).handleRelease()) return;
      }
    }

    FlushableItem e;
    if (selectedIndex != -1 && (e = getItem(selectedIndex)) instanceof KeyHandler &&
        ((KeyHandler)e).handleRelease()) {
      return;
    }
  }

  public void reset(boolean releaseHandlers) {
    super.reset(releaseHandlers);
    // Clears the previous document's timer and forward target and starts a fresh style context for
    // the next document.
    enterForward = false;
    expireTime = -1;
    nextUrl = null;
    pageContext = new PageContext(getResolvedUrl());
  }

  public boolean hasNextUrl() {
    if (nextUrl == null) return false;
    return true;
  }

  /**
   * Ignored while a load runs. The flags are set under the lock before the thread starts, so paint
   * and key handling see stopped at once.
   */
  public synchronized void loadDocument(Hashtable imageCache) {
    if (stopped) return;
    // Kept only until finishLoad clears it.
    this.imageCache = imageCache;
    stopped = true;
    cancelled = false;
    succeeded = false;
    reset(false);
    new Thread(this).start();
  }

  public Vector getItems() {
    return loaders;
  }

  public void run() {
    String url = this.url;
    try {
      loaders = new Vector();
      connection = ConnectionManager.getInstance().open(url, document,
        cacheData, baseUrl, owner, type,
        released? 6: 2, loaders);
      // Emptied right after open, so from here on it gathers only connections started during
      // parsing, such as linked style sheets.
      loaders.removeAllElements();

      if (connection == null) throw new Exception("No connection to " + url);
      String redirectLocation = connection.getRedirectLocation();
      if (redirectLocation != null) setUrl(redirectLocation);
      connection.connect();
      InputStream in = connection.inputStream;
      // Without a stream, the connection's status and message become the error page.
      if (in == null) {
        showError(connection.status, connection.statusMessage);
      } else {
        parseOrFail(in, connection.getLength(), connection.getEncoding());
      }
    }
    catch (Exception e) {
      // Any failure to open or connect is shown as an I/O error (-2).
      showError(-2, ErrorFormatter.format(e, 5111));
    }
  }

  /**
   * Same start-up as loadDocument, but the given stream is parsed on the calling thread while this
   * object's lock is held.
   */
  public synchronized void parseStream(InputStream in, int length,
                                String encoding, Hashtable imageCache) {
    if (stopped) return;
    this.imageCache = imageCache;
    stopped = true;
    cancelled = false;
    reset(false);

    parseOrFail(in, length, encoding);
  }

  public boolean isReady() {
    return succeeded;
  }

  public void cancel() {
    // closeConnection sets cancelled first, so a parser exception on the load thread counts as a
    // cancel, not an error.
    closeConnection(true);
    Connection[] list;
    ConnectionManager.getInstance().cancel(loaders);
    if (loaders != null) {
      // The vector is copied and the field nulled under its lock; the connections are then closed
      // outside it.
      synchronized (loaders) {
        list = new Connection[loaders.size()];
        loaders.copyInto(list);
        loaders = null;
      }
      for (int n = 0; n < list.length; n++) list[n].close(true);
    }
  }

  private void closeConnection(boolean aborted) {
    // Also reached from finishLoad on normal completion, so cancelled is true after every load
    // until the next start resets it.
    cancelled = true;
    if (connection != null) {
      connection.close(aborted);
      connection = null;
    }
    // For a cacheable page, the cache entry is invalidated and the document data dropped; cache
    // errors are logged and ignored.
    if (document != null && cacheable) {
      try {
        AppContext.getInstance().getCache(document).invalidate();
      } catch (Exception e) {
        AppContext.logError(5100, e);
      }
      document = null;
      cacheData = null;
    }
  }

  private void parseContent(InputStream in, int length, String contentType)
      throws Exception {
    MarkupTokenizer p = new MarkupTokenizer(ConnectionManager.getParserMode(url));
    p.open(in, contentType, length);
    p.skipComments();

    // The root tag picks the format: wml and push are handled specially, and anything else must be
    // an html element.
    String rootTag = p.name;
    if (rootTag.equals("wml")) {
      parseWml(p);
    } else if (rootTag.equals("push")) {
      // The later finishLoad in parseOrFail becomes a no-op, because this call already cleared
      // stopped.
      finishLoad(false, SyncHandler.handlePush(this, p, null));
      // Detaches the parser from the input once the document is read.
      p.setInput((Reader) null);
    } else {
      p.require(XmlPullParser.START_TAG, null, "html");
      parseHtml(p);
      p.skipComments();
      p.require(XmlPullParser.END_TAG, null, "html");
      p.setInput((Reader) null);
    }
  }

  private void parseWml(MarkupTokenizer p) throws Exception {
    p.require(XmlPullParser.START_TAG, null, "wml");

    // Counts elements entered at wml level other than head and the first card, which their own
    // parsers consume; later cards are passed over as ordinary nested elements.
    int depth = 0;
    boolean cardDefined = false;
    while (true) {
      switch (p.next()) {
      case XmlPullParser.START_TAG:
        if (depth == 0) {
          String tag = p.name;
          if (tag.equals("head")) {
            parseHead(p);
            p.require(XmlPullParser.END_TAG, null, "head");
            break;
          } else if (tag.equals("card") && !cardDefined) {
            cardDefined = true;
            String title = getAttribute(p, "title");
            if (title == null) title = "";
            bindData(getRootStyle(), getBodyStyle(), title);

            // WML onTimer action
            String href = getAttribute(p, "ontimer");
            if (href != null) {
              nextUrl = resolveUrl(href);
              // An ontimer target fires 5000 ms later; an onenterforward read next overwrites
              // nextUrl and forces an immediate forward.
              scheduleExpiry(5000);
            }
            href = getAttribute(p, "onenterforward");
            if (href != null) {
              nextUrl = resolveUrl(href);
              enterForward = true;
            }

            buildPage(p, true);
            p.require(XmlPullParser.END_TAG, null, "card");
            break;
          }
        }
        depth++;
        break;
      case XmlPullParser.END_TAG:
        // An end tag at depth 0 is the closing wml tag; reaching it without a card is an error.
        if (depth-- == 0) {
          if (!cardDefined) {
            throw new Exception("card tag missing!");
          }
          p.require(XmlPullParser.END_TAG, null, "wml");
          p.setInput((Reader) null);
          return;
        }
        break;
      case XmlPullParser.END_DOCUMENT:
        throw new Exception("unexpected EOD 2");
      }
    }
  }

  private void parseOrFail(InputStream in, int length, String contentType) {
    boolean canceled = false;
    try {
      parseContent(in, length, contentType);
    } catch (Exception e) {
      // After a cancel the exception is expected and the load ends as canceled; otherwise it is
      // logged and an error page shown, and showError already calls finishLoad, hence the return.
      if (!cancelled) {
        AppContext.logError(5101, e);
        AppContext.log("failed URL: " + url);
        showError(-2, ErrorFormatter.format(e, 5112));
        return;
      } else {
        canceled = true;
      }
    }
    finishLoad(canceled, null);
  }

  private void finishLoad(boolean canceled, SyncHandlerResult result) {
    // Only the first call after a load starts has effect, since it clears stopped.
    if (!stopped) return;
    stopped = false;
    succeeded = !canceled;
    imageCache = null;
    // The listener learns the result before the connection closes and before any forward load
    // starts.
    if (listener != null) listener.loadFinished(this, canceled, result);
    closeConnection(canceled);
    if (!canceled && enterForward) {
      // An enter-forward target is loaded right away, and only after a successful load.
      loadSimple(nextUrl);
    }
  }

  private void parseHtml(MarkupTokenizer p) throws Exception {
    p.skipComments();
    if (p.name.equals("head")) {
      p.require(XmlPullParser.START_TAG, null, "head");
      parseHead(p);
      p.require(XmlPullParser.END_TAG, null, "head");
    } else {
      // Without a head, bindData falls back to the default title.
      bindData(getRootStyle(), getBodyStyle(), null);
    }
    p.skipComments();
    p.require(XmlPullParser.START_TAG, null, "body");
    buildPage(p, false);
    p.require(XmlPullParser.END_TAG, null, "body");
  }

  public static String readText(MarkupTokenizer p, boolean leadingSpace,
      boolean pre) {
    int[] range = new int[2];
    char[] buffer = p.getTextCharacters(range);
    int pos = range[0];
    int end = pos + range[1];

    if (!pre) {
      String mode = getAttribute(p, "xml:space");
      if (mode != null && mode.equals("preserve")) pre = true;
    }
    // Preformatted text, or text under xml:space="preserve", is returned exactly as the tokenizer
    // holds it.
    if (pre) return new String(buffer, pos, end - pos);

    StringBuffer sb = new StringBuffer();
    for (; pos < end; pos++) {
      char c = buffer[pos];
      // Line breaks become spaces; tab, form feed and zero-width space are dropped, not turned
      // into spaces.
      if (c == '\n' || c == '\r') c = ' ';
      switch (c) {
      case 9: // TAB
      case 12: // FF
      case 0x200b: // ZWSP
        break;
      case 32:
        int last = sb.length();
        // A space is skipped after another space, or at the start unless leadingSpace is set;
        // otherwise it falls through and is appended. Example: two spaces, a, newline, tab, b, two
        // spaces with leadingSpace false gives "a b ".
        if (last > 0 && sb.charAt(last - 1) == ' ' || last == 0 && !leadingSpace) {
          break;
        }
      default:
        sb.append(c);
        break;
      }
    }
    return sb.toString();
  }

  private static String readTrimmedText(MarkupTokenizer p) {
    int[] range = new int[2];
    char[] buffer = p.getTextCharacters(range);
    int pos = range[0];
    int end = range[1];

    // range[1] is the length and serves as the character count; both ends are trimmed.
    return new String(buffer, pos, end).trim();
  }

  private static String getAttribute(MarkupTokenizer p, String name) {
    return p.getAttributeValue(null, name);
  }

  private void parseHead(MarkupTokenizer p) throws Exception {
    String title = "";
    Hashtable linkStyles = null;
    int depth = 0;

    // Current top-level head child; TEXT events are added to the title only while this is title.
    String tag = null;
    while (true) {
      switch (p.next()) {
      case XmlPullParser.START_TAG:
        if (depth == 0) {
          tag = p.name;
          if (tag.equals("title")) {
            title = "";
          } else if (tag.equals("style")) {
            String mime = getAttribute(p, "type");
            if (mime != null && mime.equals("text/css")) {
              // the style element is read up to its end tag
              parseStyle(p);
              break;
            }
          } else if (tag.equals("link")) {
            String rel = getAttribute(p, "rel");
            if (rel != null && rel.equals("stylesheet")) {
              String mime = getAttribute(p, "type");
              // A typed text/css link loads at once; an untyped one is stored by media and chosen
              // when head closes.
              if (mime != null) {
                if (mime.equals("text/css")) {
                  String href = getAttribute(p, "href");
                  if (href != null) pageContext.loadStyleSheet(resolveUrl(href), url, loaders);
                }
              } else {
                String media = getAttribute(p, "media");
                String href = getAttribute(p, "href");
                if (media != null && href != null) {
                  if (linkStyles == null) linkStyles = new Hashtable();
                  linkStyles.put(media, resolveUrl(href));
                }
              }
            }
          } else if (tag.equals("base")) {
            String href = getAttribute(p, "href");
            // Updates the resolved URL and with it the style context's owner.
            setResolvedUrl(href);
          } else if (tag.equals("meta")) {
            String content = getAttribute(p, "content");
            if (content != null) {
              String tagName = getAttribute(p, "http-equiv");
              if (tagName != null) {
                if (tagName.equals("expires")) {
                  if (connection != null) connection.setExpires(content);
                } else if (tagName.equals("refresh")) {
                  String url = null;
                  String time;
                  // Example: "5; URL=next.html" gives time "5" and, after skipping the four
                  // characters of "URL=", url "next.html"; without a URL the page refreshes
                  // itself.
                  int index = content.indexOf(';');
                  if (index != -1) {
                    time = content.substring(0, index).trim();
                    index = content.indexOf("URL", index + 1);
                    if (index != -1) url = content.substring(index + 4).trim();
                  } else {
                    time = content;
                  }
                  if (url == null) url = this.url;
                  url = resolveUrl(url);
                  long timeout = -1;
                  try {
                    // Seconds become milliseconds; a non-number is logged and -1 is passed on.
                    timeout = Integer.parseInt(time) * 1000L;
                  } catch (Exception e) {
                    AppContext.logError(5102, e);
                  }
                  // A timeout of 0 makes the refresh happen as soon as the load finishes.
                  scheduleExpiry(timeout);
                  nextUrl = url;
                }
              }
            }
          } // link, base, meta
        } // depth
        depth++;
        break;
      case XmlPullParser.END_TAG:
        // Closing head binds the trimmed title; among untyped links, handheld wins over screen,
        // which wins over all.
        if (depth-- == 0) {
          bindData(getRootStyle(), getBodyStyle(), title.trim());
          if (linkStyles != null) {
            String media = (String)linkStyles.get("handheld");
            if (media == null) media = (String)linkStyles.get("screen");
            if (media == null) media = (String)linkStyles.get("all");
            if (media != null) pageContext.loadStyleSheet(media, url, loaders);
          }
          return;
        }
        // Leaving a top-level child ends title collection.
        if (depth == 0) tag = null;
        break;
      case XmlPullParser.TEXT:
        if (tag != null && tag.equals("title")) {
          // Text pieces are joined with a leading space only when the title so far doesn't end in
          // whitespace.
          title += readText(p, title.length() > 0 &&
              !PageContext.isSpace(title.charAt(title.length() - 1)), false);
        }
        break;
      case XmlPullParser.END_DOCUMENT:
        throw new Exception("unexpected EOD 3");
      }
    }
  }

  /**
   * Zero means forward right after loading and clears the timer; other values set an absolute
   * time, e.g. 5000 at time t gives t+5000, unless a forward is already pending.
   */
  private void scheduleExpiry(long timeout) {
    if (timeout == 0L) {
      enterForward = true;
      expireTime = -1;
    } else if (!enterForward) {
      expireTime = System.currentTimeMillis() + timeout;
    }
  }

  public static String readElementText(MarkupTokenizer p, boolean formatted)
      throws Exception {
    StringBuffer sb = new StringBuffer();
    // Reads through the current element's end tag; nested tags are passed over but their text
    // kept, each piece trimmed and joined without separators.
    int depth = 0;
    while (true) {
      switch (p.nextToken()) {
      case XmlPullParser.START_TAG:
        depth++;
        break;
      case XmlPullParser.END_TAG:
        if (depth-- == 0) return sb.toString();
        break;
      case XmlPullParser.TEXT:
        sb.append(readTrimmedText(p));
        break;
      case 9: // CDATA
        // CDATA is kept only when formatted is true, as parseStyle requests.
        if (formatted) sb.append(p.getCdata());
        break;
      case XmlPullParser.END_DOCUMENT:
        throw new Exception("unexpected EOD 5");
      default:
      }
    }
  }

  private void parseStyle(MarkupTokenizer p) throws Exception {
    String css = readElementText(p, true);
    // The resolved URL, which an earlier base element may have changed, is passed as the sheet's
    // location.
    pageContext.parseStyleSheet(css, getResolvedUrl());
  }
  
  public void bindData(StyleSheet root, StyleSheet body, String title) {
    // A missing or empty title falls back to the localized shop.defaultTitle text.
    if (title == null || title.length() == 0) {
      title = AppContext.getText("shop.defaultTitle");
    }
    super.bindData(root, body, title);
  }

  private StyleSheet getRootStyle() {
    return pageContext.getRootStyle();
  }

  private StyleSheet getBodyStyle() {
    return pageContext.getBodyStyle();
  }

  private void buildPage(MarkupTokenizer p, boolean wml) throws Exception {
    MarkupPageBuilder builder = new MarkupPageBuilder(this, p,
                                                      pageContext, wml);
    // After construction the parser stands at the element's end tag, which the callers check; the
    // root box becomes the scrolled document and the media box the renderer.
    state = builder.rootBox;
    renderer = builder.mediaBox;
    if (wml) {
      String pendingLink = builder.pendingHref;
      if (pendingLink != null) {
        nextUrl = resolveUrl(pendingLink);
        state.pendingUrl = nextUrl;
      }
      long timer = builder.timerDelay; // -1 == no timeout
      // A pending href forces a zero timer, meaning an immediate forward once loading finishes.
      if (builder.hasPendingHref) timer = 0;
      if (timer != -1) {
        scheduleExpiry(timer);
        // scheduleExpiry leaves expireTime unchanged when a forward is already set, so the state
        // may get -1 or an earlier value.
        state.setExpireTime(expireTime);
      }
    }
  }

  private void showError(int status, String message) {
    String err;
    // Status -1 is a timeout; -2 and -3 are I/O errors with the message; positive values are HTTP
    // errors with the message and code; anything else is an I/O error with the code appended.
    if (status == -1) {
      err = AppContext.getText("err.shop.connect.timeout");
    } else if (status == -2 ||
                status == -3) {
      err = AppContext.getText("err.shop.connect.ioError") + message;
    } else if (status > 0) {
      err = AppContext.getText("err.shop.connect.httpError") + message +
        " (" + status + ")";
    } else {
      err = AppContext.getText("err.shop.connect.ioError") + message +
        " (" + status + ")";
    }

    try {
      MessagePage dlg = new MessagePage(AppContext.getText("err.shop.connect.title"),
        1);
      dlg.addText(err);
      String enc = MessagePage.getEncoding();
      byte[] buf = dlg.toMarkup().getBytes(enc);
      InputStream din = new ByteArrayInputStream(buf);
      // Discards the current document before the message page is parsed in its place.
      reset(true);

      parseContent(din, buf.length, enc);
    } catch (Exception e) {
      AppContext.logError(5109, e);
    }

    // Always ends as canceled, so isReady stays false even though the error page is shown.
    finishLoad(true, null);
  }
}
