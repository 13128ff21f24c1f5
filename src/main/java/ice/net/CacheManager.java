package ice.net;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The HTTP Cache Manager.
 *
 * The CacheManager controls multiple caches.
 * it should be noted that this CacheManager stores Cache
 * objects rather than CachedObject objects.
 * Functionality rests with the Cache objects, the manager
 * only tracks them.
 */
public class CacheManager {
    /**
     * Caches by name. Lookups by name and the clear operations go through this table.
     */
    Hashtable theCaches = new Hashtable();
    /**
     * Caches in priority order: the index is the priority, 0 first, set by the order of addCache
     * calls. Every cache must sit in both this list and theCaches.
     */
    Vector theCachesP = new Vector();
    /**
     * Only submit reads this flag; lookups and clears work whether it is on or off.
     */
    boolean useCache = false;

    /**
	 * Retrieves a Cache object based upon its priority.
	 * lower priority numbers represent higher priority, with 0 as the highest.<P>
	 *
     * @param cachePriority Priority-level of the cache to retrieve
     * @return The Cache object
     */
    public Cache getCache(int cachePriority) {
        if ((cachePriority >= 0) && (cachePriority < theCachesP.size()))
            return (Cache)theCachesP.elementAt(cachePriority);
        else
            return null;
    }

    /**
	 * Adds the specified Cache object to the manager.
	 *
     * @param aCache Cache being added to manager
     */
    public void addCache(Cache aCache) {
        // The manager is attached before the cache is registered, so the cache can report
        // evictions back through wasDeleted.
        aCache.setManager(this);
        theCaches.put(aCache.getName(), aCache);
        theCachesP.addElement(aCache);
    }

    /**
	 * Removes the specified Cache from management.
	 *
     * @param cacheName Name of requested cache
     * @return Cache object.
     */
    public Cache removeCache(String cacheName) {
        Cache aCache = (Cache)theCaches.get(cacheName);
        theCaches.remove(cacheName);
        // The priority is looked up by name, so the entry at that index is removed and any caches
        // below it move up one priority.
        if (aCache != null) theCachesP.removeElementAt(getPriority(aCache));
        return aCache;
    }

    /**
     * Returns the priority of the Cache in the Manager.
     *
     * @param c The cache to look up
     * @return Priority (0 is highest priority) or -1
     */

    public int getPriority(Cache c) {
        // Caches are matched by name, not by identity; the first entry with an equal name wins.
        if (c == null) return -1;
        String cName = c.getName();
        int length = theCachesP.size();
        for (int i = 0; i < length; i++) {
            if (cName.equals(((Cache)theCachesP.elementAt(i)).getName())) {
                return i;
            }
        }
        return -1;
    }

    /**
	 * Retrieves a Cache object based upon its name.
	 *
     * @param cacheName Name of requested cache
     * @return The Cache object
     */
    public Cache getCache(String cacheName) {
        return (Cache)theCaches.get(cacheName);
    }

    /**
	 * Global switch for using the HTTP cache engines.
	 *
     * @param choice True if caching needs to be used,
	 * false otherwise.
     */
    public void useCache(boolean choice) {
        useCache = choice;
    }

    /**
	 * True if the cache is in use, false otherwise.
	 *
     * @return True if cache is on
     */
    public boolean isCacheOn() {
        return useCache;
    }

    /**
	 * Empties the specified cache.
	 *
     * @param cacheName Name of requested cache
	 * @return True if cache is emptied, false if cache is not found.
     */
    public boolean clearCache(String cacheName) {
        if (!theCaches.containsKey(cacheName)) return false;
        Cache aCache = (Cache)theCaches.get(cacheName);
        aCache.clear();
        return true;
    }

    /**
	 * Empties all the caches in the manager.
     */
    public void clearAllCaches() {
        // Hashtable order, not priority order.
        Enumeration e = theCaches.elements();
        while (e.hasMoreElements()) {
            ((Cache)e.nextElement()).clear();
        }
    }

