package ice.net;

import java.io.Serializable;

/**********
 *
 * A simple container class for HTTP cache loads.  This is used
 * to wrap data that would go to an HTTPCache, and is the type of
 * object that the Caches under this package like to deal with.
 *
 **********/
class CachedObject
        implements Serializable
{

    /**
     * URL that this object is from.
     */
    String url;
    /**
     * body of this cache object.
     */
    byte[] data;
    /**
     * HTTP headers keys.
     */
    String[] headerKeys; 
    /**
     * HTTP headers values.
     */
    String[] headers;
    /**
     * HTTP specified last-modified date for the object.
     */
    long lastModified;
    /**
     * Latest time that the cache believes that this object was accessed.
     */
    long lastAccessed;

    /**
     * time when object was recieved & parsed.
     */
    long recieved;

    /**
     * time when object expires; taken from HTTP header 'Expires:'.
     */
    long expires;

    /**
     * maxAge data taken from HTTP header.
     */
    long maxAge;

    /**
     * Trival method to search headers for an HTTP field.
     * @param key Name of header
     * @return value of header or <code>null</code> if not found.
     */
    String findHeader(String key) {
        // Lookup ignores case and returns the first match. It relies on headerKeys and headers
        // having the same length.
        for (int i = 0; i < headers.length; i++) {
            if (headerKeys[i].equalsIgnoreCase(key)) 
                return headers[i];
        }
        return null;
    }

    /**
     * Trial accessor method.
     * @return URL this object is from
     */
    String getURL() {
        return url;
    }

    /**
     * Trial accessor method.
     * @return the data of the object.
     */
    byte[] getdata() {
        return data;
    }
    /**
     * Trial accessor method.
     * @return array of header keys.
     */
    String[] getHeaderKeys() {
        return headerKeys;
    }
    /**
     * Trial accessor method.
     * @return array of header values.
     */
    String[] getHeaders() {
        return headers;
    }
    /**
     * Trial accessor method.
     * @return last-modified value for the object.
     */
    long getLastModified() {
        return lastModified;
    }
    /**
     * Trial accessor method.
     * @return latest time of use.
     */
    long getlastAccessed() {
        return lastAccessed;
    }

}
