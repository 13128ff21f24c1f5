/*
 * Tests cookie parsing and the cookie manager directly, without a server. Cookie.parseFromString
 * checks a Set-Cookie text against the URL it came from and gives null when it rejects it.
 * CookieManager stores cookies and writes a Cookie request header onto a connection for a given
 * URL.
 */
package ice.net;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.URL;

import org.junit.Test;

public class CookieTest {

    static Cookie parse(String url, String text) throws IOException {
        return Cookie.parseFromString(new URL(url), text);
    }

    @Test
    public void domainMustBeTheHostOrEndItAtADot() throws IOException {
        assertEquals(".example.com", parse("http://www.example.com/", "a=1; domain=.example.com").domain);
        assertEquals("example.com", parse("http://example.com/", "a=1; domain=example.com").domain);
        assertNull(parse("http://www.badexample.com/", "a=1; domain=example.com"));
        assertNull(parse("http://example.com/", "a=1; domain=www.example.com"));
        assertNull(parse("http://www.example.com/", "a=1; domain=.com"));
        Cookie c = parse("http://www.example.com/a/b/page.html", "a=1; expires=Sun, 06-Nov-2094 08:49:37 GMT");
        assertEquals("www.example.com", c.domain);
        assertEquals("/a/b/", c.path);
        assertNotNull(c.expires);
        c = parse("http://www.example.com/a/b?q=c/d", "a=1; Max-Age=60; HttpOnly");
        // use() gives only name=value, without Max-Age or HttpOnly.
        assertEquals("a=1", c.use());
        assertEquals("/a/", c.path);
    }

    @Test
    public void removedCookiesFreeTheirPlaces() throws IOException {
        CookieManager cm = new CookieManager();
        cm.setMaxNumberOfCookies(1);
        cm.addCookie(parse("http://example.com/", "a=1"));
        // a=1 has no expiry, so it is a session cookie and is removed here; b=2 then fits under
        // the limit of 1.
        cm.removeAllSessionCookies();
        cm.addCookie(parse("http://example.com/", "b=2"));
        assertEquals(1, cm.getAllCookies().length);
    }

    @Test
    public void cookieGoesOnlyToHostsInItsDomain() throws IOException {
        CookieManager cm = new CookieManager();
        cm.addCookie(parse("http://www.example.com/", "a=1; domain=example.com"));
        // b=2 expires in the past, so it is never sent.
        cm.addCookie(parse("http://www.example.com/", "b=2; expires=Sun, 06 Nov 1994 08:49:37 GMT"));
        String[] hosts = {"http://example.com/", "http://badexample.com/", "http://www.example.com/"};
        String[] sent = {"a=1", null, "a=1"};
        for (int i = 0; i < hosts.length; i++) {
            HttpURLConnection c = new HttpURLConnection(new URL(hosts[i]));
            cm.applyAllCookies(c.getURL(), c);
            assertEquals(hosts[i], sent[i], c.getRequestProperty("Cookie"));
        }
    }
}