    /**
	 * Empties all expired cache objects in the specified cache.
	 *
     * @param cacheName Name of requested cache
	 * @return True if cache is emptied, false if cache is not found.
     */
    public boolean clearExpired(String cacheName) {
        if (!theCaches.containsKey(cacheName)) return false;
        Cache aCache = (Cache)theCaches.get(cacheName);
        aCache.clearExpired();
        return true;
    }

    /**
	 * Empties all expired cache objects in all caches.
     */
    public void clearAllExpired() {
        Enumeration e = theCaches.elements();
        while (e.hasMoreElements()) {
            ((Cache)e.nextElement()).clearExpired();
        }
    }

    /**
     * The URL string is used as is, with no fragment stripping, and every cache is asked to delete
     * it.
     */
    protected void removeURL(URL url) {
        Enumeration e = theCaches.elements();
        while (e.hasMoreElements()) {
            ((Cache)e.nextElement()).delete(url.toString(), false);
        }
    }


    /**
	 * Does the processing of retrieving the actual raw cached object
	 * from its parent caches and returns it.
	 * 
	 *
     * @param url URL of the requested object
     * @param theRequester Connection object that created the request.
	 * @return null if the cache has no copy
	 * or the cached object.
     */
    CachedObject getCachedObject(URL url, CacheCallback theRequester) {
        String anUrl = url.toString();
        String s = theRequester.getRequestProperty("Cache-Control");
        // A request carrying exactly "no-cache" (case-sensitive, whole value) skips every cache.
        if ("no-cache".equals(s)) return null;
        boolean found = false;
        Cache c=null;
        CachedObject o=null;
        if (anUrl.indexOf('#') != -1) {
            int place = anUrl.indexOf('#');
            anUrl = anUrl.substring(0, place);
        }
        int length = theCachesP.size();
        int foundAt=-1;
        // Caches are searched from highest priority down, so the first hit is the highest-priority
        // copy.
        for (int i = 0; i < length; i++) {
            c = (Cache)theCachesP.elementAt(i);
            if (c.has(anUrl)) {
                o = c.get(anUrl);
                // this check is just here for paranoia
                if (o != null) {
                    foundAt = i;
                    found = true;
                    break;
                }
            }
        }
        // objects found in a lower cache are moved to the top cache
        if (foundAt > 0) {
            // A hit below priority 0 is taken out of that cache and resubmitted to cache 0, so the
            // next lookup finds it at the top.
            c.delete(anUrl, false);
            Cache target = (Cache)theCachesP.elementAt(0);
            target.submit(o);
        }
        if (!found)
            return null;
        else
            return o;
        
    }

    /**
	 * retrieves cached content from the manager.
	 * 
	 *
     * @param url URL of the requested object
     * @param theRequester Connection object that created the request.
	 * @return null if the cache has no copy
	 * or the content of the cache.  Also populates the Connection object
	 * with the headers that are cached for the object.
     */
    public InputStream getCachedContent(URL url, CacheCallback theRequester) {
        CachedObject o = getCachedObject(url, theRequester);
        if (o == null)
            return null;
        ByteArrayInputStream b = new ByteArrayInputStream(o.data);
        // Each cached header is fed back to the requester as a "key:value" line, in stored order.
        for (int i = 0; i < o.headerKeys.length; i++)
            
            theRequester.parseHeaderLine(new StringBuffer().append(o.headerKeys[i]).append(":").append(o.headers[i]).toString());
		System.out.println("Delivering " + url);
        return b;
    }

