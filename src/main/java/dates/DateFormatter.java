package dates;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats instants with a recorded date pattern ({@link SimpleDateFormat} syntax).
 */
public class DateFormatter {

    /**
     * SimpleDateFormat is not thread-safe, so one instance must not be shared between threads. It
     * formats in the JVM's default time zone.
     */
    private final SimpleDateFormat format;

    /** @throws IllegalArgumentException on a bad pattern */
    public DateFormatter(String pattern) {
        this.format = new SimpleDateFormat(pattern);
    }

    public String format(long epochMillis) {
        return format.format(new Date(epochMillis));
    }

    public static String format(long epochMillis, String pattern) {
        // A new formatter is built on every call.
        return new DateFormatter(pattern).format(epochMillis);
    }
}
