package ice.browser;

import ice.demo.CertificateWizard;
import ice.net.URLStreamHandlerFactory;
import ice.ssl.SSLSocket;

import java.awt.Frame;

/**
 * Installs HTTPS stream handler to resolve https: URLs to
 * the Vendor HttpsURLConnection upgrades classes.
 */ 
public class https extends http implements Runnable{
    public void run() {
        // The HTTP setup runs first, so HTTPS shares its cookie, authentication and proxy
        // managers. The wizard gets a new, unshown Frame as its owner.
        super.run();
        SSLSocket.setUseSecureRandom(true);
        URLStreamHandlerFactory.addStreamHandler("https", "ice.net.HttpsURLStreamHandler");
        new CertificateWizard( new Frame());
    }

}
