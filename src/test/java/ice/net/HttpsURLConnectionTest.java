package ice.net;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpsURLConnectionTest {
    private static File keystore;

    /**
     * A key for 127.0.0.1, which the JVM's default trust store (set here, before any TLS use)
     * trusts, so the client goes through SSLSocketFactory.getDefault() as the program does.
     */
    @BeforeClass
    public static void makeKey() throws Exception {
        LocalServer.installFactory();
        keystore = File.createTempFile("ice", ".p12");
        // Only the unique name is wanted; the empty file is deleted so that keytool creates the
        // keystore itself.
        keystore.delete();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keystore.getPath(), "-storepass", "secret", "-alias", "local", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1,dns:localhost").inheritIO().start();
        // A keytool exit status other than 0 fails the class here, before any test tries a
        // handshake.
        assertEquals(0, p.waitFor());
        System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
    }

    @AfterClass
    public static void dropKey() {
        keystore.delete();
    }

    @After
    public void tearDown() {
        LocalServer.reset();
    }

    /**
     * Builds a TLS server on a free port bound to ip, using the keystore's one key; the null trust
     * managers and random source leave those to the defaults.
     */
    static LocalServer tlsServer(String ip) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream(keystore), "secret".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "secret".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return new LocalServer(context.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName(ip)));
    }

    @Test
    public void getOverTls() throws Exception {
        LocalServer server = tlsServer("127.0.0.1");
        try {
            server.answers.addElement("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\nsecret page");
            URL url = new URL("https://127.0.0.1:" + server.socket.getLocalPort() + "/s");
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            // An https URL yields the TLS subclass, which is still used through the
            // HttpURLConnection type.
            assertTrue(c instanceof HttpsURLConnection);
            assertEquals("secret page", HttpURLConnectionTest.read(c.getInputStream()));
            assertTrue(server.request(0).startsWith("GET /s HTTP/1.0\r\n"));
        } finally {
            server.socket.close();
        }
    }
}
