/*
 * Checks CsvWriter's output for a schema whose output property names form the header row. One test
 * uses rows extracted by the shared ParserTest shop scraper, the other a hand-built page that
 * covers quoting and list joining; every line ends in CRLF.
 */
package csv;

import static org.junit.jupiter.api.Assertions.*;

import com.google.common.collect.ImmutableMap;
import com.syvifen.builder.api.builder.ParserTest;
import com.syvifen.data.ConnectorVersion;
import com.syvifen.data.Page;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class CsvWriterTest {

    /**
     * Wraps each name in a ConnectorVersion.IO, keeping the given order, which sets the column
     * order.
     */
    static ConnectorVersion.Schema schema(String... names) {
        ConnectorVersion.Schema schema = new ConnectorVersion.Schema();
        schema.setOutputProperties(Arrays.asList(Arrays.stream(names).map(ConnectorVersion.IO::new).toArray(ConnectorVersion.IO[]::new)));
        return schema;
    }

    @Test
    void writesHeaderAndRowsOfPages() throws Exception {
        StringWriter out = new StringWriter();
        CsvWriter w = new CsvWriter(out, schema("name", "_url", "price", "date"));
        w.writeHeader();
        w.writePages(ParserTest.extract(ParserTest.shopScraper(), "http://shop.test/list/", ParserTest.SHOP), new Page());

        // The expected rows show each schema column, _url included, in header order, with the date
        // and number formats the writer produces.
        assertEquals("name,_url,price,date\r\n"
                + "Apple,http://shop.test/p/1?x=1%3Fy=2,1234.5,2020-02-03T00:00:00.000\r\n"
                + "Pear & co,http://shop.test/list/p/2,7.0,none\r\n", out.toString());
    }

    @Test
    void quotesCellsAndJoinsLists() throws Exception {
        Page page = new Page();
        page.setResults(Arrays.<Map<String, Object>>asList(
                ImmutableMap.<String, Object>of("a", "say \"hi\", bye", "b", Arrays.asList("x", "y"))));
        StringWriter out = new StringWriter();
        new CsvWriter(out, schema("a", "b", "c")).write(true, new Page[]{page});

        // Quotes inside a cell are doubled and the cell is wrapped in quotes; the list is joined
        // as "x, y" and quoted because of its comma; the missing c leaves an empty last cell.
        assertEquals("a,b,c\r\n\"say \"\"hi\"\", bye\",\"x, y\",\r\n", out.toString());
    }
}
