/*
 * Tests URL template expansion and template generation from example URLs. TemplateProcessor fills
 * {page}, {offset} and named values into a URL. Templates builds data and crawl templates from
 * examples, and these are turned into regular expressions through CrawlConfigConverter so other
 * URLs can be matched against them.
 */
package template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.crawl.CrawlConfig;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.syvifen.sandcrawler.data.CrawlerConfig;

import converter.CrawlConfigConverter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class TemplatesTest {

	@Test
	void expandsPageOffsetAndValues() {
		String template = "http://shop.test/list?page={page}&from={offset}&q={q}";
		// as recording.goAndCapture does: page 1, offset 0, no values
		assertEquals("http://shop.test/list?page=1&from=0&q=",
				new TemplateProcessor("", 1, 0, null, Collections.<String, Object>emptyMap()).process(template, null));
		// Values are form-encoded, so the space in red apples becomes +.
		assertEquals("http://shop.test/list?page=3&from=20&q=red+apples",
				new TemplateProcessor("", 3, 20, null, ImmutableMap.of("q", "red apples")).process(template, null));
		// A URL with no placeholders comes back unchanged, even with a null value map.
		assertEquals("http://shop.test/plain", new TemplateProcessor("", 1, 0, null, null).process("http://shop.test/plain", null));
	}

	/** Templates as the crawler reads them (CrawlerApi.formConfig → CrawlConfigConverter). */
	private static CrawlConfig crawl(List<String> urls) {
		// Uses the generated templates and the examples as start URLs, so the regexps are checked
		// as the crawler would build them.
		CrawlerConfig config = new CrawlerConfig();
		config.setDataTemplate(Collections.singleton(Templates.dataTemplate(urls)));
		config.setCrawlTemplate(Collections.singleton(Templates.crawlTemplate(urls)));
		config.setStartUrls(ImmutableSet.copyOf(urls));
		return CrawlConfigConverter.toCrawlConfig(config);
	}

	@Test
	void dataAndCrawlTemplatesMatchPagesLikeTheExamples() {
		List<String> urls = Arrays.asList("http://shop.test/fruit/apple?id=1", "http://shop.test/fruit/pear?id=22");
		// The path segment that differs becomes {part1}, and the query value that differs is named
		// after its parameter, {id}.
		assertEquals("http://shop.test/fruit/{part1}?id={id}", Templates.dataTemplate(urls));
		CrawlConfig cfg = crawl(urls);
		for (String url : urls) {
			assertTrue(cfg.dataUrlRegexp.matcher(url).matches(), url);
			assertTrue(cfg.crawlUrlRegexp.matcher(url).matches(), url);
		}
		// A new value in the same two positions matches the data regexp.
		assertTrue(cfg.dataUrlRegexp.matcher("http://shop.test/fruit/plum?id=7").matches());
		// A deeper path, another host, or another path shape must not match.
		for (String other : Arrays.asList("http://shop.test/list?page=2", "http://shop.test/fruit/plum/x?id=7", "http://other.test/fruit/apple?id=1"))
			assertFalse(cfg.dataUrlRegexp.matcher(other).matches(), other);
		// The crawl regexp is wider: it takes another page on the same host but not the same path
		// on another host.
		assertTrue(cfg.crawlUrlRegexp.matcher("http://shop.test/list?page=2").matches());
		assertFalse(cfg.crawlUrlRegexp.matcher("http://other.test/list?page=2").matches());
	}

	@Test
	void oneExampleOpensItsNumbersAndUnlikeShapesShareTheirStart() {
		// With one example, the numeric segment is opened as {part1}; with examples of different
		// depth, the template keeps their shared start and ends in {any}.
		assertEquals("http://shop.test/item/{part1}/reviews", Templates.dataTemplate(Arrays.asList("http://shop.test/item/123/reviews")));
		assertEquals("http://shop.test/a/{any}", Templates.dataTemplate(Arrays.asList("http://shop.test/a/1", "http://shop.test/a/b/2")));
	}
}