    /**
	 * Captures data from a <code>Connection</code> object and submits it.
	 * Does filtering for post, 401, query-string, pragma:no-cache and
	 * restrictive cache-control responses.
	 *
     * @param dataArray body data to be cached
     * @param urlHook Connection object that created the request.
     */
    public synchronized void submit(byte[] dataArray,
	java.net.HttpURLConnection urlHook) 
    {
        // With caching off, the body is dropped and never turned into a CachedObject.
        if (useCache) {
			CachedObject o = prepareObject(dataArray, urlHook);
			int responseCode = 0;
			try {
				// If the response code cannot be read it becomes 0, which none of the filters
				// below reject.
				responseCode = urlHook.getResponseCode();
			} catch (Exception e) {
				responseCode = 0;	
			}
            boolean shouldCache = true;
            if (urlHook.getRequestMethod().equalsIgnoreCase("post"))
                shouldCache = false;
			// 401 responses are never cached
			if (responseCode == java.net.HttpURLConnection.HTTP_UNAUTHORIZED) {
                shouldCache = false;
			}
            // URLs with a query string are never cached.
            if (urlHook.getURL().getFile().indexOf('?') != -1)
                shouldCache = false;

            if (shouldCache && headerPresent(o, "Pragma","no-cache")) 
			{
                shouldCache = false;
            }
            if (shouldCache && headerPresent(o,"cache-control","no-cache")) 
			{
                shouldCache = false;
            }
            if (shouldCache && headerPresent(o, "cache-control", "no-store")) 
			{
                shouldCache = false;
            }
			if (shouldCache && headerPresent(o, "cache-control", "private")) {
				shouldCache = false;
			}
			if (shouldCache && headerPresent(o, "cache-control", "must-revalidate")) {
				shouldCache = false;
			}
			if (shouldCache) {
                int number = theCachesP.size();
                Cache theCache = null;
                // Body bytes plus two per header-value character; header names are not counted.
                int size = calculateSize(o);
                boolean done = false;
                // submit to the first cache large enough to hold the object
                for (int i = 1; i <= number && !done; i++) {
                    theCache = (Cache)theCachesP.elementAt(i-1);
                    if (theCache.getMaxSize() > size) {
                        theCache.submit(o);
                        done = true;
                    }
                }
            }
        }
    }

	/**
	 * Matches only when a header's whole value equals the given value, ignoring case in both name
	 * and value.
	 */
	private boolean headerPresent(CachedObject o, String key, String value) {
		for (int i=0;i < o.headerKeys.length;i++) {
			if (o.headerKeys[i].equalsIgnoreCase(key) && o.headers[i].equalsIgnoreCase(value)) {
				return true;
			}
		}
		return false;
	}

	/**
     * Prints some debugging information
     */
    public void status() {
        Cache c = null;
        Enumeration e = theCaches.elements();
        while (e.hasMoreElements()) {
            c = (Cache)e.nextElement();
            System.out.println("Cache is "+c.getName() 
                + " Max"+c.getMaxSize() 
                + " Used "+c.getCurrentSize());
        }
    }

    /**
	 * Determines if an object has expired.
	 *
     * @param o The object to inspect
	 * @return true if expired, false if not.
     */
    public boolean isExpired(CachedObject o) {
        if (o != null){
            long theAge;
            String maxAge = o.findHeader("max-age");
            if(maxAge == null) {
                theAge = -1L;
            } else {
                // Throws NumberFormatException if the header value is not a plain integer. The header
                // gives seconds.
                theAge = (new Long(maxAge)).longValue() * 1000;
            }
            return testExpired(o.expires, o.recieved, o.lastModified, theAge);
        } else return true;
    }

    public boolean isExpired(long expires, long recieved, long lastModified, long maxAge) {
        return testExpired(expires, recieved, lastModified, maxAge);
    }

    /**
     * All times are in milliseconds. An expires or maxAge of -1 means the value is absent.
     */
    private boolean testExpired(long expires, long recieved, long lastModified, long maxAge) {

        // 1st heuristic
        if (recieved < lastModified) {
            return false;
        }

        // 2nd heuristic
        if (expires != -1L) {
            if (expires > System.currentTimeMillis()) { 
                return false; 
            } else {
                return true;
            }
        }

        // 3rd heuristic
        if(!(maxAge == -1L) &&
            (System.currentTimeMillis() - recieved) > maxAge) {
                return true;
        }

        // 4th heuristic
        long baseTime = recieved - lastModified;
        long timeIncache = System.currentTimeMillis() - recieved;
        if(timeIncache > baseTime) {
            return true;
        }
        return false;
    }

