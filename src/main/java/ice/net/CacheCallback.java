package ice.net;

/**
 * The requester of a cache lookup: gives its request headers and takes the cached headers back.
 */
public interface CacheCallback {

    String getRequestProperty(String key);

    /**
     * Takes back the cached response's headers one line at a time.
     */
    boolean parseHeaderLine(String line);
}
