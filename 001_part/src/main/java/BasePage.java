import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base class for all pages in the application. 
 */
public abstract class BasePage
{
    /**
     * nothing
     */
    public String m_name;           // name of page
    
    /// Regular URL; used if m_resolvedUrl is not set   
    public String url;
    public String type;
    public PageOwner owner;
    public Object cacheData; 
    /**
     * Cache for retrieveResolvedUrl. It is cleared by setUrl and release, and set directly by
     * setResolvedUrl.
     */
    private String m_resolvedUrl;
         
    // document handling
    public String document;
    public Hashtable imageCache;
    public boolean cacheable;  
    public String baseUrl;

    /**
     * Read by TaskRunner.start through isVisible, so a hidden page never starts the timer thread.
     */
    private boolean m_visible;

    public TaskRunner m_runner;
    public PageRenderer renderer;
    
    // state information    
    public RootBox state;

    public PageDocumentHandler handler;    

    public Hashtable m_links;
    public Vector items;
    public int selectedIndex;
    public Hashtable m_keyMap; 
    public Vector m_forms; // FormBox objects added via addForm
    public Hashtable m_imageTable; 
    
    /** Locally available images, looked up before an image is loaded */
    public Hashtable m_resourceMap;
    
    /** List of page listeners */
    public Vector listeners;

    /**
     * True once release has run. While it is set, release returns early; clear(true) and
     * forceReload reset it.
     */
    public boolean released;
    public int m_savedStates;
    public int m_savedSelection;
    public String[] m_savedFilePaths;
    
    /** Constructor */ 
    public BasePage(String url, String name, String type, PageOwner parent)
    {
        // -1 means no selection, and getItem returns null for it.
        selectedIndex = -1;
        this.url = url;
        m_name = name;
        this.type = type;
        owner = parent;
    }

    public final void hide()
    {
        // TaskRunner.stop only drops its thread reference. The thread exits at its next check,
        // within about 100 ms, and the tasks are kept for the next show.
        m_visible = false;
        
        if (m_runner != null)
        {
            m_runner.stop();
        }
        
        if (renderer != null)
        {
            renderer.deactivate(); 
        }
    }
    
    public final void show()
    {
        // This must be set before m_runner.start, which returns without starting a thread while
        // the page is not visible.
        m_visible = true;
        
        if (m_runner != null)
        {
            m_runner.start();
        }
        
        if (renderer != null)
        {
            renderer.activate(); 
        }
    }

    /**
     * Sets the URL string for the document. 
     */
    public void setUrl(String url)
    {
        this.url = url;
        // Drops the cached value so the next retrieveResolvedUrl resolves the new URL.
        m_resolvedUrl = null;
    }
    
    /**
     * Retrieve the URL of the page, resolved base URLs. 
     * Caches the resolved URL.
     */
    public final String getResolvedUrl()
    {
        // A null result (a URL without ':') is not cached, so it is computed again on every call.
        if (m_resolvedUrl == null)
        {
            m_resolvedUrl = resolveBase(url);
        }

        return m_resolvedUrl;
    }
    
    /**
     * Creates the document handler, or updates the existing one.
     */
    public void bindData(StyleSheet style, StyleSheet baseStyle, String source)
    {
        // An existing handler is updated in place rather than replaced.
        if (handler == null)
        {
            handler = new PageDocumentHandler(this, style, baseStyle, source);
            return;
        }
        
        handler.setStyleRules(style, baseStyle);
        handler.setSource(source);
    }
    
    public void setResolvedUrl(String url)
    {
        m_resolvedUrl = url;
    }
    
