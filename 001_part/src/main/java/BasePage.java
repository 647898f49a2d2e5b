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
    public String m_url;
    public String m_type;
    public PageHost m_parent; 
    /**
     * Cache for retrieveResolvedUrl. It is cleared by setUrl and release, and set directly by
     * setResolvedUrl.
     */
    private String m_resolvedUrl;
         
    // document handling
    public String m_document;
    public Hashtable m_imageCache;
    public boolean m_cacheable;  
    public String m_baseUrl;

    /**
     * Read by TaskRunner.start through isVisible, so a hidden page never starts the timer thread.
     */
    private boolean m_visible;

    public TaskRunner m_runner;
    public PageRenderer m_renderer;
    
    // state information    
    public PageState m_states;

    public PageDocumentHandler m_documentHandler;    

    public Hashtable m_links;
    public Vector m_itemList;
    public int m_selectedIndex;
    public Hashtable m_keyMap; 
    public Vector m_children; // FormBox objects added via addCallback
    public Hashtable m_imageTable; 
    
    /** Locally available images, looked up before an image is loaded */
    public Hashtable m_resourceMap;
    
    /** List of page listeners */
    public Vector m_listeners;

    /**
     * True once release has run. While it is set, release returns early; clear(true) and
     * forceReload reset it.
     */
    public boolean m_loaded;
    public int m_savedStates;
    public int m_savedSelection;
    public String[] m_savedChildren;
    
    /** Constructor */ 
    public BasePage(String url, String name, String type, PageHost parent)
    {
        // -1 means no selection, and getItem returns null for it.
        m_selectedIndex = -1;
        m_url = url;
        m_name = name;
        m_type = type;
        m_parent = parent;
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
        
        if (m_renderer != null)
        {
            m_renderer.deactivate(); 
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
        
        if (m_renderer != null)
        {
            m_renderer.activate(); 
        }
    }

    /**
     * Sets the URL string for the document. 
     */
    public void setUrl(String url)
    {
        m_url = url;
        // Drops the cached value so the next retrieveResolvedUrl resolves the new URL.
        m_resolvedUrl = null;
    }
    
    /**
     * Retrieve the URL of the page, resolved base URLs. 
     * Caches the resolved URL.
     */
    public final String retrieveResolvedUrl()
    {
        // A null result (a URL without ':') is not cached, so it is computed again on every call.
        if (m_resolvedUrl == null)
        {
            m_resolvedUrl = resolveBase(m_url);
        }

        return m_resolvedUrl;
    }
    
    /**
     * Creates the document handler, or updates the existing one.
     */
    public void updateDocumentHandler(StyleRules style, StyleRules baseStyle, String source)
    {
        // An existing handler is updated in place rather than replaced.
        if (m_documentHandler == null)
        {
            m_documentHandler = new PageDocumentHandler(this, style, baseStyle, source);
            return;
        }
        
        m_documentHandler.setStyleRules(style, baseStyle);
        m_documentHandler.setSource(source);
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
            // url has nothing after server name ("http://a/")
            return stripped;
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
        return resolveRelative(url, m_resolvedUrl, m_url);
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
        m_document = document;
        m_imageCache = imageCache;
        m_cacheable = cacheable;
    }
    
    /**
     * With resetSaved false, the state saved by release survives. m_resourceMap and m_listeners
     * are kept either way.
     */
    public void clear(boolean resetSaved)
    {
        if (m_links != null)
        {
            m_links.clear();
        }
        
        if (m_itemList != null)
        {
            m_itemList.removeAllElements();
        }
        
        m_selectedIndex = -1;
        
        if (m_children != null)
        {
            m_children.removeAllElements();
        }
        
        if (m_renderer != null)
        {
            m_renderer.deactivate(); 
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
            m_loaded = false;
            m_savedChildren = null;
        }
    }
    
    public abstract void loadDocument(Hashtable headers);

    public abstract void parseStream(InputStream in, int contentLength, String encoding, Hashtable headers);
    
    public final void parseText(TextDocument document, Hashtable headers)
    {
        try
        {
            // The text is encoded in TextDocument's encoding and parsed with length -1 for
            // unknown. Any exception is reported with code 5400 and not rethrown.
            String enc = TextDocument.getEncoding();
            parseStream(new ByteArrayInputStream(document.getText().getBytes(enc)), -1, enc, headers);  
        }
        catch (Exception e)
        {
            ErrorReporter.report(5400, e);
        }
    }

    public abstract boolean hasContent();

    public abstract void layout();

    public abstract boolean isReady();
    
    /**
     * Frees most data used by the page, saving the state needed to
     * restore it later.
     */
    public synchronized void release()
    {
        if (m_loaded)
        {
            // already released
            return;
        }
        
        m_loaded = true;
        
        // Selection and child file paths are saved only when a state object exists; otherwise
        // defaults are stored.
        if (m_states != null)
        {
            m_savedStates = m_states.getState();
            m_savedSelection = m_selectedIndex;
            
            // copy file paths of m_children
            
            if (m_children == null)
            {
                m_savedChildren = null;
            }
            else
            {
                m_savedChildren = new String[m_children.size()];
                for (int i = 0; i < m_savedChildren.length; i++)
                {
                    FormBox fileBox = (FormBox) m_children.elementAt(i);
                    try
                    {
                        // A FormException leaves this slot null, and the other paths are still
                        // saved.
                        m_savedChildren[i] = fileBox.getFilePath(false);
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
            m_savedChildren = null;
        }

        // free many fields

        m_resolvedUrl = null;        
        // m_url, m_name, m_renderer and the visibility flag survive release.
        m_document = null;        
        m_imageCache = null;
        m_baseUrl = null;
        m_runner = null;
        
        m_states = null;
        m_documentHandler = null;  
        m_links = null;
        m_itemList = null;
        m_keyMap = null;
        m_children = null;        
        m_imageTable = null;
        
        m_resourceMap = null;
        m_listeners = null;
    }
    
    /**
     * Forces the next request to reload the page instead of using the saved
     * state.
     */ 
    public final void forceReload()
    {
        m_loaded = false;
        m_savedChildren = null;
    }
    
    public abstract Vector retrieveItems();
    
    // Tables and hashtables 
    
    public final Hashtable getImageCache(boolean create)
    {
        // Creates and returns m_imageTable, not m_imageCache. With create false it can return
        // null.
        if (m_imageTable == null && create)
        {
            m_imageTable = new Hashtable();
        }
        
        return m_imageTable;
    }
    
    public final synchronized void addListener(ChoiceController listener) 
    { 
        // A listener that is already registered is not added twice.
        if (m_listeners == null)
        { 
            m_listeners = new Vector();
        }
        else if (m_listeners.contains(listener))
        {
            return;
        }
        
        m_listeners.addElement(listener); 
    }

    public final synchronized void removeListener(ChoiceController listener) 
    { 
        if (m_listeners != null)
        {
            m_listeners.removeElement(listener); 
        }
    }
    
    // Layout 
    
    public abstract void resize(int x, int y, int width, int height);

    public abstract void paint(Graphics g, ClipBounds context); 
    
    public abstract void onEnter();
    
    public abstract void onExit();
    
    public abstract void setArea(int x, int y, int width, int height);
    
    public abstract Displayable getDisplayable();
    
    public abstract void setFocus(int x, int y, boolean sendFocus);
      
    public abstract void setHighlight(int x, int y, boolean showHighlight);
    
    public final void refresh()
    {
        if (m_renderer != null)
        {
            m_renderer.repaint();
        }
    }
    
    public final void activateCurrent()
    {
        // With no selection, getItem returns null and nothing is activated.
        FlushableItem item = getItem(m_selectedIndex);
        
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
        if (m_itemList == null)
        {
            m_itemList = new Vector();
        }
        
        m_itemList.addElement(item);
    }
    
    public final FlushableItem getItem(int Id)
    {
    	// Returns null for a negative or out-of-range index, or when there is no list.
    	if ( (m_itemList != null) && (Id >= 0) && (Id < m_itemList.size()) )
    	{
        	return (FlushableItem) m_itemList.elementAt(Id);    		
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
    public final void addCallback(FormBox box)
    {
        if (m_children == null)
        {
            m_children = new Vector();
        }
         
        m_children.addElement(box);
    }
    
    public abstract void handleEvent(LinkTarget linkTarget);
          
    // Standard page input and load handlers 
    
    public abstract void load(String target, int target_site, LoadListener onLoad, String targetFrame);
    
    public final void loadSimple(String target)
    {
        load(target, -1, null, null);
    }

    public final void loadWithTarget(String target, String targetFrame)
    {
        load(target, -1, null, targetFrame);
    }

    public abstract void loadInternal(String url, String targetFrame, int target_site);  
    public abstract void onSelectionChanged(FlushableItem oldItem, FlushableItem newItem);
    public abstract void onToggle(FlushableItem box, boolean toggled); 
    public abstract void update();
    
    /**
     * Moves the focus to the given item and calls specific event listeners 
     * @param item the item to select
     * @return true if focus was actually changed
     */
    public final synchronized boolean select(FlushableItem item)
    {
        if (m_itemList == null)
        {
            return false;
        }
        
        // An item not in the list gives index -1, which clears the selection.
        return setSelectedIndex(m_itemList.indexOf(item));
    }
    
    public final void clearSelection()
    {
        m_selectedIndex = -1;
    }
    
    public final synchronized boolean setSelectedIndex(int i)
    {
        if (m_selectedIndex == i)
        {
            // if selection is already set return false so no more processing
            return false;
        }

        boolean changed = false;
      
        // clear the focus of the old item and set it on the new one
        
        FlushableItem oldItem = getItem(m_selectedIndex);        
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
        
        m_selectedIndex = i;
        newItem = getItem(m_selectedIndex);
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
        
        ImageLoader.getInstance().loadImage(item, url, flags, m_url, retrieveItems(), imageTable);               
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
