/*
 * These tests build a stored example page with two rows and run it back through RegressionFormer
 * with the shop scraper and config from ParserTest. They then check the status it reports. check
 * wraps one page as the only multi example, and the last test passes pages straight to
 * checkForPageRegression. In every case only the second row's name varies: "Pear & co" is expected
 * to match what extraction yields, and "Plum" is expected not to.
 */
package com.syvifen.builder.api.builder;

import static org.junit.jupiter.api.Assertions.*;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.syvifen.builder.api.builder.data.QueryRegression;
import com.syvifen.builder.api.builder.data.RegressionStatus;
import com.syvifen.builder.api.builder.data.Regressions;
import com.syvifen.builder.data.QueryExample;
import com.syvifen.builder.data.QueryExamples;
import com.syvifen.data.Page;
import com.syvifen.scraper.data.Playback;
import com.syvifen.scraper.data.Scraper;
import com.syvifen.scraper.data.WebQueryConfiguration;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import scraper.ScraperCompiler;

/**
 * Stored example pages are extracted again and compared with their stored rows.
 */
public class RegressionFormerTest {

    /** A stored page as the extractor page keeps it: dates as epoch numbers. */
    static Page stored(String secondName) {
        // The first row holds a fractional price and an epoch-millisecond date; the second has no
        // date and an integer price, so only its name differs between the cases.
        Page p = new Page();
        p.setPageUrl("http://shop.test/list/");
        p.setSource(ParserTest.SHOP);
        p.setTotalResults(1234L);
        p.setResults(Arrays.<Map<String, Object>>asList(
                ImmutableMap.<String, Object>of("name", "Apple", "price", 1234.5, "date", 1580688000000L),
                ImmutableMap.<String, Object>of("name", secondName, "price", 7)));
        return p;
    }

    /**
     * The compiled config gets a fresh Playback, and the page becomes the single page of the
     * single multi example. The zero example is never set, which is why the unchanged case expects
     * getZero() to be null.
     */
    static Regressions check(Page page) throws Exception {
        Scraper s = ParserTest.shopScraper();
        WebQueryConfiguration config = ParserTest.config(s);
        config.setPlayback(new Playback());
        QueryExample example = new QueryExample();
        example.setPages(Arrays.asList(page));
        QueryExamples examples = new QueryExamples();
        examples.setMulti(Arrays.asList(example));
        // The compiled scraper passed here comes from the same Scraper the config was built from,
        // so both describe one extraction.
        return new RegressionFormer().checkForRegression(examples, new Parser(), new ScraperCompiler().compile(s), config);
    }

    @Test
    void unchangedPageIsNoRegression() throws Exception {
        Regressions r = check(stored("Pear & co"));
        assertEquals(RegressionStatus.OK, r.getStatus());
        assertEquals(RegressionStatus.OK, r.getMulti().get(0).getStatus());
        // A page without a regression is represented by a null entry at its index, not by an empty
        // regression object.
        assertNull(r.getMulti().get(0).getPageRegressions().get(0));
        assertNull(r.getZero());
    }

    @Test
    void changedValueIsRegression() throws Exception {
        Regressions r = check(stored("Plum"));
        assertEquals(RegressionStatus.REGRESSION, r.getStatus());
        QueryRegression q = r.getMulti().get(0);
        assertEquals(RegressionStatus.REGRESSION, q.getStatus());
        // Changing one value flags only that field, with a single message, while the status is
        // raised at both the query and the overall level.
        assertEquals(Sets.newHashSet("name"), q.getPageRegressions().get(0).getFields());
        assertEquals(Sets.newHashSet("Field values do not match."), q.getPageRegressions().get(0).getMessages());
    }

    @Test
    void pageExamplesAreCheckedOneByOne() throws Exception {
        Scraper s = ParserTest.shopScraper();
        WebQueryConfiguration config = ParserTest.config(s);
        config.setPlayback(new Playback());
        // Pages are checked directly with the trailing flag false, and one QueryRegression comes
        // back per page in input order, so the unchanged page is OK and the changed one is
        // REGRESSION.
        List<QueryRegression> r = new RegressionFormer().checkForPageRegression(
                Arrays.asList(stored("Pear & co"), stored("Plum")), new Parser(), new ScraperCompiler().compile(s), config, false);
        assertEquals(Arrays.asList(RegressionStatus.OK, RegressionStatus.REGRESSION),
                Arrays.asList(r.get(0).getStatus(), r.get(1).getStatus()));
    }
}
