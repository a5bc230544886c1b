package welrorex;

import regex.RegexEscaper;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tokens and target regexes for rows of markup: targets widen from the literal markup to its tags
 * with any text between them, to its tag names, and to any markup.
 */
public class RowRegexStrategy extends ColumnRegexStrategy {
	/**
	 * Group 1 is "/" for closing tags; group 2 is the tag name, possibly empty.
	 */
	private static final Pattern tag = Pattern.compile("<(/?)([\\w:-]*)[^>]*>");
	/**
	 * Hides the column patterns: rows have only the any-markup pattern.
	 */
	private static final List<String> generic = ImmutableList.of("[\\s\\S]+?");

	@Override
	public List<String> regexesFor(String target, List<String> beforeTokens, List<String> afterTokens, int exampleCount) {
		String t = target.trim();
		// From literal markup, to whole tags, to tag names, to any markup.
		return ImmutableList.of(RegexEscaper.escape(t), skeleton(t, true), skeleton(t, false), "[\\s\\S]+?");
	}

	@Override
	public Iterable<String> patterns() {
		return generic;
	}

	/** The tags of the markup, whole or by name only, with any text between them. */
	private static String skeleton(String markup, boolean wholeTags) {
		StringBuilder sb = new StringBuilder();
		Matcher m = tag.matcher(markup);
		int last = 0;
		while (m.find()) {
			// Text between tags becomes [^<]*, only where text occurs.
			if (m.start() > last)
				sb.append("[^<]*");
			// By name, "<td class=x>" becomes "<td\b[^>]*>" and "</td>" becomes "</td\b[^>]*>".
			sb.append(wholeTags ? RegexEscaper.escape(m.group()) : "<" + m.group(1) + m.group(2) + "\\b[^>]*>");
			last = m.end();
		}
		if (last < markup.length())
			sb.append("[^<]*");
		return sb.toString();
	}
}
