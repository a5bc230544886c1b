package webquery;

import com.syvifen.builder.data.Selection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.google.common.base.Joiner;

/**
 * XPaths for sets of examples. An example's XPaths are relative to the document element of its
 * result HTML and start with "/": for a result, error, no-results or count example the result HTML
 * is the page's html element and its XPaths are page XPaths ("/html[1]/body[1]/div[2]"); for a
 * result field the result HTML is the result element and its XPaths are relative to it
 * ("/td[2]").
 */
public class ExampleXPaths {

	/**
	 * One XPath for the elements of all examples (first XPath of each): steps in which the examples
	 * differ lose their position, or become * when the names differ too; examples of unlike depth
	 * are joined as a union. Null without XPaths.
	 */
	public static String commonXPath(Set<Selection> examples) {
		Set<String> paths = new LinkedHashSet<String>();
		for (List<String> xpaths : WebQueryHelper.collectXPaths(examples))
			if (!xpaths.isEmpty() && xpaths.get(0) != null)
				paths.add(xpaths.get(0));
		if (paths.isEmpty())
			return null;
		List<String[]> steps = new ArrayList<String[]>();
		for (String path : paths) {
			// The -1 limit keeps empty parts. "/html[1]/body[1]" gives "", "html[1]", "body[1]",
			// so joining restores the leading slash.
			String[] s = path.split("/", -1);
			if (!steps.isEmpty() && steps.get(0).length != s.length)
				return Joiner.on(" | ").join(paths);
			steps.add(s);
		}
		String[] common = steps.get(0).clone();
		for (String[] s : steps.subList(1, steps.size()))
			for (int i = 0; i < common.length; i++)
				if (!common[i].equals(s[i]))
					common[i] = name(common[i]).equals(name(s[i])) ? name(s[i]) : "*";
		return Joiner.on("/").join(Arrays.asList(common));
	}

	private static String name(String step) {
		int p = step.indexOf('[');
		return p < 0 ? step : step.substring(0, p);
	}

	/**
	 * The example's XPath made to evaluate against the document element of its result HTML: page
	 * XPaths (from /html) stay as they are, field XPaths (isColumn) are made relative to the result
	 * element.
	 */
	public static String adjustXPath(boolean isColumn, String exampleXPath) {
		// "/td[2]" becomes "./td[2]". Paths already relative or from /html are left as they are.
		if (!isColumn || exampleXPath.startsWith(".") || exampleXPath.startsWith("/html"))
			return exampleXPath;
		return "." + exampleXPath;
	}
}
