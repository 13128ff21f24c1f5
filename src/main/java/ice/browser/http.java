/*
 * Installs the browser's own http: URL handler and gives HTTP connections a shared cookie manager,
 * an authentication manager and a proxy manager with proxy use enabled. Authentication requests
 * come back to onAuthenticationEvent, which opens a login dialog owned by the main browser frame.
 */
package ice.browser;

import ice.net.Authentication;
import ice.net.AuthenticationEvent;
import ice.net.AuthenticationListener;
import ice.net.AuthenticationManager;
import ice.net.CookieManager;
import ice.net.HttpURLConnection;
import ice.net.ProxyManager;
import ice.net.URLStreamHandlerFactory;

/**
 * Installs HTTP stream handler to resolve http: URLs to
 * the Vendor HttpURLConnection upgrades classes.
 */ 
public class http implements Runnable, AuthenticationListener {

    public void run() {
        URLStreamHandlerFactory.addStreamHandler("http", "ice.net.HttpURLStreamHandler");
        HttpURLConnection.setCookieManager(new CookieManager());
        AuthenticationManager am = new AuthenticationManager();
        am.addAuthenticationListener(this);
        HttpURLConnection.setAuthenticationManager(am);
        ProxyManager pm = new ProxyManager();
        pm.setProxyUse(true);
        HttpURLConnection.setProxyManager(pm);
    }

    /**
     * Called by the authentication manager registered in run.
     */
    public void onAuthenticationEvent(AuthenticationEvent ae) {
        Authentication auth = ae.getAuthentication();
        AuthDialog diag = new AuthDialog( BrowserFrame.theFrame, auth);
        diag.pack();
        diag.show();
    }
}
