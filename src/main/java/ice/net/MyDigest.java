package ice.net;

/**
 * A message digest loaded by name, so the code runs where java.security is missing.
 */
interface MyDigest {

    /**
     * Throws Throwable, so failures of any kind, errors included, reach the caller.
     */
    MyDigest getInstance(String algorithm) throws Throwable;

    void update(byte[] input);

    byte[] digest();
}
