package ice.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * HTTP connection with support for proxies, cookies, authentication,
 * caching and fallback addresses.
 */

public class HttpURLConnection extends java.net.HttpURLConnection implements CacheCallback, IceConnection {
    /**
     * Sent as the user-agent unless the http.agent system property is set.
     */
    public static final String PRODUCT_NAME = "ICEsoft-net/1.0a";
    /**
     * Chosen once for every connection in the static block, and picks the version written on the
     * request line.
     */
    private static String HTTPVersion = null; //1.0 & 1.1 supported
    protected String host;
    protected int port;
    /**
     * Set by getOutputStream and cleared when a 302 or 303 redirect turns the request into a GET.
     */
    protected boolean wasPosted = false;
    /**
     * The request body is buffered here in memory and written only when writeHTTPRequest builds
     * the request.
     */
    private java.io.ByteArrayOutputStream cachedOutput;
    /**
     * Parallel to headerKeys: index i of each vector holds one response header. Both are cleared
     * before every retry or redirect, so only the last response's headers remain.
     */
    private Vector headerValues = new Vector();
    /**
     * Response header names, lowercased and trimmed by parseHeaderLine. The status line is stored
     * under the key "statusline".
     */
    private Vector headerKeys = new Vector();
    /**
     * Keys are lowercased by setRequestProperty, so lookups ignore case.
     */
    private Hashtable requestProperties = new Hashtable();
    /**
     * Shared by all instances. Each new connection starts from a clone of this table, so later
     * changes here do not reach existing connections.
     */
    private static Hashtable defaultRequestProperties = new Hashtable();
    private boolean duh = false;
    private static DateFormat RFC1123Date;
    //conforms to RFC1123
    protected Proxy currentProxy;
    /**
     * These managers are static, so setting one affects every connection in the process. A null
     * manager switches that feature off in getInputStream.
     */
    protected static ProxyManager proxyMgr = null;
    protected static CookieManager cookieMgr = null;
    protected static AuthenticationManager authManager = null;
    protected static CacheManager cacheMgr = null;
    protected static ConnectionManager connectionMgr = new ConnectionManager();
    private boolean endHeaders;
    private boolean returnedError;
    protected static boolean followRedirects = true;
    private int responseMajorHttpVersion;
    private int responseMinorHttpVersion;
    /**
     * The pooled connection handed out by connectionMgr. Set by connect and released by
     * disconnect.
     */
    private BasicConnection conn;
    /**
     * Non-null once a response is held. getInputStream returns it directly on later calls until
     * disconnect clears it.
     */
    private InputStream inputStream;
    private boolean done = false;
    private boolean badreq = false;
    /**
     * Addresses still to try, in order, when the current one cannot be resolved or answers with an
     * unusable status.
     */
    private Vector fallbackURLs;
    private boolean multipleURLS = false;
    /**
     * Set when proxy credentials were sent, so that a following 200 response can mark them
     * confirmed.
     */
    private boolean pendingProxyAuth = false;
    private IceHandler theHandler;

    static {
        // Formats dates like "Mon, 03 Feb 2003 10:15:00 GMT". The US locale fixes the day and
        // month names, and the zone is GMT whatever the host's zone is.
        RFC1123Date = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", new java.util.Locale("en", "US"));
        RFC1123Date.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        HTTPVersion = System.getProperty("ice.net.httpVersion", "1.0");
        // Any other value, such as "2", falls back to 1.0.
        if (!HTTPVersion.equalsIgnoreCase("1.0") && !HTTPVersion.equalsIgnoreCase("1.1")) {
            HTTPVersion = "1.0";
        }

    }

    public static void setCacheManager(CacheManager aManager) {
        cacheMgr = aManager;
    }

    public static void setConnectionManager(ConnectionManager aManager) {
        connectionMgr = aManager;
    }

    public static ConnectionManager getConnectionManager() {
        return connectionMgr;
    }

    public static CacheManager getCacheManager() {
        return cacheMgr;
    }

    public static void setAuthenticationManager(AuthenticationManager aManager) {
        authManager = aManager;
    }

    public static AuthenticationManager getAuthenticationManager() {
        return authManager;
    }

