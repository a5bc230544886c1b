/*
 * Checks that HtmlTableNormalizer.normalizeTables fills each cell covered by a rowspan or colspan
 * with a hidden copy marked by an io-table-normalizer attribute, so each example row ends up with
 * two cells. The spanning cells keep their span attributes, and the colspan copy also keeps the
 * cell's class.
 */
package table.normalizer;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class HtmlTableNormalizerTest {

    @Test
    void copiesSpanningCellsIntoTheCellsTheyCover() throws Exception {
        String html = HtmlTableNormalizer.normalizeTables("<html><body><table>"
                + "<tr><td rowspan='2'>Alpha</td><td>Beta</td></tr>"
                + "<tr><td>Gamma</td></tr>"
                + "<tr><td colspan='2' class='c'>Delta</td></tr></table></body></html>");

        // The rowspan copy goes at the start of the second row, before Gamma, because Alpha spans
        // the first column.
        String copy = "<td style=\"display: none;\" io-table-normalizer=\"\"";
        assertTrue(html.contains("<tr><td rowspan=\"2\">Alpha</td><td>Beta</td></tr>"), html);
        assertTrue(html.contains("<tr>" + copy + ">Alpha</td><td>Gamma</td></tr>"), html);
        assertTrue(html.contains("<tr><td colspan=\"2\" class=\"c\">Delta</td><td class=\"c\" style=\"display: none;\" io-table-normalizer=\"\">Delta</td></tr>"), html);
    }
}
