package ice.net;

import java.io.IOException;
import java.io.InputStream;

class InputStreamConnection implements Connection {

    static final int BUFFERSIZE = 32768;
    CachedInputStream theStream; // this is the stream presented to the application.
    InputStream theInStream; // we get the data from the real connection.
    java.net.HttpURLConnection theConnection;
    CacheManager cacheMgr;

    public InputStreamConnection(InputStream in, CacheManager cacheManager) {
        theInStream = in;
        cacheMgr = cacheManager;
    }

    /**
     * Moves up to 32768 bytes from the source to the application stream. It returns false at end
     * of stream and throws if no application stream exists, either before getInputStream or after
     * close.
     */
    public synchronized boolean moreData() throws IOException {
        // return false at end of stream
        byte[] tmpBuffer = new byte[BUFFERSIZE];
        int byteCount = 0;
        if (theStream == null) {
            throw new IOException();
        }
        byteCount = theInStream.read(tmpBuffer, 0, BUFFERSIZE);
        if (byteCount != -1) {
            theStream.pushData(tmpBuffer, 0, byteCount);
            return true;
        }
        return false;
    }

    public void close() throws IOException{
        theInStream.close();
        // Waits for a moreData in progress, which has checked theStream already.
        synchronized (this) { theStream = null; }
    }

    /**
     * Later callers get the same stream, while theConnection always holds the latest caller.
     */
    synchronized InputStream getInputStream(java.net.HttpURLConnection con) throws IOException {
        // what should be done here, if a new con is opened to the
        // same URL while the first connection still is active?
        theConnection = con;
        if (theStream != null) return theStream;
        theStream = new CachedInputStream(con, cacheMgr, this, null, 0, 0);
        return theStream;
    }
}
