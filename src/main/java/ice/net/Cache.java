package ice.net;

/**
 * One cache of a CacheManager, keyed by URL.
 */
public interface Cache {

    void setManager(CacheManager manager);

    String getName();

    void submit(CachedObject object);

    boolean has(String url);

    /**
     * Null when nothing is kept for the URL; FetchExample tests for that before each request.
     */
    CachedObject get(String url);

    /**
     * @param propFlag true to tell the manager, so the object can move to the next cache
     */
    void delete(String url, boolean propFlag);

    void clear();

    void clearExpired();

    long getMaxSize();

    long getCurrentSize();
}
