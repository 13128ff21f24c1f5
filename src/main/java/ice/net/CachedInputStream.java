package ice.net;

import java.io.IOException;
import java.io.InputStream;

/**********
 *
 * Filters raw input from a Socket to return data from a cache or a network
 * connection when the cache does not have the requested resource.
 *
 **********/

public class CachedInputStream extends InputStream {

    /**
     * CacheManager to submit content to when end-of-stream is reached.
     */
    private CacheManager cacheHook;
    /**
     * Connection object to produce content from when caches are not hit.
     */
    private Connection connectionHook;

    /**
     * Read-ahead buffer holding data not yet consumed by the reader.
     */
    private byte[] buf;
    /**
     * Position in the <code>buf</code> array where the read data starts.
     */
    private int bufOffset;
    /**
     * Number of unread bytes in <code>buf</code>.
     */
    private int bufLength;

    /**
     * cache to keep data in to submit to the cache at once.
     */
    protected byte[] cache;
    /**
     * Position in the <code>cache</code> array that is the 
     * next free location.
     */
    private int cacheOffset;
    /**
     * number of bytes held in the <code>cache</code> array.
     */
    private int cachedLength;

    /**
     * The connection that created this <code>CachedInputStream</code>.
     */
    private java.net.HttpURLConnection urlCallback;

    /**
     * Read-ahead buffer and capture buffer are separate. Every byte handed to the reader is also
     * appended to cache, so the submitted body is exactly what was read.
     */
    private int totalbytes;

    private byte[] stupidbuffer = new byte[1];

    /**
     * Set to 'true' once the collected data has been submitted to the
     * cache, so it is not submitted again.
     */
    private boolean hasBeenCached = false;

    /**
     * Set to 'true' once end-of-stream is reached, so close submits no partial body.
     */
    private boolean reachedEnd = false;


    /**
     * Constructor.
     *
     * @param urlCallbackIn URLConnection object this stream is originating from
     * @param mgr The CacheManager that is this stream's cache source.
     * @param connIn The Connection object that goes to the network.
     * @param alreadyRead The data that was already read off of the network connection
     * @param offset The amount of data in alreadyRead that has already been parsed as HTTP header data.
     * @param length The length from offset to the end of alreadyRead that is untouched body data.
     */
    public CachedInputStream(java.net.HttpURLConnection urlCallbackIn, CacheManager mgr, Connection connIn, byte[] alreadyRead, int offset, int length) 
    {
		// A null alreadyRead is replaced by a zeroed array of the given length so the copy below
		// has a source.
		if (alreadyRead == null)
			alreadyRead = new byte[length];
        cacheHook = mgr;
        connectionHook = connIn;
        urlCallback = urlCallbackIn;
        buf = new byte[length];
        // buf gets its own copy, so the caller may reuse alreadyRead afterwards.
        System.arraycopy(alreadyRead,offset,this.buf,0,length);
        bufOffset = 0;
        bufLength = length;
    }

    /**
     * Pushes the object's buffer to the cache.  This must be called 
     * when the InputStream has reached end-of-stream.
     */
    protected synchronized void submitToCache() {
        // Submits at most once. If nothing was ever read, cache is null, nothing is submitted and
        // the flag stays false.
        if ((!hasBeenCached) && (cacheHook != null)) {
            byte[] finishedArray = new byte[cachedLength];
            if (cache != null) {
                System.arraycopy(cache,0,finishedArray,0,cachedLength);
                cacheHook.submit(finishedArray, urlCallback);
                hasBeenCached = true;
            }
        }
    }

    /**
     * Add data to the internal cache to eventually be sent to the cache.
     * @param dataIn The array to get data from.  dataIn is assumed to have
     * all of the data to add.
     * @param dataOffset the first byte in dataIn to start copying from.
     * @param dataLength the number of bytes from dataIn to copy.
     */
    protected synchronized void addCache(byte[] dataIn, int dataOffset, int dataLength) {
        try {
            if (cache == null) {
                cache = new byte[4000];
                cacheOffset = 0;
                cachedLength = 0;
            } 

            // Example of growth: with 4000 bytes and offset 3990, 100 more bytes double the array
            // to 8000, while 10000 more bytes grow it to exactly 4000 + 10000 = 14000.
            if ((cache.length - (cacheOffset + 1)) >= dataLength) {
                // enough room already
            } else {
                byte[] tmpArray = null;
                int freeCacheSpace = cache.length - cacheOffset;
                if (dataLength > (cache.length + freeCacheSpace)) {
                    tmpArray = new byte[cache.length + dataLength];
                } else {
                    tmpArray = new byte[cache.length * 2];
                }
                // Only the filled prefix up to cacheOffset is carried over.
                System.arraycopy(cache, 0, tmpArray, 0, cacheOffset);
                cache = null;
                cache = tmpArray;
            }
            System.arraycopy(dataIn, dataOffset, this.cache, cacheOffset, dataLength);
            cacheOffset = cacheOffset + dataLength;
            cachedLength = cachedLength + dataLength;
        } catch (OutOfMemoryError e) {
            // The collected data is dropped before rethrowing, so a later add starts over with a
            // fresh 4000-byte buffer.
            cache = null;
            throw new OutOfMemoryError();
        }
    }