    public static void setCookieManager(CookieManager aManager) {
        cookieMgr = aManager;
    }

    public static CookieManager getCookieManager() {
        return cookieMgr;
    }

    public static void removeCookieManager() {
        setCookieManager(null);
    }

    public boolean usingProxy() {
        return currentProxy != null;
    }

    /**
     * Recomputes the socket target: the URL's own host and port when there is no proxy, or the
     * proxy's address otherwise. Only allowed before connecting.
     */
    public void setProxy(Proxy proxy) {
        if (connected) {
            throw new IllegalAccessError("Already connected");
        }
        currentProxy = proxy;
        if (currentProxy == null) {
            host = url.getHost();
            port = (url.getPort() < 0) ? getDefaultPort() : url.getPort();
        } else {
            host = currentProxy.getHost();
            port = currentProxy.getPort();
        }
    }

    public Proxy getProxy() {
        return currentProxy;
    }

    public static ProxyManager getProxyManager() {
        return proxyMgr;
    }

    public static void setProxyManager(ProxyManager proxyManager) {
        proxyMgr = proxyManager;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * The user-agent is written into the shared defaults before they are cloned, so the agent
     * always appears in this connection's headers.
     */
    public HttpURLConnection(URL theURL) {
        super(theURL);
        String agent = System.getProperty("http.agent", PRODUCT_NAME);
        defaultRequestProperties.put("user-agent", agent);

        // Fix the address, also handles multiple addresses
        fixAddress(theURL);

        // Run after fixAddress, so the host, port and proxy below are based on the chosen address
        // and not on the combined string.
        requestProperties = (Hashtable) defaultRequestProperties.clone();

        //check if there is a proxy to use
        ProxyManager p = getProxyManager();
        if (p != null) {
            currentProxy = p.whatProxy(url.getHost());
        }

        if (currentProxy == null) {
            host = url.getHost();
            port = (url.getPort() < 0) ? getDefaultPort() : url.getPort();
        } else {
            host = currentProxy.getHost();
            port = currentProxy.getPort();
        }
    }

    private void fixAddress(URL theURL) {

        String theAddress = theURL.toString();
        String newAddress = null;
        URL newURL, tmp = null;

        int pos = theAddress.lastIndexOf("http://");
        int cgipos = theAddress.indexOf("?");

        // if cgipos is greater than -1, resource is a CGI-script.
        if (pos > 0 && cgipos == -1) {
            // several addresses possible
            multipleURLS = true;
            if (fallbackURLs == null) {
                fallbackURLs = new Vector();
            }
            fallbackURLs.removeAllElements();

            int instances = 0;
            int result = 0;
            int place = 0;

            // vectorize the several addresses
            while (result != -1) {
                result = theAddress.indexOf("http://", place + 1);

                if (result != -1) {
                    try {
                        if (place != result) {
                            tmp = new URL(theAddress.substring(place, result));
                            tmp = removeAnchor(tmp);
                            fallbackURLs.addElement(tmp);
                        }
                    } catch (Exception e) {
                        // nothing should happen here
                    }
                    instances++;
                    place = result;
                }

            }// while

            //and the last one

            try {
                tmp = new URL(theAddress.substring(place, theAddress.length()));
                fallbackURLs.addElement(tmp);
            } catch (Exception e) {
            }

            url = (URL) fallbackURLs.elementAt(fallbackURLs.size() - 1);
            fallbackURLs.removeElementAt(fallbackURLs.size() - 1);
        } else {
            url = removeAnchor(url);
        }
    }

    /**
     * Cuts everything from the first "#" in the URL's text. If the shortened text cannot be
     * parsed, the URL is returned unchanged.
     */
    private URL removeAnchor(URL theURL) {
        if (theURL.getRef() != null) {
            int indexofhash = theURL.toString().indexOf("#");
            String theNewURL = theURL.toString().substring(0, indexofhash);
            try {
                theURL = new URL(theNewURL);
            } catch (MalformedURLException e) {
            }
        }

        return theURL;
    }

    /**
     * Triggers the request if needed. Any I/O failure is reported as a null type rather than an
     * exception.
     */
    public String getContentType() {
        try {
            if (!connected) {
                getInputStream();
            }
        } catch (IOException e) {
            return null;
        }
        int place = headerKeys.indexOf("content-type");
        if (place == -1) {
            return null;
        }
        return (String) headerValues.elementAt(place);
    }

    /**
     * Only resolves the host and obtains a connection from connectionMgr. The request itself is
     * sent later, through the connection, from getInputStream.
     */
    public void connect() throws IOException {
        if (connected) {
            return;
        }

        SecurityManager sManager = System.getSecurityManager();
        if (sManager != null) {
            sManager.checkConnect(host, port);
        }
        InetAddress ip = null;

        if (multipleURLS) {
            boolean done = false;

            // Each unresolvable host makes the loop take the next fallback URL and retry. When the
            // list is empty, the UnknownHostException is rethrown.
            while (!done) {
                try {
                    ip = InetAddress.getByName(host);
                    done = true;
                } catch (UnknownHostException e) {
                    if (fallbackURLs != null && fallbackURLs.size() > 0) {
                        url = (URL) fallbackURLs.elementAt(0);
                        host = url.getHost();
                        port = (url.getPort() < 0) ? getDefaultPort() : url.getPort();

                        // remove the first element, since we are moving to that
                        // address now.
                        fallbackURLs.removeElementAt(0);
                    } else {
                        throw e;
                    }
                }
            } // while(!done)

            conn = (BasicConnection) connectionMgr.getConnection(this, url, ip, port);

        } else {
            ip = InetAddress.getByName(host);
            conn = (BasicConnection) connectionMgr.getConnection(this, url, ip, port);
        }
        connected = true;
    }

    /**
     * The Socket constructor connects to ip and port right away.
     */
    Socket createSocket(InetAddress ip, int port) throws IOException {
        return new Socket(ip, port);
    }

    protected int getDefaultPort() {
        if (url.getProtocol().equals("https")) {
            return 443;
        } else {
            return 80;
        }
    }

    /**
     * After this, getInputStream will issue a new request instead of returning the old stream.
     * This is how every retry in that method starts fresh.
     */
    public void disconnect() {
        try {
            if (conn != null) conn.disconnect(this);
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            connected = false;
        } catch (IOException e) {
            //this should never happen
        }
    }

    /**
     * Repeats the request until a response is accepted. Bad requests (400) are retried up to 5
     * times and redirects are followed up to 10 times. Credential challenges are retried until the
     * AuthenticationManager returns no credential or the credential gives up. In multi-address
     * mode, unusable statuses move to the next fallback.
     */
    public InputStream getInputStream() throws IOException {
        Authentication auth = null;
        int numberOfRedirects = 0;
        int numberOfRetries = 0;
        int numberOfBadRequests = 0;

        boolean validConnection = false;
        if (inputStream != null) {
            return inputStream;
        }
        if (!doInput)
            throw new ProtocolException("Cannot read from URLConnection if doInput=false (call setDoInput(true))");

        do {
            CookieManager cManager = getCookieManager();
            if (cManager != null) {
                //extract all valid cookies and add header
                try {
                    cManager.applyAllCookies(url, this);
                } catch (Throwable e) {
                    // cookie errors are ignored
                }
            }

            AuthenticationManager aManager = getAuthenticationManager();
            if (aManager != null) {
                // Credentials are looked up once and then reused across iterations. Later
                // iterations change them only on a redirect to another origin or after a 401/407
                // challenge.
                if (auth == null) {
                    auth = aManager.applyAuthentication(url, this);
                }
                if (auth != null) {
                    // setRequestProperty throws while connected, so the connection is dropped
                    // before the header is set.
                    if (connected) {
                        this.disconnect();
                    }
                    setRequestProperty("Authorization", auth.getAuthString());
                }
            }

            //check if there is a proxy connection to be authenticated
            Authentication pauth = null;
            if (currentProxy != null) {
                pauth = currentProxy.getProxyAuthentication();
                if (pauth != null) {
                    if (connected) {
                        this.disconnect();
                    }
                    setRequestProperty("Proxy-Authorization", pauth.getAuthString());
                    pendingProxyAuth = true;
                }
            }

            CacheManager caManager = getCacheManager();
            if (caManager != null) {
                //first see if we have some content already in Cache
                inputStream = caManager.getCachedContent(url, this);
                // A cache hit returns at once with a synthetic 200 OK, and no network connection
                // is made.
                if (inputStream != null) {
                    responseCode = HTTP_OK;
                    responseMessage = "OK";
                    return inputStream;
                }

            }
            connect();

            // responseCode is read right after this call, so the call must leave the status line
            // parsed.
            inputStream = conn.getInputStream(this);
            endHeaders = true;

            // For example, 302 / 100 gives 3, the redirect category.
            int category = responseCode / 100;

            // with several addresses, move on to the next one on failure
            if (multipleURLS) {
                // Any response other than 200, a 3xx or a 400 counts as failed here while
                // fallbacks remain. The connection is retargeted at the next address, with its
                // proxy looked up again.
                if (responseCode != HTTP_OK && category != 3 && responseCode != HTTP_BAD_REQUEST) {
                    if (fallbackURLs.size() > 0) {
                        url = (URL) fallbackURLs.elementAt(0);
                        fallbackURLs.removeElementAt(0);
                        headerKeys.removeAllElements();
                        headerValues.removeAllElements();
                        ProxyManager p = getProxyManager();
                        if (p != null) {
                            currentProxy = p.whatProxy(url.getHost());
                        }
                        if (currentProxy == null) {
                            host = url.getHost();
                            port = (url.getPort() < 0) ? getDefaultPort() : url.getPort();
                        } else {
                            host = currentProxy.getHost();
                            port = currentProxy.getPort();
                        }

                        // Covers a proxy that reports port -1.
                        if (port == -1)
                            port = 80;

                        this.disconnect();
                        continue;
                    }
                }
            }

            if (responseCode == HTTP_OK) {
                if (pendingProxyAuth && pauth != null) {
                    pendingProxyAuth = false;
                    //so our authentication was ok
                    pauth.setConfirmed(true);
                }
            }

            //extract all cookies and save
            cManager = getCookieManager();
            if (cManager != null) {
                cManager.extractAllCookies(url, this);
            }

            // A 400 drops the response and resends, up to 5 times. After that it is handled like
            // any other status and normally accepted.
            int code = responseCode;
            if (code == HTTP_BAD_REQUEST) {
                if (numberOfBadRequests < 5) {
                    badreq = true;
                    numberOfBadRequests++;
                    headerKeys.removeAllElements();
                    headerValues.removeAllElements();


                    this.disconnect();
                    continue;
                }
            }
            //conditional for redirection
            if (code >= HTTP_MULT_CHOICE && code <= HTTP_USE_PROXY && code != HTTP_NOT_MODIFIED && followRedirects) {
                String loc = getHeaderField("Location");
                if (loc != null && numberOfRedirects < 10) {
                    try {
                        URL previousURL = getURL();
                        url = new URL(previousURL, loc);
                        // Credentials are dropped when the redirect leaves the scheme, host and
                        // port of the previous URL. They are kept otherwise.
                        if (!sameOrigin(previousURL, url)) {
                            auth = null;
                            requestProperties.remove("authorization");
                        }
                        ProxyManager p = getProxyManager();
                        if (p != null) {
                            currentProxy = p.whatProxy(url.getHost());
                        }
                        if (currentProxy == null) {
                            host = url.getHost();
                            port = (url.getPort() < 0) ? getDefaultPort() : url.getPort();
                        } else {
                            host = currentProxy.getHost();
                            port = currentProxy.getPort();
                        }

                        if (port == -1)
                            port = 80;

                        headerKeys.removeAllElements();
                        headerValues.removeAllElements();
                        this.disconnect();
                        // 302 and 303 switch the next request to GET and drop the buffered body
                        // and its content headers. Other redirects resend the same method and
                        // body.
                        if (code == HTTP_MOVED_TEMP || code == HTTP_SEE_OTHER) {
                            cachedOutput = null;
                            wasPosted = false;
                            method = "GET";
                            requestProperties.remove("content-length");
                            requestProperties.remove("content-type");
                        }
                        numberOfRedirects++;
                    } catch (java.net.MalformedURLException e) {
                        //Move on - no good path
                        validConnection = true;
                    }

                } else {
                    //connection accepted if no location header!
                    validConnection = true;
                }
            } else {
                //connection accepted
                validConnection = true;
            }

            //conditional for authentication
            if (code == HTTP_UNAUTHORIZED || code == HTTP_PROXY_AUTH) {
                aManager = getAuthenticationManager();
                if (aManager != null) {
                    //null out auth
                    aManager.removeBadAuthentication(auth);
                    auth = aManager.extractAuthentication(url, this);
                    if (auth == null) break;
                    if (code == HTTP_PROXY_AUTH) {
                        //if code is proxy related update the current proxy object's auth
                        if (currentProxy != null) {
                            currentProxy.setProxyAuthentication(auth);
                            auth.setConfirmed(false);
                        }
                    }
                    // A credential that has not given up causes a retry. Once it gives up, the
                    // 401/407 response is accepted and the credential is removed.
                    if (!auth.giveUp()) {
                        headerKeys.removeAllElements();
                        headerValues.removeAllElements();
                        this.disconnect();
                        validConnection = false;
                    } else {
                        //giving up
                        validConnection = true;
                        aManager.removeAuthentication(auth);
                    }
                }
            } else {
                // A non-challenge response counts as acceptance of the credential that was sent.
                if (auth != null) {
                    aManager.acknowledgeAuthentication(auth);
                }
            }
        } while (!validConnection);
        return inputStream;
    }

    /**
     * Called by the handler that created this connection, so that remove can later take it off
     * that handler's list.
     */
    void init(IceHandler handler) {
        this.theHandler = handler;
    }

    /**
     * Clears theHandler, so a second call does nothing.
     */
    public void remove() {
        if (this.theHandler != null) {
            this.theHandler.remove(this);
            this.theHandler = null;
        }
    }

    /**
     * Must be called before any response is read. Data written to the returned stream is only kept
     * in memory until writeHTTPRequest sends it.
     */
    public OutputStream getOutputStream() throws IOException {
        if (!doOutput)
            throw new ProtocolException("cannot write to a URLConnection if doOutput=false - call setDoOutput(true)");
        method = "POST";
        if (this.inputStream != null)
            throw new ProtocolException("Cannot write output after reading input.");
        connect();
        if (cachedOutput == null)
            cachedOutput = new java.io.ByteArrayOutputStream();
        wasPosted = true;
        return cachedOutput;
    }

    /**
     * Returns the response stream only after headers were read, while still connected, and only
     * when parseStatusLine saw a 4xx or 5xx status.
     */
    public InputStream getErrorStream() {
        if (endHeaders && connected) {
            if (returnedError) {
                return inputStream;
            }
        }
        return null;
    }

    public void setRequestProperty(String key, String value) {
        if (connected)
            throw new IllegalAccessError("Already connected");
        requestProperties.put(key.toLowerCase(), value);
    }

    /**
     * Stores the date in the same RFC 1123 form as If-Modified-Since.
     */
    public void setRequestProperty(String key, Date value) {
        if (connected)
            throw new IllegalAccessError("Already connected");
        requestProperties.put(key.toLowerCase(), RFC1123Date.format(value));
    }

    public String getRequestProperty(String key) {
        return (String) requestProperties.get(key.toLowerCase());
    }

    public static void setDefaultRequestProperty(String key, String value) {
        defaultRequestProperties.put(key.toLowerCase(), value);
    }

    public static String getDefaultRequestProperty(String key) {
        return (String) defaultRequestProperties.get(key.toLowerCase());
    }

    public void setIfModifiedSince(long ifmodifiedsince){
        if (connected) throw new IllegalAccessError ("Already connected");
        ifModifiedSince = ifmodifiedsince;
        setRequestProperty("if-modified-since", RFC1123Date.format(new  java.util.Date(ifModifiedSince)));
    }

    /**
     * Lookup ignores case because stored keys are lowercase. The first matching entry wins.
     */
    public String getHeaderField(String name) {
        if (!connected) {
            try {
                getInputStream();
            } catch (IOException e) {
            }
        }
        int i = headerKeys.indexOf(name.toLowerCase());
        if (i > -1) {
            return (String) headerValues.elementAt(i);
        }
        return null;
    }

    public int getHeaderCount() {
        return headerKeys.size();
    }

    /**
     * An index past the end gives null. A negative index is not checked here.
     */
    public String getHeaderField(int n) {
        return (n >= headerValues.size()) ? null : (String) headerValues.elementAt(n);
    }

    public String getHeaderFieldKey(int n) {
        return (n >= headerKeys.size()) ? null : (String) headerKeys.elementAt(n);
    }

    /**
     * Guarded like a factory setting because the flag is static and changes redirect handling for
     * every connection.
     */
    public static void setFollowRedirects(boolean set) {
        SecurityManager sec = System.getSecurityManager();
        if (sec != null) {
            sec.checkSetFactory();
        }
        followRedirects = set;
    }

    public static boolean getFollowRedirects() {
        return followRedirects;
    }

    private static boolean sameOrigin(URL a, URL b) {
        int portA = (a.getPort() < 0) ? a.getDefaultPort() : a.getPort();
        int portB = (b.getPort() < 0) ? b.getDefaultPort() : b.getPort();
        return a.getProtocol().equalsIgnoreCase(b.getProtocol())
                && a.getHost().equalsIgnoreCase(b.getHost())
                && portA == portB;
    }

    /**
     * Text containing CR or LF could add extra lines to the request, so it is rejected before
     * anything is written.
     */
    private static void checkRequestText(String text) throws ProtocolException {
        if (text != null && (text.indexOf('\r') >= 0 || text.indexOf('\n') >= 0)) {
            throw new ProtocolException("Line break not allowed in request line or header");
        }
    }

    void writeHTTPRequest(java.io.OutputStream out) throws java.io.IOException {

        checkRequestText(method);
        checkRequestText(url.toString());
        java.lang.StringBuffer request = new java.lang.StringBuffer();
        // Direct and tunnelled requests name only the path. A plain proxy needs the absolute URL
        // to know where to forward the request.
        if (currentProxy == null || currentProxy.isTunneling()) {
            if ("1.0".equalsIgnoreCase(HTTPVersion)) {
                String theFilepart = url.getFile();
                if ("".equalsIgnoreCase(theFilepart)) {
                    theFilepart = "/";
                }
                request.append(method + " " + theFilepart + " HTTP/1.0\r\n");
            } else {
                String theFilepart = url.getFile();
                if ("".equalsIgnoreCase(theFilepart)) {
                    theFilepart = "/";
                }
                request.append(method + " " + theFilepart + " HTTP/1.1\r\n");
            }
        } else {
            if ("1.0".equalsIgnoreCase(HTTPVersion)) {
                request.append(method + " " + url.toString() + " HTTP/1.0\r\n");
            } else {
                request.append(method + " " + url.toString() + " HTTP/1.1\r\n");
            }
        }

        request.append("host: " + url.getHost() + "\r\n");
        byte[] outputArray = null;
        // The content-length header is derived from the buffered body. When no content-type was
        // set, one is guessed from the body's first bytes.
        if (cachedOutput != null) {
            // add content-length, if here
            outputArray = cachedOutput.toByteArray();
            requestProperties.put("content-length", String.valueOf(outputArray.length));

            // add content-type if not set-up already
            if (requestProperties.get("content-type") == null) {
                String type = java.net.URLConnection.guessContentTypeFromStream(new java.io.ByteArrayInputStream(outputArray));
                if (type != null) {
                    requestProperties.put("content-type", type);
                }
            }
        }
        
        // The key keeps its capitals, so it sits beside any lowercase "connection" entry as a
        // separate header.
        this.requestProperties.put("Connection", "close");

        java.util.Enumeration enumeration = requestProperties.keys();
        while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            checkRequestText(key);
            checkRequestText(String.valueOf(requestProperties.get(key)));
            request.append(key + ": " + requestProperties.get(key) + "\r\n");
        }
        request.append("\r\n");
        // A blank line ends the headers. The body, if any, follows and is sent with its length
        // already declared.
        out.write(request.toString().getBytes());

        if (cachedOutput != null) {
            // output MIME data, if posted
            out.write(outputArray, 0, outputArray.length);
            out.write("\r\n\r\n".getBytes(), 0, "\r\n\r\n".length());
        }

    }

