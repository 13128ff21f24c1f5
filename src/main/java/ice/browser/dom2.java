package ice.browser;

import ice.dom.DOMImplementationImpl;
import ice.pilots.html4.DOM;

/**
 * This sets the implementation to be an ice DOM implementation
 * It is used to load the ice.dom.DOMImplementationImpl class as the DOM class
 */
public class dom2 implements Runnable {

    /**
     * Installs the ice DOM implementation as the shared DOM instance.
     */
    public void run() {
        System.out.println("Using DOM2 implementation...");
        DOM.setInstance(new DOMImplementationImpl());
    }
}
