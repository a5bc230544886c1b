/*
 * Exposes only find and group of a Matcher; built within this package, as RegexEscaper.matcher
 * does.
 */
package regex;

import java.util.regex.Matcher;

/**
 * A view over a {@link Matcher}.
 */
public class PatternMatcher {

    private final Matcher matcher;

    PatternMatcher(Matcher matcher) {
        this.matcher = matcher;
    }

    public boolean find() {
        return matcher.find();
    }

    /**
     * Needs a prior find that returned true, as Matcher.group does.
     */
    public String group(int group) {
        return matcher.group(group);
    }
}
