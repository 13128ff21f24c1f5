/*
 * Turns one cookie header string into a Cookie tied to the URL that sent it, and tracks that
 * cookie's expiry, size and last use. parseFromString first builds a Cookie from the URL, which
 * sets the default domain and path. It then applies each attribute it finds and returns null when
 * no name pair is found or the domain is refused.
 */
package ice.net;

import java.io.Serializable;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;

public class Cookie implements Serializable
{    
    String name;    
    String value;    
    String domain;    
    String path;    
    boolean secure;    
    /**
     * Null marks a session cookie, and isExpired never reports such a cookie as expired.
     */
    Date expires;    

    /**
     * Length of the whole header string the cookie came from, attributes included; it stays zero
     * unless parseFromString set it.
     */
    private int size;

    /**
     * Stays zero until use() is first called.
     */
    private long lastAccess;

    Cookie() { }

    Cookie(URL url) {
        value = null;
        name = null;
        secure = false;
        expires = null;

        domain = url.getHost();

        path = url.getPath();

        // default path is the directory part of the URL path (the query is left out)
        if (! path.endsWith("/")) {
            int idx = path.lastIndexOf('/');
            if (idx >= 0) {
                path = path.substring(0, idx + 1);
            }
        }
    }

    public String toString() {
        String str = "Cookie: " + name + "=" + value
            + "; domain=" + domain
            + "; path=" + path;
        return str;
    }

    protected static Cookie parseFromString(URL url, String str)
    {    
        Cookie c = new Cookie(url);

        // Attributes are split on ';' only. The first token that is not domain, path, expires or
        // secure is taken as the cookie's name=value pair; later ones (max-age, httponly, ...) are
        // ignored.
        StringTokenizer st = new StringTokenizer(str, ";", false);

        boolean domainRejected = false;
        
        while (st.hasMoreTokens())    
        {        
            String token = st.nextToken();

            String name;
            String value;

            // A token must have text before its '=' to be split, so "=x" becomes the name "=x"
            // with an empty value, and a bare "secure" gets the value "".
            int idx = token.indexOf('=');

            if (idx > 0)    
            {            
                name = token.substring(0, idx);            
                value = token.substring(idx + 1);        
            }        
            else
            {
                name = token;            
                value = "";        
            }

            name = name.trim();        
            value = value.trim();

            if (name.equalsIgnoreCase("domain"))
            {
                // An empty domain value is skipped and leaves the host default in place, while a
                // domain that does not match rejects the whole cookie.
                if (value.length() > 0)
                {
                    if (domainMatches(url.getHost(), value))
                        c.domain = value;
                    else
                        domainRejected = true;
                }
            }

            else if (name.equalsIgnoreCase("path")) 
                c.path = value;    

            else if (name.equalsIgnoreCase("expires"))        
                c.expires = Util.parseDate(value);    

            else if (name.equalsIgnoreCase("secure"))
                c.secure = true;

            else if (c.name == null)
            {
                c.name = name;
                c.value = value;
            }
        
        }    

        // Once a name is set, its value is at least "", so a null result means no name pair was
        // found or the domain was rejected.
        if ((c.name == null) || (c.value == null) || domainRejected)  
            c = null;    

        if (c != null)
            c.setSize(str.length());

        return c;
   
    }     

    private void setSize(int size) {
        this.size = size;
    }

    private static boolean domainMatches(String host, String domain) {
        if (host == null || domain == null)
            return false;
        String h = host.toLowerCase();
        String d = domain.toLowerCase();
        if (d.startsWith("."))
            d = d.substring(1);
        if (d.length() == 0)
            return false;
        // A domain wider than the host needs an embedded dot, so ".com" is refused.
        return h.equals(d) || (d.indexOf('.') > 0 && h.endsWith("." + d));
    }
    
    public boolean isExpired() {        
        return ((expires != null) && expires.before(new Date()));    
    }

    public boolean isSessionCookie() {
        return (expires == null);
    }


    /**
     * Returns the name=value text and stamps the time that lastUsed reports.
     */
    public String use() {
        lastAccess = System.currentTimeMillis();
        return name + "=" + value;
    }

    public long lastUsed() {
        return lastAccess;
    }

    public int size() {
        return size;
    }





}
