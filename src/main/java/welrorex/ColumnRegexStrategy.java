package welrorex;

import graphs.SetMultimap;

import regex.RegexEscaper;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tokens and target regexes for values inside a text: tags, words and single signs are the tokens;
 * targets widen from the literal text to its character shape and to any text without tags.
 */
public class ColumnRegexStrategy implements TokenStrategy {
	/**
	 * The non-breaking space is listed because \s does not match it by default.
	 */
	private static final Pattern whitespace = Pattern.compile("[\\s\u00A0]+");
	/**
	 * "<b>Price:</b> 12,50" gives "<b>", "Price", ":", "</b>", "12", ",", "50". Whitespace yields
	 * no token.
	 */
	private static final Pattern token = Pattern.compile("<[^>]*>|\\w+|\\S");
	private static final List<String> generic = ImmutableList.of("\\d+", "\\d[\\d,.]*", "[\\p{L}\\d]+", "[^<]+?");

	@Override
	public String normalize(String text) {
		// Each run becomes one space, which keeps the prefix rule of TokenStrategy.
		return whitespace.matcher(text).replaceAll(" ");
	}

	/** The spaces between tokens are left out; the generator allows one after each token. */
	@Override
	public List<String> split(String text) {
		List<String> tokens = new ArrayList<String>();
		Matcher m = token.matcher(text);
		while (m.find())
			tokens.add(RegexEscaper.escape(m.group()));
		return tokens;
	}

	@Override
	public List<String> regexesFor(String target, List<String> beforeTokens, List<String> afterTokens, int exampleCount) {
		String t = target.trim();
		// Literal text, fine shape, coarse shape, then any text. The last crosses tags only if the
		// target contains one.
		return ImmutableList.of(RegexEscaper.escape(t), shape(t, true), shape(t, false), t.contains("<") ? "[\\s\\S]+?" : "[^<]+?");
	}

	@Override
	public Iterable<String> patterns() {
		return generic;
	}

	@Override
	public String prepare(String regex) {
		return "(" + regex + ")";
	}

	@Override
	public SetMultimap<String, String> reduce(SetMultimap<String, String> graph, int minSupport) {
		// Keys with fewer than minSupport values are dropped; kept keys keep all their values.
		SetMultimap<String, String> result = new SetMultimap<String, String>(new HashMap<String, Set<String>>());
		for (String key : graph.keys())
			if (graph.get(key).size() >= minSupport)
				result.get(key).addAll(graph.get(key));
		return result;
	}

	/**
	 * The character shape of the text: runs of capitals, small letters, digits, spaces (fine) or of
	 * letters and digits, spaces (coarse) become classes; other signs stay literal.
	 */
	static String shape(String text, boolean fine) {
		StringBuilder sb = new StringBuilder();
		String last = null;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			String cls = null;
			// Character.isWhitespace is false for the non-breaking space, so it is checked
			// separately.
			if (Character.isWhitespace(c) || c == '\u00A0')
				cls = "\\s+";
			else if (!fine && Character.isLetterOrDigit(c))
				cls = "[\\p{L}\\d]+";
			else if (Character.isDigit(c))
				cls = "\\d+";
			else if (Character.isUpperCase(c))
				cls = "\\p{Lu}+";
			else if (Character.isLetter(c))
				cls = "\\p{Ll}+";
			if (cls == null)
				sb.append(RegexEscaper.escape(String.valueOf(c)));
			else if (!cls.equals(last))
				sb.append(cls);
			last = cls;
		}
		return sb.toString();
	}
}
