package regex;

import java.util.regex.PatternSyntaxException;

/**
 * A regex that does not compile, or a match that was aborted by its {@link CancellationToken}.
 */
public class PatternSyntaxException2 extends PatternSyntaxException {

    public PatternSyntaxException2(String description, String regex, int index) {
        super(description, regex, index);
    }
}
