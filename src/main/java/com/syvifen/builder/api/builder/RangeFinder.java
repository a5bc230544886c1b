/*
 * Finds regular-expression matches in normalized page HTML and reports each as trimmed text with
 * offsets into that normalized HTML. findMatches walks the matcher, uses isInsideTag to drop hits
 * that start inside markup, and packs the rest into a Matches holder together with the HTML it
 * searched, so offsets only make sense against Matches.html. In compact mode the list is then cut
 * to the single match with the largest integer value.
 */
package com.syvifen.builder.api.builder;

import conversion.TypeConverter;

import dom.NodeSerializer;

import regex.RegexException;
import regex.RegexPatterns;

import regex.RegexEscaper;

import com.syvifen.scraper.data.DataType;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RangeFinder {
    private static final Logger logger = LoggerFactory.getLogger(RangeFinder.class);

    private static final NodeSerializer textNormalizer = new NodeSerializer();

    /**
     * Counted against openingTagPattern in isInsideTag, where the difference of the two counts
     * serves as a nesting level.
     */
    private static final RegexEscaper closingTagPattern = new RegexEscaper("</\\w+>");

    private static final RegexEscaper openingTagPattern = new RegexEscaper("<\\w+>");

    /**
     * Returns null for a null regex or when RegexPatterns throws RegexException, and otherwise a
     * Matches whose list may be empty.
     */
    final Matches findMatches(String regex, String html, boolean group, boolean compact) {
        if (regex == null) {
            return null;
        }
        Matches result = new Matches();
        // The offsets of every match refer to this normalized text, not to the caller's html, so
        // callers must slice result.html.
        result.html = (group ? textNormalizer.normalizeForGroups(html) : textNormalizer.normalize(html));
        try {
            Matcher matcher = RegexPatterns.compile(regex).matcher(result.html, RegexPatterns.cancellationToken());
            while (matcher.find()) {
                // The cap counts kept matches, not raw finds, so at most 100 survive and finds
                // dropped below do not use it up.
                if (result.matches.size() >= 100) {
                    break;
                }
                int groupIndex;
                // With capturing groups only group 1 is reported and later groups are ignored;
                // without groups the whole match is used.
                if (matcher.groupCount() == 0) {
                    groupIndex = 0;
                } else {
                    groupIndex = 1;
                }

                String match = matcher.group(groupIndex);
                // An optional group that took no part in the match gives nothing to show.
                if (match == null) {
                    continue;
                }

                // Empty matches are kept only in group mode, and matches rejected by
                // isInsideTag are dropped. One leading and one trailing space are excluded: "
                // 42 " at 10..14 becomes "42" at 11..13.
                if ((group || match.length() != 0) && !this.isInsideTag(result.html, matcher.start(groupIndex) + (match.startsWith(" ") ? 1 : 0), group, compact)) {
                    int start = matcher.start(groupIndex) + (match.startsWith(" ") ? 1 : 0);
                    int stop = matcher.end(groupIndex) - (match.endsWith(" ") ? 1 : 0);
                    Matches.Match m = new Matches.Match(match.trim(), start, stop);
                    result.matches.add(m);
                }
            }

            // Keep only the match with the highest integer value
            if (compact) {
                // Starting at -1 lets a value of 0 win while negative values never do, and because
                // of >= a tie goes to the later match. For texts "3", "12", "x" only "12" remains;
                // if none converts to an integer the list is left as it was.
                int maxValue = -1;
                Matches.Match best = null;
                for (Matches.Match m : result.matches) {
                    if (compact) {
                        Integer valueNumber = (Integer) TypeConverter.convert(DataType.Type.INT, m.match, null);
                        if (valueNumber != null && valueNumber.intValue() >= maxValue) {
                            maxValue = valueNumber.intValue();
                            best = m;
                        }
                    }
                }
                if (best != null) {
                    // Arrays.asList gives a fixed-size list, so adding to result.matches
                    // afterwards throws UnsupportedOperationException.
                    result.matches = Arrays.asList(new Matches.Match[] { best });
                }
            }

            return result;
        } catch (RegexException e) {
            return null;
        }
    }

    // True when the position lies inside a tag or, in compact mode, inside unbalanced elements
    private boolean isInsideTag(String html, int start, boolean group, boolean compact) {
        // Compares the next '>' and the next '<' at or after start: in "<b>42</b>" position 3 sees
        // '<' at 5 before '>' at 8 and counts as text, while position 1 sees '>' at 2 first and
        // counts as inside. A bracket of either kind with no bracket of the other kind after it
        // also counts as inside; no bracket at all counts as text.
        int gtc = html.indexOf('>', start);
        int ltc = html.indexOf('<', start);
        boolean outsideTag = gtc >= ltc && (gtc < 0 || ltc >= 0);
        if (!outsideTag) {
            return true;
        }
        // The context excludes the character right before start, and any nonzero count difference
        // rejects the position.
        if (compact && !group && start > 0) {
            String contextHtml = html.substring(0, start - 1);
            int openingLevel = (int) openingTagPattern.matchAll(contextHtml).results().count() - (int) closingTagPattern.matchAll(contextHtml).results().count();
            return openingLevel != 0;
        }
        return false;
    }

    /**
     * equals and hashCode use both the HTML and the list, and List equality compares elements, so
     * a fixed-size list from compact mode still equals an ArrayList holding the same matches.
     */
    static final class Matches {
        String html;

        List<RangeFinder.Matches.Match> matches = new ArrayList();

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof Matches)) {
                return false;
            }
            RangeFinder.Matches other = (RangeFinder.Matches) o;
            if (!(other instanceof Matches)) {
                return false;
            }
            Object this$matches = matches;
            Object other$matches = other.matches;
            if (this$matches == null ? other$matches != null : !this$matches.equals(other$matches)) {
                return false;
            }
            Object this$html = html;
            Object other$html = other.html;
            if (this$html == null ? other$html != null : !this$html.equals(other$html)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = 1;
            Object $matches = matches;
            result = 31 * result + ($matches == null ? 0 : $matches.hashCode());
            Object $html = html;
            result = 31 * result + ($html == null ? 0 : $html.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "RangeFinder.Matches(list=" + matches + ", html=" + html + ")";
        }

        public Matches() {
        }

        /**
         * One kept hit: trimmed text with its inclusive start and exclusive stop, taken from
         * Matcher.start and Matcher.end, in Matches.html.
         */
        static final class Match {
            final String match;
            final int start;
            final int stop;

            @Override
            public boolean equals(Object o) {
                if (o == this) {
                    return true;
                }
                if (!(o instanceof Match)) {
                    return false;
                }
                Match other = (Match) o;
                if (!(other instanceof Match)) {
                    return false;
                }
                Object this$match = match;
                Object other$match = other.match;
                if (this$match == null ? other$match != null : !this$match.equals(other$match)) {
                    return false;
                }
                if (start != other.start) {
                    return false;
                }
                if (stop != other.stop) {
                    return false;
                }
                return true;
            }

            @Override
            public int hashCode() {
                int result = 1;
                Object $match = match;
                result = 31 * result + ($match == null ? 0 : $match.hashCode());
                result = 31 * result + start;
                result = 31 * result + stop;
                return result;
            }

            @Override
            public String toString() {
                return "RangeFinder.Matches.Match(match=" + match + ", start=" + start + ", stop=" + stop + ")";
            }

            @ConstructorProperties({ "match", "start", "stop" })
            public Match(String match, int start, int stop) {
                this.match = match;
                this.start = start;
                this.stop = stop;
            }
        }
    }
}
