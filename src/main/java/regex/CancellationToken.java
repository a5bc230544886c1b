package regex;

import budget.CpuBudget;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The run check of an interruptible regex match: a match polls {@link #isRunning()} as it reads
 * its input and aborts with {@link RegexException} once it is false.
 */
public interface CancellationToken {

    boolean isRunning();

    /** Never aborts. */
    static CancellationToken none() {
        return () -> true;
    }

    /** Runs while the budget lasts. */
    static CancellationToken fromBudget(final CpuBudget budget) {
        // A method reference, so the budget is asked on every poll and the token stops as soon as
        // the budget runs out.
        return budget::isWithinLimit;
    }

    /** @throws RegexException (a {@link PatternSyntaxException}) on bad syntax */
    static AbortablePattern compile(String regex) {
        try {
            return new AbortablePattern(Pattern.compile(regex));
        } catch (PatternSyntaxException e) {
            // Rethrown as RegexException so one catch covers bad syntax and aborted matches;
            // description, pattern and index are kept.
            throw new RegexException(e.getDescription(), e.getPattern(), e.getIndex());
        }
    }

    /**
     * A compiled pattern whose matches can be aborted. Equal by source.
     */
    final class AbortablePattern {
        private final Pattern pattern;

        AbortablePattern(Pattern pattern) {
            this.pattern = pattern;
        }

        /** A real {@link Matcher} over the input, aborted when the token stops running. */
        public Matcher matcher(CharSequence input, CancellationToken token) {
            // Pattern reads its input through charAt, so every character read polls the token; the
            // source is passed so an abort names the regex.
            return pattern.matcher(new CheckedSequence(input, token, pattern.pattern()));
        }

        @Override
        public String toString() {
            return pattern.pattern();
        }

        @Override
        public boolean equals(Object o) {
            // Compares only the source text; every pattern here is compiled without flags, so
            // equal sources mean equal patterns.
            return o instanceof AbortablePattern && ((AbortablePattern) o).pattern.pattern().equals(pattern.pattern());
        }

        @Override
        public int hashCode() {
            return pattern.pattern().hashCode();
        }
    }

    /** Polls the token on each character read. */
    final class CheckedSequence implements CharSequence {
        private final CharSequence text;
        private final CancellationToken token;
        private final String regex;

        CheckedSequence(CharSequence text, CancellationToken token, String regex) {
            this.text = text;
            this.token = token;
            this.regex = regex;
        }

        @Override
        public char charAt(int index) {
            // The token is polled before the read, and the reported index is the position that was
            // about to be read.
            if (!token.isRunning())
                throw new RegexException("Match aborted", regex, index);
            return text.charAt(index);
        }

        @Override
        public int length() {
            return text.length();
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // Reads through the returned sequence or through toString go to the plain text and are
            // not polled.
            return text.subSequence(start, end);
        }

        @Override
        public String toString() {
            return text.toString();
        }
    }
}
