/*
 * Compiles a WebQueryUncompiledConfiguration built from selection examples on a small fruit table,
 * then runs the result through the parser's page extraction. Selections are built the way the
 * builder page script sends them, compile uses a fresh ConfigurationCompiler, and extract calls
 * Parser.getPage by reflection. The tests check the generalized row XPath, field values, the
 * total-results count, and the regexp for items within one text node. They also check that null
 * context equals empty context, that a previous CompilationOutput is reused, that error examples
 * work, and that rows inside one element are cut by a row regexp.
 */
package webquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import compiler.CompilerContext;

import json.JsonMapper;

import parsing.DocumentParser;

import com.syvifen.builder.api.builder.Parser;
import com.syvifen.builder.data.ResultField;
import com.syvifen.builder.data.Selection;
import com.syvifen.builder.data.WebQueryUncompiledConfiguration;
import com.syvifen.data.Page;
import com.syvifen.scraper.data.CompiledScraper;
import com.syvifen.scraper.data.Scraper;
import com.syvifen.scraper.stage.config.data.SimpleScraperPipelineStageConfig;
import webquery.ConfigurationCompiler.CompilationOutput;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class ConfigurationCompilerTest {
	/**
	 * Each entry holds the slug used in the link path, the shown name, the price, and
	 * comma-separated tags.
	 */
	static final String[][] FRUIT = { { "apple", "Apple", "1.20", "red, sweet" }, { "pear", "Pear", "0.90", "green, soft" },
			{ "plum", "Plum", "2.10", "purple, sour, ripe" } };
	/**
	 * PAGE starts its table with a header row, so the fruit rows are tr[2] to tr[4]; its paragraph
	 * holds 17, the results-count example.
	 */
	static final String PAGE;
	static {
		StringBuilder page = new StringBuilder("<html><head><title>Fruit</title></head><body>\n<p>Showing 3 of 17 fruits</p>\n"
				+ "<table><tbody>\n<tr><th>Name</th><th>Price</th><th>Tags</th></tr>\n");
		for (String[] f : FRUIT)
			page.append(row(f)).append('\n');
		PAGE = page.append("</tbody></table></body></html>").toString();
	}

	static String row(String[] f) {
		return "<tr><td><a href=\"/f/" + f[0] + "\">" + f[1] + "</a></td><td>" + f[2] + "</td><td>" + f[3] + "</td></tr>";
	}

	/**
	 * A selection as the builder page script sends it: the selected part of the container (the
	 * inner HTML of the element at xpath), the result HTML and the xpath of the element in it.
	 */
	static Selection sel(String resultHTML, String xpath, String container, String selected) {
		Selection s = new Selection();
		// indexOf takes the first occurrence, so selected must occur in container (otherwise at is
		// -1 and substring throws); for example container "red, sweet" with selected "sweet" gives
		// before "red, " and after "".
		int at = container.indexOf(selected);
		s.setBefore(container.substring(0, at));
		s.setAfter(container.substring(at + selected.length()));
		s.setSelectedHTML(selected);
		s.setResultHTML(resultHTML);
		s.setXpaths(Arrays.asList(xpath));
		return s;
	}

	static ResultField field(String property, String type, Selection... examples) {
		ResultField f = new ResultField();
		f.setProperty(property);
		f.setType(type);
		f.setExamples(Arrays.asList(examples));
		return f;
	}

	static WebQueryUncompiledConfiguration configuration() {
		WebQueryUncompiledConfiguration uc = new WebQueryUncompiledConfiguration();
		LinkedHashSet<Selection> rows = new LinkedHashSet<Selection>();
		// Only apple and pear are given as examples; plum, the third row, has to be found by the
		// generalized XPath.
		for (int i = 0; i < 2; i++) {
			// Strips the surrounding tr tags so the selection is the row's inner HTML.
			String inner = row(FRUIT[i]).replaceAll("^<tr>|</tr>$", "");
			rows.add(sel(PAGE, "/html[1]/body[1]/table[1]/tbody[1]/tr[" + (i + 2) + "]", inner, inner));
		}
		uc.setResultExamples(rows);
		String apple = row(FRUIT[0]), pear = row(FRUIT[1]), link = "<a href=\"/f/apple\">Apple</a>";
		// Field example XPaths are relative to a row, and each field example's result HTML is that
		// row alone.
		uc.setResultFields(Arrays.asList(field("name", "STRING", sel(apple, "/td[1]", link, link)),
				field("link", "URL", sel(apple, "/td[1]/a[1]", "Apple", "Apple")),
				field("price", "STRING", sel(apple, "/td[2]", "1.20", "1.20")),
				field("tags", "STRING", sel(apple, "/td[3]", "red, sweet", "red"), sel(apple, "/td[3]", "red, sweet", "sweet"),
						sel(pear, "/td[3]", "green, soft", "green"), sel(pear, "/td[3]", "green, soft", "soft"))));
		// The count example selects 17 within the paragraph, not the whole text.
		uc.setResultsCountExamples(new LinkedHashSet<Selection>(Arrays.asList(sel(PAGE, "/html[1]/body[1]/p[1]", "Showing 3 of 17 fruits", "17"))));
		return uc;
	}

	static CompilationOutput compile(CompilationOutput previous, WebQueryUncompiledConfiguration uc) throws Exception {
		return new ConfigurationCompiler(new CompilerContext()).compile(previous, uc);
	}

	/** Parser.getPage as recording.extractPage calls it (package-private there). */
	static Page extract(String html, CompilationOutput out) throws Exception {
		Document dom = DocumentParser.parse(html, false);
		// Taking getDeclaredConstructors()[0] relies on the nested class having one constructor
		// that takes, in this order, an id, null, the page number, the URL, the DOM and the
		// compiled configuration.
		Constructor<?> pp = Class.forName("com.syvifen.builder.api.builder.Parser$ParseParameter").getDeclaredConstructors()[0];
		pp.setAccessible(true);
		Method getPage = Parser.class.getDeclaredMethod("getPage", pp.getDeclaringClass(), CompiledScraper.class, Scraper.QueryType.class);
		getPage.setAccessible(true);
		return (Page) getPage.invoke(new Parser(), pp.newInstance(UUID.randomUUID(), null, 1, "http://shop.test/list", dom, out.compiledConfiguration),
				out.compiledScraper, out.compiledConfiguration.getQueryType());
	}

	@Test
	void compiledExamplesExtractTheirRowsAndFields() throws Exception {
		CompilationOutput out = compile(null, configuration());
		// The tr index is dropped, so the single XPath covers all three rows, plum included.
		assertEquals(Arrays.asList("/html[1]/body[1]/table[1]/tbody[1]/tr"), out.compiledConfiguration.getExtraction().getResultXPaths());
		assertNull(out.compiledConfiguration.getExtraction().getResultRegexp());
		// data holds the very same uncompiled configuration object.
		assertSame(out.uncompiledConfiguration, out.data);

		Page page = extract(PAGE, out);
		assertNull(page.getError(), String.valueOf(page.getError()));
		List<Map<String, Object>> results = page.getResults();
		assertEquals(FRUIT.length, results.size(), String.valueOf(results));
		for (int i = 0; i < FRUIT.length; i++) {
			assertEquals(FRUIT[i][1], results.get(i).get("name"));
			assertEquals("http://shop.test/f/" + FRUIT[i][0], results.get(i).get("link"));
			assertEquals(FRUIT[i][2], results.get(i).get("price"));
		}
		// The total comes from the count example, parsed as a Long.
		assertEquals(Long.valueOf(17), page.getTotalResults());
		assertEquals("Fruit", page.getTitle());
	}

	@Test
	void examplesInsideOneTextNodeGiveARegexpWhoseGroupOneYieldsEachItem() throws Exception {
		String regexp = null;
		// Each stage's configuration is converted through JsonMapper; only the tags stage may
		// carry a regexp.
		for (Scraper.PipelineStageConfig stage : compile(null, configuration()).compiledConfiguration.getExtraction().getResultPipeline()) {
			SimpleScraperPipelineStageConfig cfg = new JsonMapper().convert(stage.getConfiguration(), SimpleScraperPipelineStageConfig.class);
			if (cfg.getProperty().equals("tags"))
				regexp = cfg.getRegexp();
			else
				assertNull(cfg.getRegexp(), cfg.getProperty());
		}
		assertNotNull(regexp);
		for (String[] f : FRUIT) {
			List<String> items = new ArrayList<String>();
			// Collects group 1 of every match, trimmed, and compares it with split(", "); "purple,
			// sour, ripe" must give three items even though each example row had two.
			for (Matcher m = Pattern.compile(regexp).matcher(f[3]); m.find();)
				items.add(m.group(1).trim());
			assertEquals(Arrays.asList(f[3].split(", ")), items, regexp);
		}
	}

	@Test
	void exampleWithNullContextCompilesAsWithEmptyContext() throws Exception {
		WebQueryUncompiledConfiguration uc = configuration();
		// Index 2 is the price field, and iterator().next() takes its only example.
		Selection price = uc.getResultFields().get(2).getExamples().iterator().next();
		price.setBefore(null);
		price.setAfter(null);
		// The reference is compiled from a fresh configuration, because uc's price example has
		// been changed.
		assertEquals(compile(null, configuration()).compiledConfiguration.getExtraction(), compile(null, uc).compiledConfiguration.getExtraction());
	}

	@Test
	void previousOutputIsReusedUnlessFullRecompile() throws Exception {
		CompilationOutput first = compile(null, configuration());
		// Compiling the same input against the previous output returns that same object.
		assertSame(first, compile(first, configuration()));
		WebQueryUncompiledConfiguration changed = configuration();
		changed.setJavascriptDisabled(true);
		// A playback-only change, turning JavaScript off, keeps the compiled scraper but yields a
		// new compiled configuration.
		CompilationOutput second = compile(first, changed);
		assertSame(first.compiledScraper, second.compiledScraper);
		assertEquals(true, second.compiledConfiguration.getPlayback().isJavascriptDisabled());
		ConfigurationCompiler full = new ConfigurationCompiler(new CompilerContext());
		// fullRecompile makes the compiler rebuild rather than reuse, and the extraction it
		// rebuilds is equal to the first.
		full.fullRecompile = true;
		assertEquals(first.compiledConfiguration.getExtraction(), full.compile(first, configuration()).compiledConfiguration.getExtraction());
	}

	@Test
	void errorExamplesMarkPagesWithTheirMessageOnly() throws Exception {
		String error = "<html><head><title>Fruit</title></head><body><p>Service unavailable</p></body></html>";
		WebQueryUncompiledConfiguration uc = configuration();
		uc.setErrorExamples(new LinkedHashSet<Selection>(Arrays.asList(sel(error, "/html[1]/body[1]/p[1]", "Service unavailable", "Service unavailable"))));
		CompilationOutput out = compile(null, uc);
		// The error page is flagged SearchException, while the normal page still has no error and
		// all three rows.
		assertEquals(Page.ErrorType.SearchException, extract(error, out).getErrorType());
		assertNull(extract(PAGE, out).getError());
		assertEquals(FRUIT.length, extract(PAGE, out).getResults().size());
	}

	@Test
	void rowsInsideOneElementAreCutByTheRowRegexp() throws Exception {
		// Four rows sit in one div, separated by br; the examples select Pear and Plum within that
		// div's inner HTML.
		String rows = "<b>Apple</b> 1.20<br/><b>Pear</b> 0.90<br/><b>Plum</b> 2.10<br/><b>Fig</b> 3.00<br/>";
		String page = "<html><head><title>Fruit</title></head><body><div>" + rows + "</div></body></html>";
		WebQueryUncompiledConfiguration uc = new WebQueryUncompiledConfiguration();
		uc.setResultExamples(new LinkedHashSet<Selection>(Arrays.asList(sel(page, "/html[1]/body[1]/div[1]", rows, "<b>Pear</b> 0.90"),
				sel(page, "/html[1]/body[1]/div[1]", rows, "<b>Plum</b> 2.10"))));
		// The field example's result HTML wraps one row in a row element, and the field XPath is
		// relative to it.
		String pear = "<row><b>Pear</b> 0.90</row>";
		uc.setResultFields(Arrays.asList(field("name", "STRING", sel(pear, "/b[1]", "Pear", "Pear"))));
		CompilationOutput out = compile(null, uc);
		assertNotNull(out.compiledConfiguration.getExtraction().getResultRegexp());
		List<Object> names = new ArrayList<Object>();
		for (Map<String, Object> result : extract(page, out).getResults())
			names.add(result.get("name"));
		// Extraction must yield exactly the two example rows in page order, with Apple and Fig not
		// among them.
		assertEquals(Arrays.asList("Pear", "Plum"), names);
	}
}
