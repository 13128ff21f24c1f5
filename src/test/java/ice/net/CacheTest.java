package ice.net;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CacheTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private LocalServer server;

    @Before
    public void setUp() throws IOException {
        // installFactory swallows the Error from a second install, so calling it before every test
        // does no harm and makes URL.openConnection give the program's connection class.
        LocalServer.installFactory();
        server = new LocalServer();
    }

    @After
    public void tearDown() throws IOException {
        LocalServer.reset();
        // Closing the listening socket makes accept throw, which ends the server's accept loop.
        server.socket.close();
    }

    /**
     * HttpURLConnection.setCacheManager is static, so the manager set here, holding only this
     * cache with caching switched on, serves every connection that follows until reset.
     */
    static void use(Cache cache) {
        CacheManager cm = new CacheManager();
        cm.addCache(cache);
        cm.useCache(true);
        HttpURLConnection.setCacheManager(cm);
    }

    @Test
    public void secondGetComesFromMemoryCache() throws IOException {
        use(new MemoryCache());
        server.answers.addElement("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\nkept");
        assertEquals("kept", HttpURLConnectionTest.get(server.url("/m")));
        HttpURLConnection c = HttpURLConnectionTest.open(server.url("/m"));
        assertEquals("kept", HttpURLConnectionTest.read(c.getInputStream()));
        assertEquals(200, c.getResponseCode());
        assertEquals("text/plain", c.getContentType());
        // One request for two fetches: the second body, the status and the content type all came
        // from the memory cache.
        assertEquals(1, server.requests.size());
    }

    @Test
    public void postAndNoCacheAnswersAreNotCached() throws IOException {
        use(new MemoryCache());
        // Answers are queued in the order the loop below asks for them: POST to /p, then GET to
        // /n, twice over.
        for (int i = 0; i < 2; i++) {
            server.answers.addElement("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\nposted");
            server.answers.addElement("HTTP/1.0 200 OK\r\nCache-Control: no-cache\r\n\r\nfresh");
        }
        for (int i = 0; i < 2; i++) {
            HttpURLConnection c = HttpURLConnectionTest.open(server.url("/p"));
            c.setDoOutput(true);
            c.getOutputStream().write("x=1".getBytes());
            assertEquals("posted", HttpURLConnectionTest.read(c.getInputStream()));
            assertEquals("fresh", HttpURLConnectionTest.get(server.url("/n")));
        }
        // Four requests for four fetches: neither the POST answer nor the no-cache answer was
        // stored, so each repeat went to the server.
        assertEquals(4, server.requests.size());
    }

    @Test
    public void fileCacheEntryFoundByNewFileCache() throws IOException {
        String dir = folder.getRoot().getPath();
        FileCache first = new FileCache(dir);
        use(first);
        server.answers.addElement("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\non disk");
        HttpURLConnectionTest.get(server.url("/f"));
        // The second FileCache is built only from what is in dir after this call, and it is
        // expected to start at the same size as the first.
        first.writeDictionary();

        FileCache again = new FileCache(dir);
        assertEquals(first.getCurrentSize(), again.getCurrentSize());
        use(again);
        assertEquals("on disk", HttpURLConnectionTest.get(server.url("/f")));
        assertEquals(1, server.requests.size());
        server.answers.addElement("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\nother");
        HttpURLConnectionTest.get(server.url("/g"));
        assertEquals("on disk", HttpURLConnectionTest.get(server.url("/f")));
        // Shrinking the limit to 1 byte is expected to drop both stored bodies, leaving a size of
        // 0.
        again.setMaxSize(1);
        assertEquals(0, again.getCurrentSize());
    }

    @Test
    public void maxAgeRunsOutInBothCaches() throws Exception {
        Cache[] caches = {new MemoryCache(), new FileCache(folder.getRoot().getPath())};
        for (int i = 0; i < 2; i++) {
            use(caches[i]);
            // max-age is sent here as a header of its own, and the test expects the cache to treat
            // it as a one-second lifetime.
            server.answers.addElement("HTTP/1.0 200 OK\r\nmax-age: 1\r\n\r\nold");
            server.answers.addElement("HTTP/1.0 200 OK\r\nX: 1\r\n\r\nnew");
            String url = server.url("/a" + i);
            assertEquals("old", HttpURLConnectionTest.get(url));
            Thread.sleep(500);
            // At 0.5 s the entry is still fresh; after another 0.6 s, about 1.1 s in all, it has
            // run out and the second queued answer is fetched.
            assertEquals("old", HttpURLConnectionTest.get(url));
            Thread.sleep(600);
            assertEquals("new", HttpURLConnectionTest.get(url));
        }
    }

    @Test
    public void partlyReadBodyIsNotCached() throws IOException {
        use(new MemoryCache());
        // A 5000-byte body, so reading 100 bytes and closing leaves most of it unread.
        server.answers.addElement("HTTP/1.0 200 OK\r\nX: 1\r\n\r\n" + "x".repeat(5000));
        server.answers.addElement("HTTP/1.0 200 OK\r\nX: 1\r\n\r\nwhole");
        InputStream in = HttpURLConnectionTest.open(server.url("/b")).getInputStream();
        in.read(new byte[100], 0, 100);
        in.close();
        // Getting the second answer shows the partly read first body was not kept.
        assertEquals("whole", HttpURLConnectionTest.get(server.url("/b")));
    }

    @Test
    public void removingAnUnknownCacheGivesNull() {
        assertNull(new CacheManager().removeCache("none"));
    }
}
