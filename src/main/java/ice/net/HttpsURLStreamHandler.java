package ice.net;

import java.net.URL;
import java.net.URLConnection;

/**
 *  Stream handler creating ice.net.HttpsURLConnection instances and
 *  keeping track of them in the list of HttpURLStreamHandler.
 */

public class HttpsURLStreamHandler extends HttpURLStreamHandler {

    public URLConnection openConnection (URL u){
        HttpsURLConnection wr = new HttpsURLConnection (u);
        wr.init(this);
        // Listed in the same theConnections as plain HTTP connections, so both kinds are tracked
        // together.
        theConnections.addElement(wr);
        return wr;
    }
}