    /**
     * Resolves URLs of the form 
     * http://url.name/a/b/c/index.html
     * by stripping the last path component,
     * leaving http://url.name/a/b/c/ 
     * 
     * @param url
     */
    public static String resolveBase(String url)
    {
        if (url == null)
        {
            return null;
        }
        
        // first, skip protocol part
        
        int sep = url.indexOf(':');
        
        if (sep == -1)
        {
            // that's an invalid url 
            return null;       
        }
        
        // now find the start of the server name (skip double-slash if 
        // present).
        
        do
        {
            sep++;
        }
        while (sep < url.length() && url.charAt(sep) == '/');
                
        String stripped = ImageLoader.stripQuery(url);
                
        int last_slash = stripped.lastIndexOf('/');
        
        if (last_slash < sep)
        {
            // url has nothing after server name ("http://a")
            return new StringBuffer().append(stripped).append('/').toString();
        }
        
        String ret;
        
        if (last_slash != -1)
        {            
            ret = stripped.substring(0, last_slash + 1); 
        }
        else
        { 
            ret = new StringBuffer().append(stripped).append('/').toString();
        }
        
        return ret;
    }
    
    /**
     * Resolves a relative URL into a fully qualified URL. 
     * Handles references to '.', '..', '/',
     * and '#' references to the current page.
     * 
     * @param url relative URL 
     * @return fully qualified URL
     */ 
    public final String resolveUrl(String url)
    {        
        return resolveRelative(url, m_resolvedUrl, this.url);
    }
    
    /**
     * Resolves the given URL against the resolved base URL, or against the
     * page URL if there is no resolved base. Returns the page URL for an
     * empty URL.
     */
    public static String resolveRelative(String url, String resolvedUrl, String pageUrl)
    {
        if (url != null && url.length() != 0)
        {
            int colon;
            int slash;
            
            // already absolute (scheme before any slash)
            if ((colon = url.indexOf(':')) != -1 
                    && ((slash = url.indexOf('/')) == -1 || slash > colon))
            {
                return url;
            }
            
            if (url.length() > 0 && url.charAt(0) == '#')
            {
                return url;
            }
            
            if (resolvedUrl != null)
            {
                // resolvedUrl is preferred over pageUrl. Both go through resolveBase, so only
                // their directory part is used.
                return appendRelative(resolveBase(resolvedUrl), url);
            }
            
            if (pageUrl == null)
            {
                return null;
            }
            
            return appendRelative(resolveBase(pageUrl), url);
        }
        
        // A null or empty url yields the page URL itself.
        return pageUrl;
    }
    
    /**
     * Appends a relative path to a base URL, processing leading "./", "../",
     * "//" and "/" parts. Returns null if the path can't be resolved.
     */
    private static String appendRelative(String base, String relative)
    {
        if (base == null)
        {
            return null;
        }
        
        int hostStart;
        if ((hostStart = base.indexOf(':')) != -1 && base.startsWith("://", hostStart))
        {
            hostStart += 3;
            
            int pathStart;
            if ((pathStart = base.indexOf('/', hostStart)) == -1)
            {
                return null;
            }
            pathStart++;
            
            // An empty or "." remainder means the current base directory.
            while (relative.length() != 0 && !relative.equals("."))
            {
                if (relative.startsWith("./"))
                {
                    relative = relative.substring(2);
                    continue;
                }
                
                if (!relative.equals("..") && !relative.startsWith("../"))
                {
                    if (relative.startsWith("//"))
                    {
                        // keep only the protocol
                        base = base.substring(0, hostStart);
                        relative = relative.substring(2);
                        continue;
                    }
                    
                    if (relative.startsWith("/"))
                    {
                        // keep only protocol and server
                        if (base.length() < pathStart)
                        {
                            return null;
                        }
                        base = base.substring(0, pathStart);
                        relative = relative.substring(1);
                        continue;
                    }
                    
                    return new StringBuffer().append(base).append(relative).toString();
                }
                
                // go up one directory
                int end;
                if ((end = base.length() - 2) < pathStart - 1)
                {
                    return null;
                }
                
                int lastSlash;
                if ((lastSlash = base.lastIndexOf('/', end)) < pathStart - 1)
                {
                    return null;
                }
                
                base = base.substring(0, lastSlash + 1);
                
                // Exactly ".." is left, so the parent directory is the result.
                if (relative.length() == 2)
                {
                    return base;
                }
                
                relative = relative.substring(3);
            }
            
            return base;
        }
        
        return null;
    }
    
