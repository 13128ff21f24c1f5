// Stand-in for the SSL library (ice.ssl), which can't be had: the TLS work is done by JSSE.
package ice.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocketFactory;

public class SSLSocket {

    /**
     * JSSE always seeds its own SecureRandom, so there is nothing to switch.
     */
    public static void setUseSecureRandom(boolean use) {
    }

    /**
     * A TLS socket over a plain socket to ip:port, handshaken. The host name is sent as SNI
     * (unless it is an IP literal) and the certificate must name it.
     */
    public static Socket createSocket(InetAddress ip, int port, String host) throws IOException {
        SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        javax.net.ssl.SSLSocket s = (javax.net.ssl.SSLSocket) factory.createSocket(new Socket(ip, port), host, port, true);
        SSLParameters p = s.getSSLParameters();
        p.setEndpointIdentificationAlgorithm("HTTPS");
        s.setSSLParameters(p);
        s.startHandshake();
        return s;
    }
}
