package ice.net;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Vector;

/**
 *  Stream handler creating ice.net.HttpsURLConnection instances and
 *  keeping track of them, like HttpURLStreamHandler does for http.
 */

public class HttpsURLStreamHandler extends URLStreamHandler implements IceHandler {

    private static Vector theConnections = new Vector();

    /**
     * Disconnects every connection opened through any https handler.
     */
    public static void closeAll(){
        for (int i = theConnections.size() - 1; i >= 0; i--){
            ((HttpURLConnection) theConnections.elementAt(i)).disconnect();
        }
        theConnections.removeAllElements();
    }

    public void remove(Object hucon){
        theConnections.removeElement(hucon);
    }

    public URLConnection openConnection (URL u){
        HttpsURLConnection wr = new HttpsURLConnection (u);
        wr.init(this);
        theConnections.addElement(wr);
        return wr;
    }
}