    /**
	 * Internal method to construct a <code>CachedObject</code> object
	 * from an URLConnection.
	 *
     * @param dataArray body data of the object
     * @param urlHook The Connection to create a CachedObject from
     */
    final private CachedObject prepareObject(byte[] dataArray, java.net.HttpURLConnection urlHook) 
    {
        // Counts header fields until the first null. A response with no fields gives count 0, and
        // the array allocation below throws.
        int count = 0;
        while (urlHook.getHeaderField(count)  != null)
            count++;
        // header field 0 is the status line and is skipped
        String[] headerKeyArray = new String[count - 1];
        String[] headerFieldArray = new String[count - 1];
        for (int i = 0; i < count - 1; i++) {
            headerKeyArray[i] = urlHook.getHeaderFieldKey(i + 1);
            headerFieldArray[i] = urlHook.getHeaderField(i + 1);
        }
        CachedObject tmp = new CachedObject();
        tmp.url = urlHook.getURL().toString();
        // The fragment is stripped so the stored key matches what getCachedObject looks up.
        if (tmp.url.indexOf('#') != -1) {
            int place = tmp.url.indexOf('#');
            tmp.url = tmp.url.substring(0, place);
        }
        tmp.data = dataArray;
        tmp.headerKeys = headerKeyArray;
        tmp.headers = headerFieldArray;
        tmp.lastAccessed = 0L;
        tmp.recieved = System.currentTimeMillis();

        String mod = tmp.findHeader("last-modified");
        if (mod == null)
            tmp.lastModified = tmp.recieved - 86000000;
        else {
            tmp.lastModified = -1;
            Date lastmod = Util.parseDate(mod);
            if (lastmod != null) 
                tmp.lastModified = lastmod.getTime();
        }

        String exp = tmp.findHeader("Expires");
        if (exp == null) {
            tmp.expires = -1L;
        } else {
            tmp.expires = -1;
            Date expd = Util.parseDate(exp);
            if (expd != null)
                tmp.expires = expd.getTime();
        }

        String maxAge = tmp.findHeader("max-age");
        if (maxAge == null) {
            tmp.maxAge = -1L;
        } else {
            tmp.maxAge = -1;
            // seconds, kept in milliseconds like the times above
            try {
                tmp.maxAge = Long.parseLong(maxAge) * 1000;
            } catch (NumberFormatException e) {}
        }

        return tmp;
    }

    /**
	 * Method to support migration of objects between disperate caches
	 *
     * @param o The object to be moved
     * @param c Cache the object is leaving
     */
    public void wasDeleted(CachedObject o, Cache c) {
        // An object leaving the cache at priority p is offered to the cache at p+1. The lowest
        // cache drops it.
        int destindex = getPriority(c)+1;
        if (destindex < theCachesP.size()) {
            int pri = getPriority(c);

            // if it is in a cache 'below' it, then submit it to the 
            // cache below.  If it was the bottom, simply ignore it
            if (pri < (theCachesP.size() - 1)) {
                ((Cache)theCachesP.elementAt(pri+1)).submit(o);
            }
        }
    }
    private static String stripLoc(URL url) {
        String loc = url.toExternalForm(); 
        int i = loc.indexOf('?');
        if (i > 0)
            loc = loc.substring(0, i);
        i = loc.indexOf('#');
        if (i > 0)
            loc = loc.substring(0, i);
        return loc;
    }

  /**
   * Example: a 1000-byte body with header values "text/html" and "512" gives 1000 + 2*9 + 2*3 =
   * 1024.
   */
  private static int calculateSize(CachedObject o) {
        int ret = 0;
        ret = o.data.length;
        for (int i=0;i<o.headers.length;i++) {
            ret = ret + (o.headers[i].length()*2);
        }
        return ret;
    }

 }
