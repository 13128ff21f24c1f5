/*
 * Tests the program's HTTP client end to end against LocalServer. Each test queues raw response
 * texts in server.answers, fetches through URL.openConnection, and then checks both what the
 * client returned and the exact request text the server recorded. The static helpers open, read
 * and get are also used by CacheTest and HttpsURLConnectionTest. Cookie, authentication, cache and
 * proxy managers are static on HttpURLConnection, so tearDown's LocalServer.reset() drops whatever
 * a test set. Request headers are matched with lower-case names, as the assertions expect the
 * client to write them.
 */
package ice.net;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpURLConnectionTest {
    private LocalServer server;

    @Before
    public void setUp() throws IOException {
        LocalServer.installFactory();
        server = new LocalServer();
    }

    @After
    public void tearDown() throws IOException {
        LocalServer.reset();
        server.socket.close();
    }

    /**
     * Reads 100 bytes at a time until read returns 0 or less, closes the stream, then decodes as
     * ISO-8859-1 so each byte maps to exactly one char.
     */
    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[100];
        for (int n; (n = in.read(b, 0, b.length)) > 0; ) {
            out.write(b, 0, n);
        }
        in.close();
        return out.toString("ISO-8859-1");
    }

    /**
     * The cast holds because the factory installed in setUp makes openConnection return the
     * program's class rather than the JDK's.
     */
    static HttpURLConnection open(String url) throws IOException {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    static String get(String url) throws IOException {
        return read(open(url).getInputStream());
    }

    @Test
    public void getGivesStatusHeadersAndBody() throws IOException {
        server.answers.addElement("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nX-One: a\r\n\r\nhello");
        HttpURLConnection c = open(server.url("/g?q=1"));
        // Asking for a header before anything else must already send the request and read the
        // response head; the same header is read again below to check that the status calls leave
        // it in place.
        assertEquals("a", c.getHeaderField("X-One"));
        assertEquals(200, c.getResponseCode());
        assertEquals("OK", c.getResponseMessage());
        assertEquals("text/plain", c.getContentType());
        assertEquals("a", c.getHeaderField("X-One"));
        assertEquals("hello", read(c.getInputStream()));
        // The client sends HTTP/1.0, keeps the query in the request line and adds a host header.
        assertTrue(server.request(0).startsWith("GET /g?q=1 HTTP/1.0\r\n"));
        assertTrue(server.request(0).indexOf("host: 127.0.0.1\r\n") > 0);
    }

    @Test
    public void chunkedBodyIsJoined() throws IOException {
        // Chunk sizes are hex: 5 gives hello, 7 (with the ;x=1 extension ignored) gives ", world",
        // and 0 ends the body.
        server.answers.addElement("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                + "5\r\nhello\r\n7;x=1\r\n, world\r\n0\r\n\r\n");
        assertEquals("hello, world", get(server.url("/c")));
    }

    @Test
    public void postSendsBody() throws IOException {
        server.answers.addElement("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\ndone");
        HttpURLConnection c = open(server.url("/p"));
        c.setDoOutput(true);
        c.getOutputStream().write("a=1&b=2".getBytes());
        assertEquals("done", read(c.getInputStream()));
        assertTrue(server.request(0).startsWith("POST /p HTTP/1.0\r\n"));
        // Seven is the byte count of a=1&b=2, and the body follows the blank line unchanged.
        assertTrue(server.request(0).indexOf("content-length: 7\r\n") > 0);
        assertTrue(server.request(0).endsWith("\r\n\r\na=1&b=2"));
    }

    @Test
    public void redirectBecomesGetWithoutCredentialsElsewhere() throws IOException {
        LocalServer other = new LocalServer();
        try {
            // A POST with an Authorization header gets a 302 pointing at a second server on
            // another port.
            server.answers.addElement("HTTP/1.0 302 Found\r\nLocation: " + other.url("/b") + "\r\n\r\n");
            other.answers.addElement("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\nmoved");
            HttpURLConnection c = open(server.url("/a"));
            c.setRequestProperty("Authorization", "Basic dTpw");
            c.setDoOutput(true);
            c.getOutputStream().write("x=1".getBytes());
            assertEquals("moved", read(c.getInputStream()));
            assertEquals(other.url("/b"), c.getURL().toString());
            assertTrue(server.request(0).indexOf("authorization: Basic dTpw") > 0);
            String second = other.request(0);
            // The followed request is a GET with no body and no Authorization, even though the
            // first request carried both.
            assertTrue(second, second.startsWith("GET /b HTTP/1.0\r\n"));
            assertTrue(second, second.toLowerCase().indexOf("authorization") < 0);
            assertTrue(second, second.toLowerCase().indexOf("content-length") < 0);
        } finally {
            other.socket.close();
        }
    }

    @Test
    public void cookieIsSentBack() throws IOException {
        CookieManager cm = new CookieManager();
        cm.setMaxNumberOfCookies(2);
        HttpURLConnection.setCookieManager(cm);
        // Two cookies are allowed; the second answer replaces b=2 with b=3 under the same name and
        // path, so the count stays at two.
        server.answers.addElement("HTTP/1.0 200 OK\r\nSet-Cookie: a=1; path=/\r\nSet-Cookie: b=2; path=/\r\n\r\none");
        server.answers.addElement("HTTP/1.0 200 OK\r\nSet-Cookie: b=3; path=/\r\n\r\ntwo");
        server.answers.addElement("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\nthree");
        get(server.url("/first"));
        get(server.url("/second"));
        get(server.url("/third"));
        // The first request went out before any cookie was set.
        assertTrue(server.request(0).toLowerCase().indexOf("cookie") < 0);
        // Both cookies are joined with a semicolon and a space in one header, in the order they
        // were set.
        assertTrue(server.request(1), server.request(1).indexOf("\r\ncookie: a=1; b=2\r\n") > 0);
        assertTrue(server.request(2), server.request(2).indexOf("\r\ncookie: a=1; b=3\r\n") > 0);
    }

    /** Gives the user's credentials once; gives up when user is null or when asked again. */
    static class Listener implements AuthenticationListener {
        String user;
        /**
         * How many times the client asked this listener for credentials; tests assert on the
         * count.
         */
        int events;

        Listener(String user) {
            this.user = user;
        }

        public void onAuthenticationEvent(AuthenticationEvent e) {
            events++;
            e.getAuthentication().setUserName(user);
            e.getAuthentication().setPassword("p");
            e.getAuthentication().setGiveUp(user == null || events > 1);
        }
    }

    /**
     * Replaces the global authentication manager with a new one holding only this listener.
     */
    static void listen(Listener l) {
        AuthenticationManager am = new AuthenticationManager();
        am.addAuthenticationListener(l);
        HttpURLConnection.setAuthenticationManager(am);
    }

    @Test
    public void basicAuthenticationRetriesOrGivesUp() throws IOException {
        // Queue: a challenge, the 200 for the retry with credentials, then one challenge for each
        // of the two later fetches.
        String challenge = "HTTP/1.0 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"r\"\r\n\r\nno";
        server.answers.addElement(challenge);
        server.answers.addElement("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\nin");
        server.answers.addElement(challenge);
        server.answers.addElement(challenge);
        Listener l = new Listener("u");
        listen(l);
        HttpURLConnection c = open(server.url("/b"));
        assertEquals("in", read(c.getInputStream()));
        assertEquals(200, c.getResponseCode());
        // After the successful retry there is no error body.
        assertNull(c.getErrorStream());
        assertTrue(server.request(1), server.request(1).indexOf("authorization: Basic dTpw\r\n") > 0);

        // With the stored credentials for realm r removed, the next challenge asks the listener
        // again; that is its second event, so it gives up and the 401 stands.
        HttpURLConnection.getAuthenticationManager().removeAuthentication("r");
        assertEquals(401, open(server.url("/b")).getResponseCode());
        assertEquals(2, l.events);

        // A listener with no user gives up at once, so the 401 body comes back through
        // getInputStream and no retry is sent, leaving four requests in all.
        listen(new Listener(null));
        c = open(server.url("/b2"));
        assertEquals(401, c.getResponseCode());
        assertEquals("no", read(c.getInputStream()));
        assertEquals(4, server.requests.size());
    }

    /**
     * Lower-case hex MD5 of the string's bytes in the platform charset.
     */
    static String md5(String s) throws Exception {
        return java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("MD5").digest(s.getBytes()));
    }

    @Test
    public void digestResponseIsAccepted() throws IOException {
        // Answers by request content rather than from the queue: 200 only when the request carries
        // the digest response built from user u, realm r, password p, the nonce, and GET:/d.
        LocalServer digest = new LocalServer() {
            protected String answer(String request) {
                String expected = "none";
                try {
                    expected = md5(md5("u:r:p") + ":n0nce:" + md5("GET:/d"));
                } catch (Exception e) {
                }
                if (request.indexOf("response=\"" + expected + "\"") > 0) {
                    return "HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\nin";
                }
                return "HTTP/1.0 401 Unauthorized\r\nWWW-Authenticate: Digest realm=\"r\", nonce=\"n0nce\"\r\n\r\nno";
            }
        };
        try {
            Listener l = new Listener("u");
            listen(l);
            HttpURLConnection c = open(digest.url("/d"));
            assertEquals("in", read(c.getInputStream()));
            // One event: the client asked once for credentials and reused them for the digest
            // answer.
            assertEquals(1, l.events);
        } finally {
            digest.socket.close();
        }
    }

    @Test
    public void proxyGetsAbsoluteUrlExceptForNoProxyHost() throws IOException {
        ProxyManager pm = new ProxyManager();
        pm.setProxyUse(true);
        // The proxy is the test server itself, so it records both the proxied and the direct
        // requests.
        pm.setGlobalProxy(new Proxy("127.0.0.1", server.socket.getLocalPort()));
        pm.setNoProxy("127.0.0.1");
        HttpURLConnection.setProxyManager(pm);
        server.answers.addElement("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\nproxied");
        server.answers.addElement("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\ndirect");
        // far.invalid never resolves; the fetch succeeds only because it goes to the proxy, with
        // the absolute URL in the request line.
        assertEquals("proxied", get("http://far.invalid/x"));
        assertEquals("direct", get(server.url("/y")));
        assertTrue(server.request(0).startsWith("GET http://far.invalid/x HTTP/1.0\r\n"));
        assertTrue(server.request(1).startsWith("GET /y HTTP/1.0\r\n"));

        Authentication a = new Authentication(new URL("http://far.invalid/"));
        a.setUserName("u");
        a.setPassword("p");
        pm.getGlobalProxy().setProxyAuthentication(a);
        server.answers.addElement("HTTP/1.0 302 Found\r\nLocation: " + server.url("/z") + "\r\n\r\n");
        server.answers.addElement("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\nback");
        HttpURLConnection c = open("http://far.invalid/p");
        c.setDoOutput(true);
        c.getOutputStream().write("x=1".getBytes());
        assertEquals("back", read(c.getInputStream()));
        // The third request, the proxied POST, carries the proxy credentials set on the global
        // proxy.
        assertTrue(server.request(2), server.request(2).indexOf("proxy-authorization: Basic dTpw\r\n") > 0);
    }

    /** The last address is tried first; the earlier ones are the fallbacks. */
    @Test
    public void fallbackAddressWhenHostDoesNotResolve() throws IOException {
        server.answers.addElement("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\nfallback");
        // nohost.invalid cannot resolve, so the client falls back to the earlier address, and
        // getURL reports that one.
        HttpURLConnection c = open(server.url("/x/") + "http://nohost.invalid/y");
        assertEquals("fallback", read(c.getInputStream()));
        assertEquals(server.url("/x/"), c.getURL().toString());
    }

    @Test
    public void notFoundGivesItsBodyAsErrorStream() throws IOException {
        server.answers.addElement("HTTP/1.0 404 Not Found\r\nContent-Type: text/plain\r\n\r\nmissing");
        HttpURLConnection c = open(server.url("/gone"));
        assertEquals(404, c.getResponseCode());
        assertEquals("missing", read(c.getErrorStream()));
    }

    @Test
    public void badRequestIsRetried() throws IOException {
        // One 400 is expected to be answered by sending the request again, which gets the 200.
        server.answers.addElement("HTTP/1.0 400 Bad Request\r\nContent-Type: text/plain\r\n\r\nbad");
        server.answers.addElement("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\ngood");
        assertEquals("good", get(server.url("/r")));
    }

    /** An error status at the address tried first (the last one) moves on to the fallback. */
    @Test
    public void fallbackAddressAfterErrorStatus() throws IOException {
        server.answers.addElement("HTTP/1.0 404 Not Found\r\nContent-Type: text/plain\r\n\r\nmissing");
        server.answers.addElement("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\nfound");
        // /y is tried first and gets 404; the second request, to /x/, gets 200.
        HttpURLConnection c = open(server.url("/x/") + server.url("/y"));
        assertEquals("found", read(c.getInputStream()));
        assertTrue(server.request(1), server.request(1).startsWith("GET /x/ HTTP/1.0\r\n"));
    }

    @Test
    public void closeAllConnectionsClosesOpenConnections() throws Exception {
        // With hold set, the server leaves its side open, so each connection stays open until the
        // client closes it.
        server.hold = true;
        server.answers.addElement("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\nmore to come");
        server.answers.addElement("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\nmore to come");
        open(server.url("/1")).getInputStream();
        open(server.url("/2")).getInputStream();
        // Opened but never connected, so only two sockets exist for closeAllConnections to close.
        open(server.url("/never-connected"));
        URLStreamHandlerFactory.closeAllConnections();
        // Polls for up to 5 seconds, waiting until the server threads have seen both client
        // closes.
        for (int i = 0; i < 50 && server.closedByClient < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, server.closedByClient);
    }
}
