/*
 * One thread accepts connections on the server socket and hands each to its own daemon thread.
 * That thread reads one request, records it, writes one answer and waits for the client to close.
 * requests and answers are Vectors, so the test thread and the serving threads share them without
 * extra locks. Closing socket ends the accept loop, and subclasses may override answer to pick
 * replies from the request text.
 */
package ice.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Vector;

/**
 * Test helper: a scripted server on 127.0.0.1 that records each request (head and body as text)
 * and answers with the next scripted answer, or with what answer(request) gives. Also installs
 * the program's URLStreamHandlerFactory, once per JVM.
 */
public class LocalServer extends Thread {
    public final ServerSocket socket;
    /**
     * Request texts in arrival order; request(i) reads them.
     */
    public final Vector requests = new Vector();
    public final Vector answers = new Vector();
    /** Keep answered connections open until the client closes them. */
    public volatile boolean hold;
    /**
     * Incremented under the server's lock once a client has closed its side; tests poll it.
     */
    public int closedByClient;

    public static void installFactory() {
        try {
            // URL.setURLStreamHandlerFactory throws an Error once a factory is set in the JVM;
            // catching it lets every test class call this.
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory());
        } catch (Error alreadySet) {
        }
    }

    /** Drops the global managers a test may have set on HttpURLConnection. */
    public static void reset() {
        HttpURLConnection.setCookieManager(null);
        HttpURLConnection.setAuthenticationManager(null);
        HttpURLConnection.setCacheManager(null);
        HttpURLConnection.setProxyManager(null);
    }

    public LocalServer() throws IOException {
        // Port 0 picks a free port, with a backlog of 50 on the loopback address.
        this(new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")));
    }

    public LocalServer(ServerSocket socket) {
        this.socket = socket;
        // A daemon thread, so a server that is left running does not keep the JVM alive.
        setDaemon(true);
        start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + socket.getLocalPort() + path;
    }

    public String request(int i) {
        return (String) requests.elementAt(i);
    }

    protected String answer(String request) {
        // With nothing queued, an empty 404 still answers a stray request.
        return answers.isEmpty() ? "HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n" : (String) answers.remove(0);
    }

    public void run() {
        try {
            while (true) {
                final Socket s = socket.accept();
                Thread t = new Thread() {
                    public void run() {
                        serve(s);
                    }
                };
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException closed) {
        }
    }

    private void serve(Socket s) {
        try {
            s.setSoTimeout(5000);
            InputStream in = s.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            // Reads one byte at a time up to the blank line that ends the head; a stream that ends
            // first leaves the request unrecorded.
            while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                int c = in.read();
                if (c < 0) {
                    return;
                }
                head.write(c);
            }
            String text = head.toString("ISO-8859-1");
            int i = text.toLowerCase().indexOf("content-length:");
            if (i >= 0) {
                // "content-length:" is 15 characters, so the number runs from there to the line's
                // CR; each body byte is then appended as one char.
                int n = Integer.parseInt(text.substring(i + 15, text.indexOf('\r', i)).trim());
                for (; n > 0; n--) {
                    text += (char) in.read();
                }
            }
            requests.addElement(text);
            OutputStream out = s.getOutputStream();
            out.write(answer(text).getBytes("ISO-8859-1"));
            out.flush();
            // Without hold, shutting down output lets the client see the end of the response.
            if (!hold) {
                s.shutdownOutput();
            }
            // Waits for the client to close before counting; a client still open after the
            // 5-second timeout ends in IOException and is not counted.
            while (in.read() >= 0) {
            }
            synchronized (this) {
                closedByClient++;
            }
        } catch (IOException e) {
        } finally {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }
}