    public final void setDocument(String document, Hashtable imageCache, boolean cacheable)
    {
        this.document = document;
        this.imageCache = imageCache;
        this.cacheable = cacheable;
    }
    
    /**
     * With resetSaved false, the state saved by release survives. m_resourceMap and listeners
     * are kept either way.
     */
    public void reset(boolean resetSaved)
    {
        if (m_links != null)
        {
            m_links.clear();
        }
        
        if (items != null)
        {
            items.removeAllElements();
        }
        
        selectedIndex = -1;
        
        if (m_forms != null)
        {
            m_forms.removeAllElements();
        }
        
        if (renderer != null)
        {
            renderer.deactivate(); 
        }
        
        if (m_keyMap != null)
        {
            m_keyMap.clear();
        }
        
        if (m_imageTable != null)
        {
            m_imageTable.clear();
        }
        
        if (resetSaved)
        {
            released = false;
            m_savedFilePaths = null;
        }
    }
    
    public abstract void loadDocument(Hashtable imageCache);

    public abstract void parseStream(InputStream in, int contentLength, String encoding, Hashtable imageCache);
    
    public final void parseText(MessagePage document, Hashtable imageCache)
    {
        try
        {
            // The markup is encoded in MessagePage's encoding and parsed with length -1 for
            // unknown. Any exception is reported with code 5400 and not rethrown.
            String enc = MessagePage.getEncoding();
            parseStream(new ByteArrayInputStream(document.toMarkup().getBytes(enc)), -1, enc, imageCache);  
        }
        catch (Exception e)
        {
            ErrorReporter.report(5400, e);
        }
    }

    public abstract boolean hasNextUrl();

    public abstract void cancel();

    public abstract boolean isReady();
    
    /**
     * Frees most data used by the page, saving the state needed to
     * restore it later.
     */
    public synchronized void release()
    {
        if (released)
        {
            // already released
            return;
        }
        
        released = true;
        
        // Selection and child file paths are saved only when a state object exists; otherwise
        // defaults are stored.
        if (state != null)
        {
            m_savedStates = state.getState();
            m_savedSelection = selectedIndex;
            
            // copy file paths of m_forms
            
            if (m_forms == null)
            {
                m_savedFilePaths = null;
            }
            else
            {
                m_savedFilePaths = new String[m_forms.size()];
                for (int i = 0; i < m_savedFilePaths.length; i++)
                {
                    FormBox fileBox = (FormBox) m_forms.elementAt(i);
                    try
                    {
                        // A FormException leaves this slot null, and the other paths are still
                        // saved.
                        m_savedFilePaths[i] = fileBox.getFilePath(false);
                    }
                    catch (FormException e)
                    {                               
                    }
                }
            }
        }
        else
        {
            m_savedStates = 0;
            m_savedSelection = -1;
            m_savedFilePaths = null;
        }

        // free many fields

        m_resolvedUrl = null;        
        // url, m_name, renderer and the visibility flag survive release.
        document = null;        
        imageCache = null;
        baseUrl = null;
        m_runner = null;
        
        state = null;
        handler = null;  
        m_links = null;
        items = null;
        m_keyMap = null;
        m_forms = null;        
        m_imageTable = null;
        
        m_resourceMap = null;
        listeners = null;
    }
    
    /**
     * Forces the next request to reload the page instead of using the saved
     * state.
     */ 
    public final void forceReload()
    {
        released = false;
        m_savedFilePaths = null;
    }
    
    public abstract Vector getItems();
    
    // Tables and hashtables 
    
    public final Hashtable getImageCache(boolean create)
    {
        // Creates and returns m_imageTable, not imageCache. With create false it can return
        // null.
        if (m_imageTable == null && create)
        {
            m_imageTable = new Hashtable();
        }
        
        return m_imageTable;
    }
    
