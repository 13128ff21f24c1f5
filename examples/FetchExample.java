/*
 * Fetches the URL given as the first argument twice through the ice.net HTTP connection, with a
 * cookie manager and a one-cache CacheManager installed. For each request it prints the status,
 * content type, byte count and whether the memory cache held the URL beforehand.
 */
import ice.net.CacheManager;
import ice.net.CookieManager;
import ice.net.HttpURLConnection;
import ice.net.MemoryCache;
import ice.net.URLStreamHandlerFactory;

import java.io.InputStream;
import java.net.URL;

/**
 * Gets a URL twice through ice.net, with cookies and a memory cache: the second answer comes
 * from the cache when the first one could be kept.
 */
public class FetchExample {
    public static void main(String[] args) throws Exception {
        // The factory has to be set before the URL is built, so that openConnection returns
        // ice.net's HttpURLConnection and the cast holds; the JVM allows this call only once.
        URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory());
        HttpURLConnection.setCookieManager(new CookieManager());
        MemoryCache memory = new MemoryCache();
        CacheManager caches = new CacheManager();
        caches.addCache(memory);
        caches.useCache(true);
        HttpURLConnection.setCacheManager(caches);

        URL url = new URL(args[0]);
        for (int i = 1; i <= 2; i++) {
            // This is checked before the request is sent, so the first pass prints false.
            boolean cached = memory.get(url.toString()) != null;
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            InputStream in = c.getInputStream();
            int length = 0;
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer, 0, buffer.length)) > 0; ) {
                length += n;
            }
            in.close();
            System.out.println("GET " + i + ": " + c.getResponseCode() + " " + c.getResponseMessage()
                    + ", " + c.getContentType() + ", " + length + " bytes, from the cache: " + cached);
        }
    }
}