    public boolean wasPosted() {
        return wasPosted;
    }

    /**
     * For "HTTP/1.1 404 Not Found": the major and minor versions parse to 1 and 1, the code reads
     * 4, 0, 4 to give 404, and the text after the following space becomes responseMessage "Not
     * Found".
     */
    void parseStatusLine(String line) throws ProtocolException {
        if (!line.startsWith("HTTP/")) throw new ProtocolException("Wrong status line: http version missing");

        char c;
        int majorVersion = 0, minorVersion = 0;
        int i = 5;
        // Reads digits up to the first non-digit, which must be "." here and a space after the
        // minor version.
        while (Character.isDigit(c = line.charAt(i++))) {
            majorVersion = majorVersion * 10 + Integer.parseInt(new Character(c).toString());
        }
        responseMajorHttpVersion = majorVersion;

        if (c != '.') throw new ProtocolException("Wrong status line: wrong http version");
        while (Character.isDigit(c = line.charAt(i++))) {
            minorVersion = minorVersion * 10 + Integer.parseInt(new Character(c).toString());
        }
        responseMinorHttpVersion = minorVersion;

        if (c != ' ') throw new ProtocolException("Wrong status line: wrong http version");

        responseCode = 0;
        returnedError = false;
        try {
            responseCode = Integer.parseInt(new Character(c = line.charAt(i++)).toString()) * 100;
            // At this point only the first digit is counted, so any 4xx or 5xx status sets
            // returnedError.
            if (responseCode == 400 || responseCode == 500) {
                returnedError = true;
            }
            responseCode += Integer.parseInt(new Character(c = line.charAt(i++)).toString()) * 10;
            responseCode += Integer.parseInt(new Character(c = line.charAt(i++)).toString());
        } catch (NumberFormatException e) {
            throw new ProtocolException("Wrong status line: wrong satus code");
        }

        // A line with only a code, such as "HTTP/1.0 200", skips this check and leaves an empty
        // message.
        if (line.length() > i + 1) {
            if ((c = line.charAt(i++)) != ' ') throw new ProtocolException("Wrong status line: wrong status code");
        }

        responseMessage = line.substring(i, line.length()).trim();

        headerKeys.addElement("statusline");
        headerValues.addElement(line);
    }

