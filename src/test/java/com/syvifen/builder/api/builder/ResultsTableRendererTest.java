/*
 * These tests extract the shop page with ParserTest and render its rows with renderRows, which
 * takes original rows, current rows, the field list and a mapping mode and returns table-row HTML.
 * The first test passes the same list twice and checks padding, escaping, link building and number
 * and date formatting. The second changes one original cell and checks that only that cell is
 * marked and carries the old value.
 */
package com.syvifen.builder.api.builder;

import static org.junit.jupiter.api.Assertions.*;

import com.syvifen.builder.data.WebQueryUncompiledConfiguration.MappingMode;
import com.syvifen.data.ConnectorVersion.IO;
import com.syvifen.data.Page;
import com.syvifen.scraper.data.DataType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Extracted rows rendered as the rows of the results table.
 */
public class ResultsTableRendererTest {

    /**
     * The field list gives a plain string name, a URL field _url, a DOUBLE price and a DATE date,
     * which decide how each cell is formatted.
     */
    static final List<IO> FIELDS = Arrays.asList(new IO("name"), new IO("_url", DataType.Type.URL, null, null),
            new IO("price", DataType.Type.DOUBLE, null, null), new IO("date", DataType.Type.DATE, null, null));

    @Test
    void rendersExtractedRows() throws Exception {
        Page page = ParserTest.extract(ParserTest.shopScraper(), "http://shop.test/list/", ParserTest.SHOP);
        String html = new ResultsTableRenderer().renderRows(page.getResults(), page.getResults(), FIELDS, MappingMode.MULTI);

        // Counting split pieces minus one gives the number of "<tr>" tags; MULTI mode pads the
        // table to ten rows even though extraction yields fewer.
        assertEquals(10, html.split("<tr>").length - 1, "padded to 10 rows");
        // A padding row still shows its index, here 10, followed by an empty cell.
        assertTrue(html.contains("<td class='index'>10</td><td></td>"), html);
        // The row's _url turns the name into a link, with the name's title in the span, and the
        // query part of the URL stays percent-encoded.
        assertTrue(html.contains("<span title=\"First\"><a target=\"_blank\" href=\"http://shop.test/p/1?x=1%3Fy=2\">Apple</a></span>"), html);
        // The ampersand is escaped as &amp; both in the title attribute and in the visible text.
        assertTrue(html.contains("<span title=\"Pear &amp; co\">Pear &amp; co</span>"), html);
        // The DOUBLE price 1234.5 is rendered with a thousands separator, as "1,234.5".
        assertTrue(html.contains(">1,234.5</span>"), html);
        assertTrue(html.contains(">2020-02-03</span>"), html);
        assertFalse(html.contains("regress"), html);
    }

    @Test
    void marksCellsThatDifferFromTheOriginal() throws Exception {
        Page page = ParserTest.extract(ParserTest.shopScraper(), "http://shop.test/list/", ParserTest.SHOP);
        // The original row is a copy of the first extracted row, with name and its name/_title key
        // changed so that exactly one cell differs.
        Map<String, Object> original = new HashMap<>(page.getResults().get(0));
        original.put("name", "<Old>");
        original.put("name/_title", "<Old>");
        String html = new ResultsTableRenderer().renderRows(Arrays.asList(original), page.getResults().subList(0, 1),
                FIELDS, MappingMode.SINGLE);

        // SINGLE mode renders only the rows given, with no padding to ten.
        assertEquals(1, html.split("<tr>").length - 1);
        assertEquals(1, html.split("class=\"regress\"").length - 1, html);
        // The popover holds the original cell's HTML escaped twice, once inside the cell and once
        // as an attribute value, so "<" ends up as "&amp;lt;".
        assertTrue(html.contains("popover-content=\"&lt;span title=&quot;&amp;lt;Old&amp;gt;&quot;&gt;&amp;lt;Old&amp;gt;&lt;/span&gt;\""), html);
    }
}