    public final synchronized void addListener(ChoiceGroup listener) 
    { 
        // A listener that is already registered is not added twice.
        if (listeners == null)
        { 
            listeners = new Vector();
        }
        else if (listeners.contains(listener))
        {
            return;
        }
        
        listeners.addElement(listener); 
    }

    public final synchronized void removeListener(ChoiceGroup listener) 
    { 
        if (listeners != null)
        {
            listeners.removeElement(listener); 
        }
    }
    
    // Layout 
    
    public abstract void resize(int x, int y, int width, int height);

    public abstract void paint(Graphics g, PaintContext context); 
    
    public abstract void requestLayout();
    
    public abstract void requestRepaint();
    
    public abstract void setArea(int x, int y, int width, int height);
    
    public abstract Displayable getDisplayable();
    
    public abstract void keyPressed(int key, int type, boolean repeat);
      
    public abstract void keyReleased(int key, int type, boolean repeat);
    
    public final void refresh()
    {
        if (renderer != null)
        {
            renderer.repaint();
        }
    }
    
    public final void activateCurrent()
    {
        // With no selection, getItem returns null and nothing is activated.
        FlushableItem item = getItem(selectedIndex);
        
        if (item instanceof TextInputBox)
        {
            ((TextInputBox) item).activate();
        }                                                        
    }
    
    /**
     * Associates a box with a name.
     */ 
    public final void putLink(String name, BoxElement link)
    {
        if (m_links == null)
        {
            m_links = new Hashtable();
        }
        
        m_links.put(name, link);
    }
 
    /**
     * Gets the box that's linked to the named element.
     * @param name name of destination anchor
     * @return box corresponding to anchor name 
     */  
    public final BoxElement getLink(String name)
    {
        if (m_links != null)
        {
        	return (BoxElement) m_links.get(name);
        }

        return null;            
    }
    
    public final void addItem(FlushableItem item)
    {
        if (items == null)
        {
            items = new Vector();
        }
        
        items.addElement(item);
    }
    
    public final FlushableItem getItem(int Id)
    {
    	// Returns null for a negative or out-of-range index, or when there is no list.
    	if ( (items != null) && (Id >= 0) && (Id < items.size()) )
    	{
        	return (FlushableItem) items.elementAt(Id);    		
    	}

    	return null;
    }
    
    /**
     * Adds an item that has an access key. This item is used when a access key press event is received.
     */
    public final void putKey(char key, BoxElement link)
    {
        if (m_keyMap == null)
        {
            m_keyMap = new Hashtable();
        }
        
        // key's case is ignored
        
        key = Character.toLowerCase(key);
        
        // getKeyItem casts stored links to FlushableItem, so links registered here must implement
        // it too.
        m_keyMap.put(new Character(key), link);
    }

    public final FlushableItem getKeyItem(char key)
    {
        FlushableItem item = null;
        
        if (m_keyMap != null)
        {
            // key's case is ignored
            
            key = Character.toLowerCase(key);
            
            item = (FlushableItem) m_keyMap.get(new Character(key));
        }
        
        return item;             
    }
    
    /**
     * Adds a FormBox whose file path is saved when the page is released.
     */
    public final void addForm(FormBox box)
    {
        if (m_forms == null)
        {
            m_forms = new Vector();
        }
         
        m_forms.addElement(box);
    }
    
    public abstract void handleEvent(LinkTarget linkTarget);
          
    // Standard page input and load handlers 
    
    public abstract void load(String target, int type, SyncHandlerResult onLoad, String postData);
    
    public final void loadSimple(String target)
    {
        load(target, -1, null, null);
    }

    public final void loadPost(String target, String postData)
    {
        load(target, -1, null, postData);
    }

    public abstract void loadInternal(String url, String data, int method);  
    public abstract void onSelectionChanged(FlushableItem oldItem, FlushableItem newItem);
    public abstract void onItemToggled(FlushableItem box, boolean toggled); 
    public abstract void update(LinkState state);
    
