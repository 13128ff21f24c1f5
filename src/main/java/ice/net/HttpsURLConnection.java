package ice.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;

/**
 * HTTP over TLS: an HttpURLConnection whose sockets are TLS sockets.
 */
public class HttpsURLConnection extends HttpURLConnection {

    public HttpsURLConnection(URL theURL) {
        // Everything but the socket is inherited from HttpURLConnection.
        super(theURL);
    }

    /**
     * The URL's host goes with the socket, for SNI and for checking the server's certificate.
     */
    Socket createSocket(InetAddress ip, int port) throws IOException {
        return ice.ssl.SSLSocket.createSocket(ip, port, url.getHost());
    }
}
