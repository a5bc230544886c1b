package encoding;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * UTF-8 form encoding of URL components.
 */
public class UrlEncoder {

    /** The encoded value; an empty string for null. */
    public static String encode(String value) {
        // This is form encoding: a space becomes "+", not "%20".
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    public static String decode(String value) {
        // Null stays null, so decode(encode(null)) is the empty string. A malformed % escape
        // throws IllegalArgumentException.
        return value == null ? null : URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}
