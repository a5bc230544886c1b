package regex;

import java.util.regex.PatternSyntaxException;

/**
 * A regex that does not compile, or a match that was aborted by its {@link CancellationToken}.
 */
public class RegexException extends PatternSyntaxException {

    /**
     * For an aborted match the index is the input position being read, not a position in the
     * regex.
     */
    public RegexException(String description, String regex, int index) {
        super(description, regex, index);
    }
}
