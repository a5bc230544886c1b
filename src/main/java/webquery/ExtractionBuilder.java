/*
 * Turns a set of user selections from result HTML into a regular expression that extracts the
 * selected values. buildExtraction first widens each selection with expandSelection, which copies
 * it, parses its result HTML, and takes the HTML of the nearest xPath-matched ancestor into its
 * context and selected text. buildRegex then turns the widened selections into Example objects and
 * runs RegExpGen with a row or column strategy tuned per ExtractionMode. In COLUMN mode,
 * selections with no context fall back to resolveDuplicates.
 */
package webquery;

import welrorex.ColumnRegexStrategy;
import welrorex.RegExpGen;
import welrorex.RegExpGen.Example;
import welrorex.RowRegexStrategy;

import regex.RegexEscaper;

import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.syvifen.builder.data.Selection;

import xpath.XPathEvaluator;
import xpath.XPathException;

import html.HtmlParser;

import dom.NodeSerializer;

import json.JsonMapper;

import webquery.WebQueryHelper.ExtractionMode;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExtractionBuilder {
	private static final Logger log = LoggerFactory.getLogger(ExtractionBuilder.class);
	/**
	 * Shared by expandSelection for compiling XPaths; resolveDuplicates builds its own evaluator
	 * instead.
	 */
	private static final XPathEvaluator xpath = new XPathEvaluator();
	/**
	 * Used by expandSelection to deep-copy each selection before editing it.
	 */
	private static final JsonMapper json = new JsonMapper();

	/**
	 * Returns the regex or null. Context counts as present once any expanded selection has a
	 * non-empty before or after. Without context and without fixedRegex, COLUMN mode defers to
	 * resolveDuplicates and other modes return null. Generation is forced only in OTHER mode, and
	 * an ExtractionException becomes null.
	 */
	@SuppressWarnings("boxing")
	public final String buildExtraction(final String xPath, final Set<Selection> selections, final ExtractionMode mode, final String fixedRegex) {
		Set<Selection> expandedSelections = Sets.newHashSet();
		for (Selection sel : selections)
			expandedSelections.add(this.expandSelection(xPath, sel, mode));

		if (fixedRegex == null) {
			boolean safe = false;
			for (Selection sel : expandedSelections)
				if (sel.getBefore() != null && !sel.getBefore().isEmpty()) {
					safe = true;
					break;
				} else if (sel.getAfter() != null && !sel.getAfter().isEmpty()) {
					safe = true;
					break;
				}
			if (!safe)
				return mode == ExtractionMode.COLUMN ? this.resolveDuplicates(expandedSelections, xPath) : null;
		}
		try {
			return this.buildRegex(expandedSelections, mode, fixedRegex, mode == ExtractionMode.OTHER);
		} catch (ExtractionException e) {}

		return null;
	}

	/**
	 * Groups selections by result HTML and only checks pages that produced exactly one selection.
	 * The first such page whose document matches xPath more than once forces a COLUMN build. For
	 * example, one context-free selection on a page with three matching rows still gets a regex. A
	 * parse failure gives null, and so does the case where no page qualifies.
	 */
	@SneakyThrows
	private String resolveDuplicates(final Set<Selection> expandedSelections, final String xPath) {
		Multimap<String, Selection> multimap = ArrayListMultimap.create();
		for (Selection sel : expandedSelections)
			multimap.put(sel.getResultHTML(), sel);
		for (Map.Entry<String, Collection<Selection>> entry : multimap.asMap().entrySet()) {
			if (entry.getValue().size() > 1)
				continue;
			XPathEvaluator eval = new XPathEvaluator();
			Document doc = parseResultHtml(entry.getValue().iterator().next());
			if (doc == null)
				return null;
			NodeList nodes = XPathEvaluator.selectNodes(eval.compile(xPath), doc.getDocumentElement());
			if (nodes.getLength() > 1)
				try {
					return this.buildRegex(expandedSelections, ExtractionMode.COLUMN, null, true);
				} catch (ExtractionException e) {
					return null;
				}
		}
		return null;
	}

	/**
	 * Null or empty input gives null, and null selections are skipped. haventActualDelimiter stays
	 * true only while every example has blank context outside OTHER mode.
	 */
	private String buildRegex(final Collection<Selection> expandedSelections, final ExtractionMode mode, final String fixedRegex, final boolean force) throws ExtractionException {
		if (expandedSelections == null || expandedSelections.size() == 0)
			return null;
		Set<Example> examples = Sets.newHashSet();
		boolean haventActualDelimiter = true;
		for (Selection sel : expandedSelections) {
			if (sel == null)
				continue;

			String tmpBefore = sel.getBefore();
			String tmpAfter = sel.getAfter();

			String before = null;
			String after = null;
			if (mode == ExtractionMode.OTHER) {
				before = stripLeadingSpaces(tmpBefore);
				after = stripTrailingSpaces(tmpAfter);
				haventActualDelimiter = false;
			} else {
				boolean beforeBlank = isBlankText(tmpBefore);
				boolean afterBlank = isBlankText(tmpAfter);

				// Context made only of tags and whitespace carries no delimiter, so both sides are
				// emptied instead of trimmed.
				if (beforeBlank && afterBlank) {
					before = "";
					after = "";
				} else {
					before = stripLeadingSpaces(tmpBefore);
					after = stripTrailingSpaces(tmpAfter);
					haventActualDelimiter = false;
				}
			}

			examples.add(new Example(before, after, sel.getSelectedHTML()));
		}

		// When every example has only blank context, no regex is built unless the caller forced
		// generation with force.
		if (!force && haventActualDelimiter)
			return null;
		RegExpGen welroRex = null;
		if (mode == ExtractionMode.ROW)
			welroRex = new RegExpGen(new RowRegexStrategy(), examples);
		else
			welroRex = new RegExpGen(new ColumnRegexStrategy(), examples);

		welroRex.fixedRegex = fixedRegex;

		// Calculate whether duplicates exist in the examples
		Set<String> chars = Sets.newHashSet();
		for (Example e : examples)
			chars.add(e.before + e.selected + e.after);
		// Distinct examples can still spell the same text: before "ab" with selected "c" and
		// before "a" with selected "bc" both give "abc". A smaller string set then turns
		// lookbehind on and leniency off for COLUMN.
		boolean containsDuplicates = examples.size() != chars.size();

		// ROW and COLUMN need at least two supporting examples, while OTHER accepts one and
		// matches whole text unless a fixed regex is set.
		switch (mode) {
			case ROW:
				welroRex.lookbehind = true;
				welroRex.lenient = false;
				welroRex.wholeText = false;
				welroRex.minSupport = 2;
				break;
			case COLUMN:
				welroRex.lookbehind = containsDuplicates;
				welroRex.lenient = !containsDuplicates;
				welroRex.wholeText = false;
				welroRex.minSupport = 2;
				break;
			case OTHER:
				welroRex.lookbehind = false;
				welroRex.lenient = true;
				welroRex.wholeText = fixedRegex == null;
				welroRex.minSupport = 1;
				break;
			default:
				throw new IllegalArgumentException("Unknown " + mode);
		}
		welroRex.strictMode = false;
		welroRex.force = force;

		String regex = welroRex.generate();
		// A failed run with real context falls back to fixedRegex or throws. A forced run on
		// blank-only context simply returns null.
		if (regex == null && !haventActualDelimiter) {
			if (fixedRegex != null)
				return fixedRegex;
			throw new ExtractionException();
		}

		return regex;
	}

	/**
	 * Returns the copy unchanged in any of these cases: there is no result HTML, it does not
	 * parse, xPath matches the node itself, no matched ancestor exists, or the marker split fails.
	 * Otherwise the ancestor's serialized children become the context around the node.
	 */
	@SuppressWarnings("boxing")
	@SneakyThrows
	private Selection expandSelection(final String xPath, final Selection sel, final ExtractionMode mode) {
		Selection selection = json.deepCopy(sel);
		String resultHTML = selection.getResultHTML();

		if (resultHTML == null)
			return selection;

		Document doc = parseResultHtml(selection);
		if (doc == null)
			return selection;

		try {
			NodeList nodes = XPathEvaluator.selectNodes(xpath.compile(xPath), doc.getDocumentElement());
			boolean isColumn = mode == ExtractionMode.COLUMN;

			String xpathStr = ExampleXPaths.adjustXPath(isColumn, selection.getXpaths().get(0));
			Node node = XPathEvaluator.selectNode(xpath.compile(xpathStr), doc.getDocumentElement());

			xpathStr = ExampleXPaths.adjustXPath(isColumn, (selection.getOuterXPaths() == null ? selection.getXpaths() : selection.getOuterXPaths()).get(0));
			Node outerNode = XPathEvaluator.selectNode(xpath.compile(xpathStr), doc.getDocumentElement());

			// Counts parent steps from the selected node up to its outer node. With no context at
			// all, 0 is raised to 1 so that one enclosing tag pair is still taken in.
			int depthDiff = 0;
			Node m = node;
			while (!m.equals(outerNode)) {
				depthDiff++;
				m = m.getParentNode();
			}
			if (depthDiff == 0 && Strings.isNullOrEmpty(selection.getAfter()) && Strings.isNullOrEmpty(selection.getBefore()))
				depthDiff = 1;

			// Search for ancestor that will deliminate rows/cols uniquely
			// Nothing to expand if the node itself is matched by xPath
			int length = nodes.getLength();
			for (int i = 0; i < length; i++) {
				Node prospectiveDescendant = nodes.item(i);
				if (prospectiveDescendant.equals(node))
					return selection;
			}

			// Find a node matched by xPath that is an ancestor of the node
			Node ancestor = null;
			length = nodes.getLength();
			// Every match is tried, so when several are ancestors of the node, the last one in the
			// list wins.
			for (int i = 0; i < length; i++) {
				Node prospectiveDescendant = nodes.item(i);
				Node tmp = node;
				while (tmp != null) {
					if (tmp.equals(prospectiveDescendant)) {
						ancestor = prospectiveDescendant;
						break;
					}
					tmp = tmp.getParentNode();
				}
			}

			if (ancestor == null) {
				log.error("Cannot find ancestor");
				return selection;
			}

			// Serialize the ancestor's children, marking the position of the node
			NodeSerializer serializer = new NodeSerializer();
			StringBuilder html = new StringBuilder();
			serializer.serialize(html, ancestor.getChildNodes(), false, node, false);

			List<String> result = ImmutableList.copyOf(Arrays.asList(html.toString().split(NodeSerializer.MARKER)));

			// Exactly two parts are needed; a missing or repeated marker leaves the selection as
			// it was.
			if (result.size() != 2) {
				log.warn("Ancestor search failed!");
				return selection;
			}

			String newBefore = result.get(0);
			String newAfter = result.get(1);

			// Move the enclosing opening and closing tags into the selected HTML
			for (int i = 0; i < depthDiff; i++) {
				// Each pass moves the last tag start in newBefore and the first tag end in
				// newAfter. With "<td><b>", "</b></td>" and depthDiff 1, selected x becomes
				// "<b>x</b>", leaving "<td>" and "</td>".
				int s = newBefore.lastIndexOf("<");
				int e = newAfter.indexOf(">");

				selection.setSelectedHTML(newBefore.substring(s) + selection.getSelectedHTML() + newAfter.substring(0, e + 1));
				newBefore = newBefore.substring(0, s);
				newAfter = newAfter.substring(e + 1);
			}

			// Extend the selection's context with the remaining surrounding HTML
			selection.setBefore(newBefore + Strings.nullToEmpty(selection.getBefore()));
			selection.setAfter(Strings.nullToEmpty(selection.getAfter()) + newAfter);
		} catch (XPathException xpe) {
			throw xpe;
		}

		return selection;
	}

	/**
	 * Parses the selection's result HTML, retrying with it wrapped in a root element.
	 */
	public static Document parseResultHtml(Selection selection) {
		// Only a RuntimeException triggers the wrapped retry. If the retry fails too, the first
		// error is logged and null is returned.
		try {
			return new HtmlParser().parse(selection.getResultHTML());
		} catch (RuntimeException e) {
			try {
				return new HtmlParser().parse("<elt>" + selection.getResultHTML() + "</elt>");
			} catch (Exception e1) {
				log.error("ERROR", e);
			}
		}

		return null;
	}

	/**
	 * Removes only leading ' ' characters, not tabs or newlines, and maps null to "". For "  ab"
	 * the index climbs from -1 to 1, giving "ab"; all-space input gives "".
	 */
	@SuppressWarnings("boxing")
	private static String stripLeadingSpaces(final String s) {
		if (s == null || s.length() == 0)
			return "";

		int index = -1;
		while (index < s.length() - 1 && s.charAt(index + 1) == ' ')
			index++;

		if (index < 0)
			return s;
		return s.substring(index + 1);
	}

	/**
	 * For "ab  " the index falls from 4 to 2, giving "ab". Null, empty or all-space input gives
	 * "".
	 */
	@SuppressWarnings("boxing")
	private static String stripTrailingSpaces(final String s) {
		if (s == null || s.length() == 0)
			return "";

		int index = s.length();
		while (index > 0 && s.charAt(index - 1) == ' ')
			index--;

		if (index <= 0)
			return "";
		if (index == s.length())
			return s;
		return s.substring(0, index);
	}

	private static final RegexEscaper whitespace = new RegexEscaper("\\s+");
	private static final RegexEscaper tagPattern = new RegexEscaper("<.*?>");

	/**
	 * Text is blank when it is null, or when nothing is left after removing tag matches and then
	 * whitespace matches. So "<br/>" followed by a newline is blank, while "<b>x</b>" is not.
	 */
	private static boolean isBlankText(final String s) {
		return s == null || whitespace.replaceAll(tagPattern.replaceAll(s, ""), "").length() == 0;
	}
}
