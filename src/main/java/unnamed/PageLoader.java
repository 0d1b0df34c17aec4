/*
 * Runs as a background thread that loads pages, keeps them in an in-memory cache shared with
 * decoded images, and repaints the canvas while a page is shown. loadPage and loadHomePage take a
 * page from the cache, or create a new Page and ask the Session to fetch it. onPageDownloaded and
 * cacheImage turn fetched data into cache entries. The cache and recentKeys together act as a
 * least-recently-used store capped at 100 keys, and history records visited keys for popHistory.
 * Most methods synchronize on this instance, and run waits on the same monitor until a load
 * notifies it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PageLoader extends Thread {
    /**
     * These layout metrics are static and set by each constructor call from Client's screen and
     * font sizes, so the most recently created loader defines them for all.
     */
    public static int lineHeight;
    public static int contentWidth;
    public static int contentHeight;
    public static int visibleLines;
    public static int scrollSmall;
    public static int scrollLarge;
    public static int rowHeight;
    public static int softKeyHeight;
    /**
     * Holds both Page and Attribute values under string keys: buildKey keys for pages, and image
     * urls for images.
     */
    private Hashtable cache;
    private Client canvas;
    private Session fetcher;
    /**
     * Keys in least-recent-first order; trimCache evicts from the front.
     */
    private Vector recentKeys;
    public Vector history;
    /**
     * Set by loadPage in its background branch: true when the url was already cached.
     */
    public boolean cached;
    public Page currentPage;
    public boolean busy;
    public Vector prefetchUrls;

    public final synchronized void setStatus(String msg) {
        if (hasCurrentPage()) {
            currentPage.setStatus(msg);
        }
    }

    public final String[] getOptions() {
        return hasCurrentPage() ? currentPage.getOptions() : null;
    }

    public final synchronized MenuList getDocument() {
        return hasCurrentPage() ? currentPage.document : null;
    }

    /**
     * Reports 1 while no page is loaded.
     */
    public final synchronized int getPageStatus() {
        return hasCurrentPage() ? currentPage.getStatus() : 1;
    }


    /**
     * Only a page whose loaded flag is set counts, so the delegating methods do nothing while a
     * first fetch is pending.
     */
    private boolean hasCurrentPage() {
        return currentPage != null && currentPage.loaded;
    }

    public final synchronized void refreshPage() {
        if (hasCurrentPage()) {
            currentPage.refreshPage();
        }
    }

    public final synchronized void stopLoading() {
        if (hasCurrentPage()) {
            currentPage.stopLoading();
        }
    }

    public final synchronized void finishLoad() {
        if (hasCurrentPage()) {
            currentPage.finishLoad();
        }
    }

    public final synchronized void clearPending() {
        if (hasCurrentPage()) {
            currentPage.clearPending();
        }
    }

    public final synchronized void restart() {
        if (hasCurrentPage()) {
            currentPage.restart();
        }
    }

    // Keeps at most 100 recently used entries in the cache.
    private synchronized void trimCache() {
        // Example: once a 101st key is added, the oldest key is dropped from both the list and the
        // cache; a listed key with no cache entry is simply removed from the list.
        while (recentKeys.size() > 100) {
            String key = (String)recentKeys.firstElement();
            if (cache.containsKey(key)) {
                cache.remove(key);
            }
            recentKeys.removeElementAt(0);
        }
    }

    /**
     * Stores or replaces the page under its key; its recency is tracked separately through
     * updateRecent.
     */
    private synchronized void putPage(Page pageObj) {
        String key = buildKey(pageObj.url, pageObj.extra);
        if (cache.containsKey(key)) {
            cache.remove(key);
        }
        cache.put(key, pageObj);
        trimCache();
    }

    /**
     * Before the page is loaded, event 206 is sent to the Session for its url. Afterwards, image
     * loading and prefetching are stopped and the page is marked stopped, which lets run go back
     * to waiting.
     */
    public final synchronized void cancelLoad() {
        if (currentPage == null || currentPage.stopped) {
            return;
        }
        if (!currentPage.loaded) {
            Session.sendEvent(currentPage.url, currentPage.extra, 206, 0L, this);
        } else {
            currentPage.stopped = true;
            currentPage.imagesDone = true;
            currentPage.imageQueue.removeAllElements();
            prefetchUrls.removeAllElements();
        }
    }

    /**
     * History recording is always on here; force is passed as checkCache, so true takes loadPage's
     * background branch.
     */
    public final void loadUrl(String url, String extra, boolean force, boolean cache) {
        loadPage(url, extra, force, cache, true);
    }

    private synchronized void cacheEntry(Attribute entry, String key) {
        if (cache.containsKey(key)) {
            cache.remove(key);
        }
        cache.put(key, entry);
        trimCache();
    }

    public final void setFetcher(Session session) {
        fetcher = session;
    }

    // Requests carrying extra data get a key of their own, prefixed with "P".
    private static String buildKey(String url, String extra) {
        // Example: url "u" with extra "x" gives "Pu x"; with a null extra the key is the url
        // itself, the same form image keys use.
        return extra != null ? new StringBuffer().append("P").append(url).append(" ").append(extra).toString() : url;
    }

    /**
     * Handles at most one uncached image per call. Cached images are dropped from the queue and
     * skipped. The first uncached one is requested and removed only if the Session is not busy
     * with code 922; otherwise it stays queued for the next call. Returns true while work remains,
     * and false with imagesDone set once the queue is empty.
     */
    public final synchronized boolean processQueue() {
        while (currentPage.imageQueue.size() > 0) {
            String imgUrl = currentPage.imageQueue.firstElement().toString();
            
            if (getCachedImage(imgUrl) != null) {
                currentPage.imageQueue.removeElement(currentPage.imageQueue.firstElement());
                updateRecent(imgUrl, true);
                continue;
            }
            
            if (!fetcher.isBusy((short)922)) {
                fetcher.fetchImage(imgUrl, this);
                currentPage.imageQueue.removeElement(currentPage.imageQueue.firstElement());
            }
            
            updateRecent(imgUrl, true);
            return true;
        }
        
        currentPage.imagesDone = true;
        return false;
    }

    /**
     * A key equal to the last entry is skipped so reloading the same page adds no duplicate step.
     */
    private void addToHistory(String key) {
        if (history.size() == 0) {
            history.addElement(key);
        } else if (!key.equals(history.lastElement().toString())) {
            history.addElement(key);
        }
    }

    /**
     * Moves key to the end of recentKeys, or only removes it when add is false; removing one copy
     * first keeps each key listed once.
     */
    private synchronized void updateRecent(String key, boolean add) {
        for (int i = 0; i < recentKeys.size(); i++) {
            if (((String)recentKeys.elementAt(i)).equals(key)) {
                recentKeys.removeElementAt(i);
                break;
            }
        }
        
        if (add) {
            recentKeys.addElement(key);
        }
    }

    private synchronized void collectPrefetchUrls() {
        for (int i = 0; i < currentPage.tokens.size(); i++) {
            String tag = (String)currentPage.tokens.elementAt(i);
            
            // The name check ignores case, and substring(5, length - 1) drops "url=" and the
            // surrounding quotes: url="a" yields a.
            if (tag.startsWith("<prefetch")) {
                Vector attrs = MenuList.parseAttributes(tag);
                
                for (int j = 0; j < attrs.size(); j++) {
                    String attr = (String)attrs.elementAt(j);
                    if (attr.toLowerCase().startsWith("url="))
                        prefetchUrls.addElement(attr.substring(5, attr.length() - 1));
                }
            }
        }
    }

    /**
     * The cached copy is dropped first so that the reload below finds no cache entry and fetches
     * afresh.
     */
    public final synchronized void invalidateCurrent() {
        if (currentPage != null) {
            String key = buildKey(currentPage.url, currentPage.extra);
            
            if (cache.containsKey(key)) {
                cache.remove(key);
            }
            
            loadUrl(currentPage.url, currentPage.extra, false, true);
        }
    }

    /**
     * With checkCache set, a page is returned only if its expiry is non-zero and not yet passed,
     * and resume is called on it. An expired page or one with expires 0 is removed from both cache
     * and recentKeys. With checkCache false, any stored page is returned regardless of age.
     */
    private synchronized Page getCachedPage(String url, String extra, boolean checkCache) {
        String key = buildKey(url, extra);
        
        if (cache.containsKey(key)) {
            Page cached = (Page)cache.get(key);
            
            if (checkCache) {
                if (cached.expires != 0L && cached.expires >= System.currentTimeMillis()) {
                    cached.resume();
                } else {
                    cache.remove(key);
                    updateRecent(key, false);
                    return null;
                }
            }
            
            return cached;
        }
        
        return null;
    }

    public final boolean drawPage(Graphics g, boolean isTwoKeys) {
        if (currentPage != null) {
            currentPage.paint(g);
        }
        
        return true;
    }

    public final String getCurrentUrl() {
        // Falls back to localized string 193 when there is no page or the page has no title.
        return currentPage != null && currentPage.title != null ? currentPage.title : MenuList.getLocalizedString(193);
    }

    /**
     * The last entry is the current page, so it is removed and the new last entry is returned as
     * the one to go back to; with one entry or none, null is returned and history is unchanged.
     */
    public final String popHistory() {
        synchronized(history) {
            if (history.size() > 1) {
                history.removeElementAt(history.size() - 1);
                return history.lastElement().toString();
            }
            return null;
        }
    }

    public final void clearHistory() {
        synchronized(history) {
            history = new Vector();
        }
    }

    /**
     * Uncached keys starting with "local:" in any case are built from bundled resources: two names
     * are mapped specially, and any other name loads "/" plus the name. These are returned without
     * being cached, and a failed load gives null. Cached entries expire once a non -1 expiry has
     * passed; -1 means never.
     */
    public final synchronized Attribute getCachedImage(String key) {
        if (!cache.containsKey(key)) {
            if (key.toLowerCase().startsWith("local:")) {
                String resourceName = key.substring(key.indexOf(":") + 1, key.length());
                Image img;
                
                if (resourceName.equals("migbotLoading")) {
                    return new Attribute(MenuList.getCachedImage(131), -1);
                }
                
                if (resourceName.equals("migbotHappy")) {
                    try {
                        img = Image.createImage("/icon_dialog_happy.png");
                        return new Attribute(img, -1);
                    } catch (Exception e) { }
                } else {
                    try {
                        img = Image.createImage("/" + resourceName);
                        return new Attribute(img, -1);
                    } catch (Exception e) { }
                }
            }
            
            return null;
        }
        
        Attribute cached = (Attribute)cache.get(key);
        if (cached.expires != -1 && cached.expires <= System.currentTimeMillis()) {
            cache.remove(key);
            updateRecent(key, false);
            return null;
        }
        
        return cached;
    }

    public final void loadHomePage() {
        String homeUrl = "http://www.portal.example/sites/c=world&v=midlet&a=new_home";
        
        prefetchUrls = new Vector();
        
        // Unlike loadPage, a cached home page is used without checking its expiry.
        Page cachedPage = getCachedPage(homeUrl, null, false);
        
        if (cachedPage == null) {
            currentPage = new Page(canvas, this, homeUrl, null);
            fetcher.fetch(1, homeUrl, null, null, this, 0);
        } else {
            currentPage = cachedPage;
        }
        
        // Wakes run so it resumes repainting for the new page.
        synchronized(this) {
            try {
                this.notify();
            } catch (Exception e) { }
        }
        
        addToHistory(buildKey(homeUrl, null));
        updateRecent(buildKey(homeUrl, null), true);
    }

    public final synchronized void onPageDownloaded(String url, String extra, byte[] data, long time) {
        boolean parsed = false;
        Vector tokens = null;
        // Tokenizing as UTF-8 is tried first; an exception or an empty token list both count as
        // failure.
        ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, data.length);
        
        try {
            tokens = MenuList.readTokens(new InputStreamReader(bais, "UTF-8"));
            if (tokens.size() > 0) {
                parsed = true;
            }
        } catch (Exception e) { }
        
        // Fall back to the platform encoding when UTF-8 yields nothing
        if (!parsed) {
            bais = new ByteArrayInputStream(data, 0, data.length);
            tokens = MenuList.readTokens(new InputStreamReader(bais));
        }
        
        // If the download belongs to the page on screen, that Page object is filled, cached and
        // scanned for prefetch urls. Otherwise a new Page is made and cached, so a later request
        // for that url can be served from the cache.
        if (buildKey(url, extra).equals(buildKey(currentPage.url, currentPage.extra))) {
            // time is a lifetime added to the current clock, so getCachedPage treats the page as
            // fresh for that many milliseconds.
            currentPage.expires = System.currentTimeMillis() + time;
            currentPage.tokens = tokens;
            currentPage.setState(Client.readyState);
            putPage(currentPage);
            collectPrefetchUrls();
        } else {
            Page newPage = new Page(canvas, this, url, extra);
            newPage.expires = System.currentTimeMillis() + time;
            newPage.tokens = tokens;
            newPage.setState(Client.readyState);
            putPage(newPage);
        }
        
        canvas.repaintPage();
    }

    /**
     * With checkCache false, the page is shown: taken from the cache (honouring expiry when
     * canCache is true) or created and fetched, then marked active, run is woken and history
     * updated. With checkCache true, the page is only fetched in the background if not cached,
     * cached records which case happened, and currentPage is left unchanged. Either way the key
     * becomes the most recent.
     */
    public final void loadPage(String url, String extra, boolean checkCache, boolean canCache, boolean addToHist) {
        if (!checkCache) {
            prefetchUrls = new Vector();
            
            Page cachedPage = getCachedPage(url, extra, canCache);
            
            if (cachedPage != null) {
                currentPage = cachedPage;
                canvas.repaintPage();
                processQueue();
                collectPrefetchUrls();
            } else {
                currentPage = new Page(canvas, this, url, extra);
                fetcher.fetch(1, url, extra, null, this, 0);
            }
            
            currentPage.active = true;
            
            synchronized(this) {
                try {
                    this.notify();
                } catch (Exception e) { }
            }
            
            addToHistory(buildKey(url, extra));
        } else {
            if (getCachedPage(url, null, canCache) == null) {
                fetcher.fetch(1, url, null, null, this, 0);
                cached = false;
            } else {
                cached = true;
            }
        }
        
        updateRecent(buildKey(url, extra), true);
    }

    public final void run() {
        // Redraws every 500 ms while a page is loading on screen 48, otherwise waits to be notified
        while (true) {
            if (Client.currentScreen != 48 || currentPage == null || currentPage.stopped) {
                synchronized(this) {
                    try {
                        // Checked again under the lock, so a page set just before is not missed.
                        if (Client.currentScreen != 48 || currentPage == null || currentPage.stopped) {
                            this.wait();
                        }
                    } catch (Exception e) { }
                }
            } else {
                // The sleep happens outside any lock, so other synchronized calls are not blocked
                // between repaints.
                try {
                    Thread.sleep(500L);
                } catch (Exception e) { }
                
                canvas.scheduleRepaint(128);
            }
        }
    }

    /**
     * A missing or undecodable image still caches an Attribute with a null image, so the key
     * counts as cached until it expires. maxAge -1 means the entry never expires; any other value
     * is a lifetime in milliseconds from now.
     */
    public final synchronized void cacheImage(String key, long maxAge, byte[] data) {
        Image img = null;
        
        try {
            if (data != null) {
                img = Image.createImage(data, 0, data.length);
            }
        } catch (Exception e) {
            img = null;
        }
        
        long expires = maxAge != -1 ? System.currentTimeMillis() + maxAge : -1;
        Attribute entry = new Attribute(img, expires);
        cacheEntry(entry, key);
    }

    /**
     * Example: a 240x320 screen with a 20 px bottom bar and a 16 px font gives contentWidth 232,
     * contentHeight 296, lineHeight 18, scrollLarge 177 (296/5 = 59, times 3), scrollSmall 118 and
     * visibleLines (296 - 18) / 18 = 15.
     */
    public PageLoader(Client canvas, Session session) {
        contentWidth = Client.screenWidth - 4 - 4;
        contentHeight = Client.screenHeight - Client.bottomBarHeight - 4;
        lineHeight = rowHeight = Client.font.getHeight() + 2;
        scrollLarge = contentHeight / 5 * 3;
        scrollSmall = contentHeight / 5 * 2;
        visibleLines = (contentHeight - lineHeight) / rowHeight;
        softKeyHeight = 28;
        history = new Vector();
        cache = new Hashtable();
        recentKeys = new Vector();
        prefetchUrls = new Vector();
        this.canvas = canvas;
        fetcher = session;
        // The thread is started last so run sees every field set; with no current page it then
        // waits until notified.
        this.start();
    }
}
