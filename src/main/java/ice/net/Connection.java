package ice.net;

import java.io.IOException;

/**
 * The source a CachedInputStream pulls its data from.
 */
public interface Connection {

    /**
     * Pushes the next piece of data into the stream; false at end of data.
     */
    boolean moreData() throws IOException;

    void close() throws IOException;
}
