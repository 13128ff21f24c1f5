package ice.net;

/**
 * What FileCache keeps in memory and in its dictionary for each cached file.
 */
class FileInfo {
    String url;
    long lastModified;
    long lastAccessed;
    long recieved;
    long expires;
    long maxAge;
}
