/*
 * Holds Lombok value classes carrying extraction inputs and results, plus static helpers around
 * ExtractionBuilder. extract derives a common XPath for the examples through ExampleXPaths, then
 * asks ExtractionBuilder for an OTHER-mode regex, passing targetRegexp as the fixed regex.
 */
package webquery;

import com.google.common.collect.Sets;
import com.syvifen.builder.data.Selection;
import com.syvifen.scraper.data.Scraper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("deprecation")
public class WebQueryHelper {
	static final Logger log = LoggerFactory.getLogger(WebQueryHelper.class);

	@EqualsAndHashCode
	@ToString
	@AllArgsConstructor
	@NoArgsConstructor
	public static final class GetResultExtractionParameter {
		Set<Selection> examples;
		private Set<Selection> errorExamples;
		private Set<Selection> noResults;
		private Set<Selection> resultsCount;
	}

	@EqualsAndHashCode
	@ToString
	@AllArgsConstructor
	@NoArgsConstructor
	public static final class MultipleResultsFieldExtractionParameter {
		@Deprecated
		private String resultRegExp;

		Collection<Selection> examples;
		String regExp;
	}

	/**
	 * Result of extract. regExp is null when no regex could be built, and extract always leaves
	 * lazyImageXPath null.
	 */
	@EqualsAndHashCode
	@ToString
	@AllArgsConstructor
	public static final class Extraction {
		final String xPath;
		final String regExp;
		final String lazyImageXPath;
	}

	@EqualsAndHashCode
	@ToString
	@AllArgsConstructor
	public static final class GetUnionExtractionParameter {
		final Collection<Selection> examples;
		final String targetRegexp;
	}

	/**
	 * Duplicate examples collapse in the hash set. An empty set yields an Extraction with all
	 * fields null.
	 */
	public static Extraction extract(final GetUnionExtractionParameter p) {
		final Set<Selection> examples = Sets.newHashSet(p.examples);
		if (examples == null || examples.size() == 0) {
			return new Extraction(null, null, null);
		}

		new ExampleXPaths();
		final String typedXpath = ExampleXPaths.commonXPath(examples);

		ExtractionBuilder ex = new ExtractionBuilder();
		ExtractionMode mode = ExtractionMode.OTHER;

		String re = ex.buildExtraction(typedXpath, examples, mode, p.targetRegexp);

		return new Extraction(typedXpath, re, null);
	}

	/**
	 * Selections with null XPath lists are skipped, so result indices need not line up with the
	 * input.
	 */
	static List<List<String>> collectXPaths(final Collection<Selection> sels) {
		List<List<String>> result = new ArrayList<List<String>>();
		for (Selection sel : sels)
			if (sel.getXpaths() != null)
				result.add(sel.getXpaths());
		return result;
	}

	/**
	 * Same skipping rule as collectXPaths, applied to lazy-image XPath lists.
	 */
	static List<List<String>> collectLazyImageXPaths(final Collection<Selection> sels) {
		List<List<String>> result = new ArrayList<List<String>>();
		for (Selection sel : sels)
			if (sel.getLazyImageXPaths() != null)
				result.add(sel.getLazyImageXPaths());
		return result;
	}

	/**
	 * Null or any other prefix gives HTML, so "json-items" maps to JSON and "JSON-items" to HTML.
	 */
	public static Scraper.QueryType queryTypeOf(final String typedQuery) {
		if (typedQuery == null)
			return Scraper.QueryType.HTML;
		else if (typedQuery.startsWith("json-"))
			return Scraper.QueryType.JSON;
		else if (typedQuery.startsWith("xml-"))
			return Scraper.QueryType.XML;
		else
			return Scraper.QueryType.HTML;
	}

	/**
	 * ExtractionBuilder uses the row strategy only for ROW, and buildExtraction forces generation
	 * only for OTHER.
	 */
	public static enum ExtractionMode {
		OTHER, COLUMN, ROW
	}
}
