/*
 * Encodes the text's ISO-8859-1 bytes as standard Base64 for Basic authentication.
 */
package ice.net;

/**
 * Base64 for Basic authentication.
 */
class Htuu {

    static String encode(String text) {
        return java.util.Base64.getEncoder().encodeToString(text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
    }
}
