package ice.net;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Vector;

/**
 *  Stream handler creating ice.net.HttpURLConnection instances and
 *  keeping track of them.
 */

public class HttpURLStreamHandler extends URLStreamHandler implements IceHandler {

    /** Maintain a list of all open connections, so they can all be
     *  closed at once.
     */
    static Vector theConnections = new Vector();
    

    /**
     * The list is static and shared by all handlers, so this disconnects every connection opened
     * through any of them. It walks backwards, as a disconnect takes its connection off the list.
     */
    public static void closeAll(){
	for (int i = theConnections.size() - 1; i >= 0; i--){
	    HttpURLConnection connection = (HttpURLConnection) theConnections.elementAt(i);
	    connection.disconnect();
	}
	theConnections.removeAllElements();
    }

    public void remove(Object hucon){
	theConnections.removeElement(hucon); 
    }

    /**
     * Each connection is tracked until it calls remove() on this handler or closeAll runs.
     */
    public URLConnection openConnection (URL u){
            HttpURLConnection wr = new HttpURLConnection (u);
	    wr.init(this);
	    theConnections.addElement(wr); // we keep all open connection in this list
	    return wr;
    }
}
