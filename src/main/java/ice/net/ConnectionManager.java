package ice.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;

/**
 * The HTTP Connection Manager.
 *
 */
public class ConnectionManager {
    private boolean isPersistent;

    // connection tracking logic
    private static int instancesInUse = 0;
    private static int maxInstances = 4;
    private static boolean useLimits = false;

    static synchronized void allocateInstance() {
        if (useLimits) {
            // The caller is counted once a place is free, so waiting callers don't count toward
            // the limit. Each call must be paired with freeInstance.
            while (instancesInUse>= maxInstances)
                try {
                    // Polls once a second, letting go of the class lock while it waits, so
                    // freeInstance can run.
                    ConnectionManager.class.wait(1000);
                } catch (InterruptedException e) {
                    ;// do nothing
                }
            instancesInUse++;
        }
    }

    static synchronized void freeInstance() {
        if (useLimits)
            instancesInUse--;
    }

    /** Turn concurrent connection limiting on or off.
      * @param limits <code>true</code> to turn on, <code>false</code>
      * to turn off.
      */
    public static void setLimits(boolean limits) { useLimits = limits; }

    /**
     * Sets the limit on the number of concurrent connections allowed.
     */
    public static void setConnectionLimit(int limit) { maxInstances = limit; }

    public ConnectionManager() {
        setPersistent(false);
    }

    public void setPersistent(boolean pIn) {
        this.isPersistent = pIn;
    }


    public boolean getPersistent() {
        return isPersistent;
    }

    // Returns a new Connection for non-persistent use; persistent
    // connections are not supported and yield null.
    public synchronized Connection getConnection(URLConnection aConnection, 
                                            URL anURL, InetAddress ip, int port) 
        throws IOException 
    {
        Socket socket;
        if (!isPersistent) {
            if (aConnection instanceof ice.net.HttpURLConnection) {
                String proto = anURL.getProtocol();
                String conClassName = aConnection.getClass().getName();

                // If the connection class does not match the scheme, a new connection is opened
                // from the URL so the socket comes from the right type. The port is switched only
                // when it is exactly the other scheme's default.
                if (proto.equals("https")  && !(conClassName.equals("ice.net.HttpsURLConnection"))) {
                    aConnection = anURL.openConnection();
                    if (port == 80) {
                        port = 443; // just to clean up data
                    }
                } else if (proto.equals("http") && !(conClassName.equals("ice.net.HttpURLConnection"))) {
                    aConnection = anURL.openConnection();
                    if (port == 443) {
                        port = 80;
                    }
                }
                socket = ((ice.net.HttpURLConnection)aConnection).createSocket(ip, port);
            } else {
                // Other connection types get a plain socket.
                socket = new Socket(ip, port);
            }
            
            // Each non-persistent request gets a fresh socket and connection.
            return new BasicConnection(HttpURLConnection.getCacheManager(),socket);
        } else {
            return null;
        }
    }



}
