package regex;

import com.syvifen.scraper.data.DataType;

/**
 * Hands on to {@link CancellationToken}; also the patterns of typed values.
 */
public class RegexPatterns {

    /**
     * Used for DOUBLE, FLOAT and CURRENCY; the lookarounds stop a number from being cut out of a
     * longer token.
     */
    private static final String NUMBER = "(?<=(?:^|[\\s\\p{Punct}>&&[^,.]]))-? ?(?:\\d{4,}|(?:0|[0-9]\\d{0,3}(?:[,\\.]\\d{2,4})*))(?:[,\\.]\\d+)?(?=(?:[a-zA-Z]*(?:[\\s\\p{Punct}\u00a2=<]|$)))";

    public static CancellationToken.AbortablePattern compile(String regex) {
        return CancellationToken.compile(regex);
    }

    /**
     * Never aborts, so matches made with it run without a time limit.
     */
    public static CancellationToken cancellationToken() {
        return CancellationToken.none();
    }

    /** A regex that a whole value of the type matches. */
    public static String patternFor(DataType.Type type) {
        switch (type) {
            case INT:
                return "-? ?\\d+";
            case DOUBLE:
            case FLOAT:
            case CURRENCY:
                return NUMBER;
            default:
                // (?s) lets '.' cross line breaks, so a multi-line value still matches whole.
                return "(?s).*";
        }
    }
}
