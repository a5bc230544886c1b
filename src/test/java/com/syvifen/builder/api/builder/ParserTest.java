/*
 * Compiles Scraper definitions with ScraperCompiler and runs Parser.getPage on a parsed HTML
 * document, checking the rows, total count, errors and link rewriting of the page. shopScraper
 * builds a shared pipeline of property stages over the SHOP table, and most tests change one
 * setting of a fresh copy before extracting. extract ties the steps together: compile first, then
 * parse the HTML, then get the page for the given URL.
 */
package com.syvifen.builder.api.builder;

import static org.junit.jupiter.api.Assertions.*;

import com.google.common.collect.ImmutableMap;
import com.syvifen.data.Page;
import com.syvifen.scraper.data.CompiledScraper;
import com.syvifen.scraper.data.Scraper;
import com.syvifen.scraper.data.WebQueryConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import parsing.DocumentParser;
import scraper.ScraperCompiler;
import xpath.XPathException;

/**
 * Extraction of a page's rows through ScraperCompiler and Parser.getPage.
 */
public class ParserTest {

    /**
     * Three rows: the first has a link with two question marks, a price with a thousands separator
     * and a day-first date. The second has a relative link, an entity and an unreadable date, and
     * the third has no link, so its required name is missing.
     */
    public static final String SHOP = "<html><head><title> Shop </title></head><body>"
            + "<p class='count'>Showing 2 of 1,234 items</p><table>"
            + "<tr class='item'><td><a href='/p/1?x=1?y=2' title='First'>Apple</a></td><td>1,234.50</td><td>03/02/2020</td></tr>"
            + "<tr class='item'><td><a href='p/2'>Pear &amp; co</a></td><td>7</td><td>bad date</td></tr>"
            + "<tr class='item'><td></td><td>9</td><td></td></tr>"
            + "</table></body></html>";