    /**
     * A line is split at its first colon, so "Date: 10:00" gives key "date" and value "10:00". A
     * line with no colon, or with the colon first, is rejected and reported as false.
     */
    public boolean parseHeaderLine(String line) {
        int i = line.indexOf(":");
        if (i > 0) {
            if (checkHeaderValidity(line.substring(0, i).trim().toLowerCase(), line.substring(i + 1).trim())) {
                headerKeys.addElement(line.substring(0, i).trim().toLowerCase());
                headerValues.addElement(line.substring(i + 1).trim());
            }
        } else {
            System.err.println(this.getClass().getName() + " Warning: Wrong header: " + line);
            return false;
        }
        return true;
    }

    /**
     * Every header is added except a repeated content-type. A repeat overwrites the stored value,
     * so only one content-type entry exists.
     */
    private boolean checkHeaderValidity(String key, String value) {
        if (headerKeys.indexOf("content-type") < 0 || !"content-type".equalsIgnoreCase(key)) {
            return true;
        } else {
            int targetA = headerKeys.indexOf("content-type");
            int targetB = headerValues.indexOf(getHeaderField("content-type"));
            headerKeys.setElementAt(key, targetA);
            headerValues.setElementAt(value, targetB);
            return false;
        }
    }

    /**
     * Adds a cookie given as header text for URL u. Nothing happens when no CookieManager is set
     * or the text does not parse.
     */
    public static void hidden_addCookie(java.net.URL u, String s) {
        CookieManager cm = getCookieManager();
        if (cm != null){
            Cookie c = Cookie.parseFromString(u, s);
            if (c != null) cm.addCookie(c);
        }
    }
}