    /**
     * Add data to the internal cache to eventually be sent to the cache.
     * @param theData the byte to copy into the cache.
     */
    protected synchronized void addCache(byte theData) {
        try {
            if (cache == null) {
                cache = new byte[4000];
                cacheOffset = 0;
                cachedLength = 0;
            } 

            // Grows only when completely full, by doubling.
            if ((cache.length - cacheOffset) > 0) {
                // enough room already
            } else {
                byte[] newCache = new byte[cache.length * 2];
                System.arraycopy(cache, 0, newCache, 0, cacheOffset);
                cache = null;
                cache = newCache;
                // the cache grows by a factor of 2 here rather than
                // fitting as closely as the byte[] method does
                cache[cacheOffset] = theData;
                cacheOffset = cacheOffset + 1;
                cachedLength = cachedLength + 1;
                return;
            }
            cache[cacheOffset] = theData;
            cacheOffset = cacheOffset + 1;
            cachedLength = cachedLength + 1;
        } catch (OutOfMemoryError e) {
            cache = null;
            throw new OutOfMemoryError();
        }
    }

    /**
     * returns the number of bytes available to read without blocking.
	 * In the case of this InputStream, if any data has been captured
	 * on the <code>read(byte[],int,int)</code> method but not filtered
	 * out by the <code>read()</code> methods, then a non-zero value is returned
	 * specifying the number of bytes of data that has been captured.
     * @return the number of bytes that has been read already and not consumed.
     */
    public synchronized int available()
        throws IOException 
    {
        int i = 0;
        // Counts only bytes already buffered; never asks the connection.
        if (buf != null)
            i = bufLength;
        return i;
    }

    /**
     * Closes the underlying Connection object and clears our references.
     *
     * @exception IOException if an error is encountered while closing connection
     * or acquiring data from the connection.
     */
    public synchronized void close() 
        throws IOException 
    {
        // Must run before cacheHook is cleared, since submitToCache does nothing without it.
        if (reachedEnd) submitToCache();
        buf = null;
        this.connectionHook.close();
		if (urlCallback instanceof IceConnection)
			((IceConnection)urlCallback).remove();
        urlCallback = null;
        cacheHook = null;
    }

    /**
     * Overrides the basic <code>InputSream</code> <code>read()</code> method.
	 * Returns the next byte from the internal buffer, asking the
	 * underlying Connection for more data when the buffer is empty.
	 *
     * This method blocks until input data is available, the end of the
	 * stream is reached, or an exception is thrown.
     *
     * @exception IOException if an error is encountered while closing connection
     * or acquiring data from the connection.
     */
    public synchronized int read()
        throws IOException 
    {
        int tmp = 0;
        if (bufLength > 0) {
            tmp = bufOffset;
            bufOffset++;
            bufLength--;
            this.addCache(buf[tmp]);
            return ((int)buf[tmp]) & 0xFF;
        } else {
            // buf is nulled here because pushData only accepts new data while buf is null. The
            // code below reads from the buf that moreData refills.
            bufOffset = 0;
            bufLength = 0;
            buf = null;
        }
        if (connectionHook.moreData()){
            bufOffset++;
            bufLength--;
            this.addCache(buf[bufOffset - 1]);
            return ((int)buf[bufOffset - 1]) & 0xFF;
        } else {
            // End of stream triggers the one-time submission to the cache.
            reachedEnd = true;
            submitToCache();
            return -1;
        }
    }

    /**
     * Pushes data from the underlying Connection object into this stream's
     * buffer.  This is used when reading lines in an HTTP header, so data
     * _after_ the header can be parsed out by the <code>read()</code> method.
     *
     * @param b buffer to copy data from
     * @param offset start position in the <code>b</code> array to copy from.
     * @param len number of bytes to copy from <code>b</code>
     * @return <code>true</code> if data copied successfully, <code>false</code>otherwise.
     */
    public synchronized boolean  pushData(byte[] b, int offset, int len) 
    {
        // Refuses new data while unread buffered data remains, so nothing is overwritten.
        if (buf != null)
            return(false);
        buf = new byte[len];
        bufOffset = 0;
        bufLength = len;
        System.arraycopy(b,offset, buf, 0, len);
        return(true);
    }

    /**
     * Reads a set number of bytes into the buffer passed in from <code>b</code>.
	 * This method self-modifies internal storage about buffer state in order
	 * to maintain the performance gains achieved by read-ahead techniques.
     *
     * @param b The buffer to receive data
     * @param off position in the buffer to start placing data
     * @param len number of bytes to place in the buffer
     * @return The actual number of bytes copied into b, or <code>-1</code> if no more data
     * @exception IOException if an error is encountered while closing connection
     * or acquiring data from the connection.
     */
    public synchronized int read(byte[] b, int off, int len)
        throws IOException 
    {
        int bytescopied = 0;
        if (len == 0) return 0;
        // case 1: simple case, already have all the data
        if (bufLength >= len) {
            // Whatever is copied out is also copied into the capture buffer, before the offsets
            // advance.
            System.arraycopy(buf, bufOffset, b, off, len);
            this.addCache(buf, bufOffset, len);
            bufOffset += len;
            bufLength -= len;
            return len;
        }

        // case 2: loop & copy till we end
        // loop should exit with buf being nulled & bufLength == 0
        while (true) {
            if (bufLength >= len) {
                // here, we just copy left-over data and exit.
                System.arraycopy(buf, bufOffset, b, off, len);
                this.addCache(buf, bufOffset, len);
                bytescopied += len;
                bufLength -= len;
                bufOffset += len;
                return bytescopied;
            } if (buf != null) {
                // copy all of buf, then ask connectionHook for more
                System.arraycopy(buf, bufOffset, b, off, bufLength);
                this.addCache(buf, bufOffset, bufLength);
                off += bufLength;
                bytescopied += bufLength;
                len -= bufLength;
                bufOffset = 0;
                bufLength = 0;
                buf = null;
            }
            if (connectionHook.moreData()) {
                continue;
            } else {
                break;
            }
        }
        reachedEnd = true;
        submitToCache();
        // -1 only when nothing at all was copied. A partial read returns its count and reports end
        // of stream on the next call.
        if (bytescopied == 0)
            return (-1);
        else
            return (bytescopied);
    }

    
}