    /**
     * Builds a stage's configuration from alternating keys and values; the argument count must be
     * even, or keyValues[i + 1] runs past the array.
     */
    static Scraper.PipelineStageConfig stage(Object... keyValues) {
        Map<String, Object> cfg = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) cfg.put((String) keyValues[i], keyValues[i + 1]);
        return new Scraper.PipelineStageConfig().setConfiguration(cfg);
    }

    public static Scraper shopScraper() {
        Scraper s = new Scraper();
        s.setResultXPaths(Arrays.asList("//tr[@class='item']"));
        s.setTotalResultsXPaths(Arrays.asList("//p[@class='count']"));
        // The group captures digits with commas, e.g. "Showing 2 of 1,234 items" gives "1,234",
        // which the total becomes as 1234.
        s.setTotalResultsRegExp("of ([\\d,]+)");
        s.setErrorXPaths(Arrays.asList("//div[@class='error']"));
        // The fifth stage reads td[9], which no row has, so date falls back to "none" when the
        // DATE stage cannot convert the cell.
        s.setResultPipeline(new ArrayList<>(Arrays.asList(
                stage("property", "name", "xpaths", Arrays.asList("td[1]/a"), "required", true),
                stage("property", "_url", "type", "URL", "xpaths", Arrays.asList("td[1]/a/@href")),
                stage("property", "price", "type", "DOUBLE", "xpaths", Arrays.asList("td[2]")),
                stage("property", "date", "type", "DATE", "format", "dd/MM/yyyy", "timeZone", "UTC", "xpaths", Arrays.asList("td[3]")),
                stage("property", "date", "defaultValue", "none", "xpaths", Arrays.asList("td[9]")))));
        return s;
    }

    static WebQueryConfiguration config(Scraper s) {
        WebQueryConfiguration c = new WebQueryConfiguration();
        c.setExtraction(s);
        return c;
    }

    public static Page extract(Scraper s, String url, String html) throws Exception {
        CompiledScraper compiled = new ScraperCompiler().compile(s);
        // The URL given here is the base that relative links in the rows are resolved against.
        return new Parser().getPage(new Parser.ParseParameter(null, null, 1, url, DocumentParser.parse(html, true), config(s)),
                compiled, Scraper.QueryType.HTML);
    }

    @Test
    void extractsTypedRows() throws Exception {
        Page page = extract(shopScraper(), "http://shop.test/list/index.html", SHOP);

        assertNull(page.getError());
        assertEquals("Shop", page.getTitle());
        assertEquals(1234L, page.getTotalResults());
        List<Map<String, Object>> rows = page.getResults();
        // The third row's first cell is empty, so the required name stage drops the row.
        assertEquals(2, rows.size(), "the row without the required name is dropped");

        Map<String, Object> first = rows.get(0);
        assertEquals("Apple", first.get("name"));
        // made absolute, then every '?' after the first escaped by the URL rewriter
        assertEquals("http://shop.test/p/1?x=1%3Fy=2", first.get("_url"));
        assertEquals("Apple", first.get("_url/_text"));
        assertEquals("First", first.get("_url/_title"));
        // The DOUBLE conversion drops the comma, turning "1,234.50" into 1234.5, and the original
        // text is kept under price/_source.
        assertEquals(1234.5, first.get("price"));
        assertEquals("1,234.50", first.get("price/_source"));
        assertEquals(new Date(1580688000000L), first.get("date"), "3 Feb 2020 UTC");

        Map<String, Object> second = rows.get(1);
        assertEquals("Pear & co", second.get("name"));
        // The relative p/2 resolves against the page's directory /list/.
        assertEquals("http://shop.test/list/p/2", second.get("_url"));
        assertEquals(7.0, second.get("price"));
        assertEquals("none", second.get("date"), "an unconvertible date leaves the default value");
    }

    @Test
    void errorXPathGivesErrorPage() throws Exception {
        // The error div is placed before the table, so the error XPath matches it and no rows are
        // returned.
        Page page = extract(shopScraper(), "http://shop.test/",
                SHOP.replace("<table>", "<div class='error'>Service down</div><table>"));

        assertEquals(Page.ErrorType.SearchException, page.getErrorType());
        assertTrue(page.getError().contains("Service down"), page.getError());
        assertNull(page.getResults());
        assertEquals("http://shop.test/", page.getPageUrl());
    }

    @Test
    void errorRegexpMustMatch() throws Exception {
        Scraper s = shopScraper();
        // The error node is the count paragraph, and it counts as an error only when its text
        // matches the regexp; the message then ends with the matched text.
        s.setErrorXPaths(Arrays.asList("//p[@class='count']"));
        s.setErrorRegexp("(No items)");
        assertNull(extract(s, "http://shop.test/", SHOP).getError());
        assertTrue(extract(s, "http://shop.test/", SHOP.replace("Showing", "No items"))
                .getError().endsWith("No items"));
    }

    @Test
    void badXPathFailsCompilation() {
        Scraper s = shopScraper();
        s.setErrorXPaths(Arrays.asList("//div["));
        assertThrows(XPathException.class, () -> new ScraperCompiler().compile(s));
        Scraper t = shopScraper();
        t.getResultPipeline().add(stage("property", "x", "xpaths", Arrays.asList("td[")));
        assertThrows(XPathException.class, () -> new ScraperCompiler().compile(t));
    }

    @Test
    void noResultsTextGivesEmptyPage() throws Exception {
        Scraper s = shopScraper();
        // With the regexp set, the count paragraph marks an empty page only when its text contains
        // "No items".
        s.setNoResultsXPaths(Arrays.asList("//p[@class='count']"));
        s.setNoResultsRegExp("No items");
        assertEquals(2, extract(s, "http://shop.test/", SHOP).getResults().size());
        Page page = extract(s, "http://shop.test/", SHOP.replace("Showing", "No items"));
        assertEquals(0, page.getResults().size());
        assertNull(page.getError());
        s.setNoResultsRegExp(null);
        assertEquals(0, extract(s, "http://shop.test/", SHOP).getResults().size(), "without a regexp the node alone marks no results");
    }

    @Test
    void postBackLinksBecomePageUrlWithEventArguments() throws Exception {
        Scraper s = shopScraper();
        s.getResultPipeline().remove(0);
        Page page = extract(s, "http://shop.test/list.aspx", SHOP.replace("/p/1?x=1?y=2", "javascript:__doPostBack(\"grid\",\"Page$2\")"));
        // A __doPostBack link becomes the page URL with the target and argument as __EVENTTARGET
        // and __EVENTARGUMENT query parameters.
        assertEquals("http://shop.test/list.aspx?__EVENTTARGET=grid&__EVENTARGUMENT=Page$2", page.getResults().get(0).get("_url"));
    }

    @Test
    void queryLinkOnAPageWithAFragmentKeepsThePage() throws Exception {
        // A link that is only a query drops the page's fragment and keeps its path.
        Page page = extract(shopScraper(), "http://shop.test/list/index.html#top", SHOP.replace("p/2", "?page=2"));
        assertEquals("http://shop.test/list/index.html?page=2", page.getResults().get(1).get("_url"));
    }

    @Test
    void rowsSplitByResultRegexp() throws Exception {
        Scraper s = new Scraper();
        s.setResultXPaths(Arrays.asList("//div[@id='list']"));
        // The regexp cuts the div's HTML into boxes of one b followed by one i, and ignoreFirst
        // drops the Header box.
        s.setResultRegexp("(<b>.*?</b><i>.*?</i>)");
        s.setIgnoreFirst(1);
        s.setResultPipeline(new ArrayList<>(Arrays.asList(
                stage("property", "name", "xpaths", Arrays.asList("b")),
                stage("property", "qty", "type", "INT", "xpaths", Arrays.asList("i"), "regexp", "x(\\d+)"),
                stage("property", "tags", "xpathType", "NODESET", "xpaths", Arrays.asList("b")))));
        Page page = extract(s, "http://shop.test/", "<html><body><div id='list'>"
                + "<b>Header</b><i>x0</i> <b>Apple</b><i>x3</i> <b>Pear</b><i>x12</i></div></body></html>");

        List<Map<String, Object>> rows = page.getResults();
        assertEquals(2, rows.size(), "the first box is ignored");
        assertEquals("Apple", rows.get(0).get("name"));
        // The regexp takes the digits after x, e.g. "x3" gives "3", which the INT type turns into
        // 3.
        assertEquals(3, rows.get(0).get("qty"));
        // A NODESET property yields a list of the matched texts instead of a single value.
        assertEquals(Arrays.asList("Apple"), rows.get(0).get("tags"));
        assertEquals("Pear", rows.get(1).get("name"));
        assertEquals(12, rows.get(1).get("qty"));
    }

    @Test
    void dynamicStageResolvesPlaceholders() throws Exception {
        Scraper s = shopScraper();
        // The placeholder {col} is replaced by "2", so name reads the price cell td[2]; with no
        // required stage left, all three rows remain.
        Scraper.PipelineStageConfig dyn = stage("property", "name", "xpaths", Arrays.asList("td[{col}]"),
                "checkedDynamicXPaths", ImmutableMap.of("col", ImmutableMap.of("replacement", "2")));
        dyn.setType(Scraper.StageType.DYNAMIC);
        s.setResultPipeline(new ArrayList<>(Arrays.asList(dyn)));

        List<Map<String, Object>> rows = extract(s, "http://shop.test/", SHOP).getResults();
        assertEquals(Arrays.asList("1,234.50", "7", "9"),
                Arrays.asList(rows.get(0).get("name"), rows.get(1).get("name"), rows.get(2).get("name")));
    }
}