    /**
     * Moves the focus to the given item and calls specific event listeners 
     * @param item the item to select
     * @return true if focus was actually changed
     */
    public final synchronized boolean select(FlushableItem item)
    {
        if (items == null)
        {
            return false;
        }
        
        // An item not in the list gives index -1, which clears the selection.
        return setSelectedIndex(items.indexOf(item));
    }
    
    public final void clearSelection()
    {
        selectedIndex = -1;
    }
    
    public final synchronized boolean setSelectedIndex(int i)
    {
        if (selectedIndex == i)
        {
            // if selection is already set return false so no more processing
            return false;
        }

        boolean changed = false;
      
        // clear the focus of the old item and set it on the new one
        
        FlushableItem oldItem = getItem(selectedIndex);        
        FlushableItem newItem;
        
        // The old item is reported to onSelectionChanged only if it actually had the focus;
        // otherwise null is passed.
        if (oldItem != null && oldItem.isFocused())
        {
            oldItem.setFocused(false);
            changed = true;
        }
        else
        {
            oldItem = null;
        }
        
        selectedIndex = i;
        newItem = getItem(selectedIndex);
        // Focus handlers run only when the new item was not already focused.
        if (newItem != null && !newItem.isFocused())
        {
            newItem.setFocused(true);
            
            if (newItem instanceof TextInputBox)
            {
                ((TextInputBox) newItem).onFocus();
            }
        
            changed = true;
        }
        
        if (changed)
        {
            // Called while holding the page lock.
            onSelectionChanged(oldItem, newItem);                                
        }        
        
        return changed;
    }  
    
    /** 
     * Loads the image at the given URL and displays it on an object.
     * The image is used by the given item within this page. 
     * 
     * @param item Item that uses the image
     * @param url URL of the image
     */
    public final void loadImage(BoxElement item, String url, int flags)
    {
        Hashtable imageTable = getImageCache(true);
        
        // Local resources are checked first, under their own lock. A hit is stored in the image
        // table under the same key and shown at once, without loading.
        if (m_resourceMap != null)
        {
            synchronized (m_resourceMap)
            {
                String key = ImageLoader.toKey(url);
                Image image = ImageLoader.findImage(m_resourceMap, key); 
           
                if (image != null)
                {
                    imageTable.put(key, image);
                    item.setImage(image, flags);                
                    return;
                }
            }
        }
        
        ImageLoader.getInstance().loadImage(item, url, flags, this.url, getItems(), imageTable);               
    }
    
    /**
     * Escapes the XML characters <, >, &, " and ' as entities.
     * Returns null if the string is null. 
     */
    public static String escapeXml(String original)
    {
        if (original == null)
        {
            return null;
        }
        
        // Example: "a<b & 'c'" becomes "a&lt;b &amp; &apos;c&apos;"; an empty string stays empty.
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < original.length(); i++)
        {
            char ch = original.charAt(i);
            switch (ch)
            {
            case '<':
                buffer.append("&lt;");
                break;
            case '>':
                buffer.append("&gt;");
                break;
            case '&':
                buffer.append("&amp;");
                break;
            case '"':
                buffer.append("&quot;");
                break;
            case '\'':
                buffer.append("&apos;");
                break;
            default:
                buffer.append(ch);
                break;
            }
        }
 
        return buffer.toString();
    }

    public final synchronized void scheduleTask(long interval, TimerCallback callback, int code, boolean isPeriodic)
    {      
        // The runner is created on first use. schedule replaces any task with the same callback
        // and code.
        if (m_runner == null)
        {
            m_runner = new TaskRunner(this);            
        }
        
        m_runner.schedule(interval, callback, code, isPeriodic);
    }
    
    public final synchronized void cancelTask(TimerCallback callback, int code)
    {   
        if (m_runner != null)
        {
            m_runner.cancel(callback, code);
        }    
    }
    
    /** Access to the visibility flag of a page */
    public static boolean isVisible(BasePage page)
    {
        return page.m_visible;
    }
}
