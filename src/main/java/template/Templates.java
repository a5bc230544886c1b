package template;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * URL templates from example URLs, in the form the crawler reads: {any} stands for any text, any
 * other {name} for one part of a path or query; the rest is literal.
 */
public class Templates {
	private static final Pattern token = Pattern.compile("[^/?&#=]+|[/?&#=]+");
	private static final Pattern number = Pattern.compile("\\d+");

	/**
	 * The data pages: URLs shaped like the examples, the parts in which they differ (and, for one
	 * example, its numbers) open; URLs of unlike shape share their common start and then any text.
	 */
	public static String dataTemplate(List<String> urls) {
		if (urls == null || urls.isEmpty())
			return null;
		List<List<String>> all = tokens(urls);
		List<String> first = all.get(0);
		// URLs of unlike token count or unlike separator positions have no shared shape.
		for (List<String> other : all)
			for (int i = 0; i < first.size(); i++)
				if (other.size() != first.size() || isSeparator(other.get(i)) != isSeparator(first.get(i)))
					return common(all) + "{any}";
		StringBuilder template = new StringBuilder();
		int open = 0;
		for (int i = 0; i < first.size(); i++) {
			String part = first.get(i);
			boolean same = true;
			for (List<String> other : all)
				same &= other.get(i).equals(part);
			// The scheme and host stay; a query value is named by its key.
			if (i > 2 && !isSeparator(part) && (!same || all.size() == 1 && number.matcher(part).matches()))
				template.append('{').append(first.get(i - 1).equals("=") ? first.get(i - 2) : "part" + ++open).append('}');
			else if (!same)
				return common(all) + "{any}";
			else
				template.append(part);
		}
		return template.toString();
	}

	/** The pages to follow: any page of the examples' site. */
	public static String crawlTemplate(List<String> urls) {
		if (urls == null || urls.isEmpty())
			return null;
		List<List<String>> all = tokens(urls);
		String common = common(all);
		String origin = Joiner.on("").join(all.get(0).subList(0, Math.min(3, all.get(0).size())));
		return (common.startsWith(origin) ? origin + "/" : common) + "{any}";
	}

	private static List<List<String>> tokens(List<String> urls) {
		List<List<String>> all = new ArrayList<List<String>>();
		for (String url : urls) {
			List<String> tokens = new ArrayList<String>();
			// Trimming keeps surrounding whitespace out of the first and last tokens.
			Matcher m = token.matcher(url.trim());
			while (m.find())
				tokens.add(m.group());
			all.add(tokens);
		}
		return all;
	}

	private static boolean isSeparator(String token) {
		// The token pattern never yields an empty token, and every token is all separators or
		// none, so the first character decides.
		return "/?&#=".indexOf(token.charAt(0)) >= 0;
	}

	/** The whole tokens all URLs start with. */
	private static String common(List<List<String>> all) {
		// Only whole tokens count: "a.com/x1" and "a.com/x2" share "a.com/", not "a.com/x".
		StringBuilder common = new StringBuilder();
		for (int i = 0; i < all.get(0).size(); i++) {
			for (List<String> other : all)
				if (other.size() <= i || !other.get(i).equals(all.get(0).get(i)))
					return common.toString();
			common.append(all.get(0).get(i));
		}
		return common.toString();
	}
}
