package regex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A plain compiled {@link Pattern} (no timeout), and escaping of literals.
 */
public class RegexEscaper {

    /**
     * '-' and '/' are included so the result also stays literal inside a character class and in a
     * slash-delimited JS literal.
     */
    private static final String METACHARACTERS = "\\^$.|?*+()[]{}-/";

    private final Pattern pattern;

    public RegexEscaper(String regex) {
        // Bad syntax throws a plain PatternSyntaxException here, not RegexException.
        this.pattern = Pattern.compile(regex);
    }

    /** The literal with each regex metacharacter backslash-escaped (also valid in a JS RegExp). */
    public static String escape(String literal) {
        // Room for every character being escaped: "a.b" becomes "a\.b", at most twice the length.
        StringBuilder out = new StringBuilder(literal.length() * 2);
        for (int i = 0; i < literal.length(); i++) {
            char c = literal.charAt(i);
            if (METACHARACTERS.indexOf(c) >= 0)
                out.append('\\');
            out.append(c);
        }
        return out.toString();
    }

    /** Whether the whole input matches. */
    public boolean matches(String input) {
        return pattern.matcher(input).matches();
    }

    public String replaceAll(String input, String replacement) {
        // The replacement is a Matcher replacement string, so '$' and '\' in it are special.
        return pattern.matcher(input).replaceAll(replacement);
    }

    public Replacement withReplacement(String replacement) {
        return new Replacement(replacement);
    }

    public Matcher matchAll(String input) {
        return pattern.matcher(input);
    }

    public PatternMatcher matcher(String input) {
        return new PatternMatcher(pattern.matcher(input));
    }

    /** Replaces every match with a fixed replacement. */
    public final class Replacement {
        private final String replacement;

        Replacement(String replacement) {
            this.replacement = replacement;
        }

        public String apply(String input) {
            return replaceAll(input, replacement);
        }
    }
}
