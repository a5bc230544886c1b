/*
 * Checks column guessing: guess compiles the row XPath into a CompiledScraper, parses the HTML and
 * asks DataSuggester for the fields of the matched rows. assertFields compares each field's
 * property, type, XPath type and per-row examples against a table of expected strings. Two further
 * tests cover the pieces the guess relies on: the common path of two column XPaths, and the text
 * predicate built for a text node containing apostrophes.
 */
package app.columns;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

import aligner.DomToken;
import aligner.NodeXPathIndex;
import aligner.Token;
import app.util.PathUtils;
import app.util.XPathUtil;
import com.syvifen.builder.api.builder.DataSuggester;
import com.syvifen.builder.data.ResultField;
import com.syvifen.scraper.data.CompiledScraper;
import com.syvifen.scraper.data.XPathType;
import xpath.XPathEvaluator;

/** The column guess as BuilderApi.guessData runs it: DataSuggester.guessData over a parsed page. */
public class ColumnGuessTest {
	/**
	 * Only passed to guessData as the page's address.
	 */
	private static final String PAGE = "http://shop.test/list";

	static List<ResultField> guess(String html, String rowXPath) throws Exception {
		CompiledScraper scraper = new CompiledScraper();
		scraper.setResultXPaths(Arrays.asList(new XPathEvaluator().compile(rowXPath)));
		// The row XPath is compiled once and set as the scraper's only result XPath; get blocks
		// until the guessed fields are ready.
		return new DataSuggester(null, false, .8, 10).guessData(XPathUtil.parse(html), PAGE, scraper).get();
	}

	/** Asserts each field's property, type and one example per row (markup stripped). */
	static void assertFields(List<ResultField> fields, String[][] expected) {
		// Each expected row is property, type, then one example per page row, so a field must have
		// length minus two examples, and each example must carry exactly the field's own XPath.
		assertEquals(expected.length, fields.size(), "fields");
		for (int c = 0; c < expected.length; c++) {
			ResultField field = fields.get(c);
			assertEquals(expected[c][0], field.getProperty());
			assertEquals(expected[c][1], field.getType());
			assertEquals(XPathType.TEXTSET, field.getXpathType());
			assertEquals(expected[c].length - 2, field.getExamples().size());
			for (int row = 2; row < expected[c].length; row++) {
				// Tags are stripped before comparing, e.g. "<a class='title' href='/p/1'>Blue
				// widget</a>" becomes "Blue widget".
				assertEquals(expected[c][row], field.getExamples().get(row - 2).getSelectedHTML().replaceAll("<[^>]*>", ""));
				assertEquals(Arrays.asList(field.getXpath()), field.getExamples().get(row - 2).getXpaths());
			}
		}
	}

	@Test
	public void guessesOneLabelledTypedFieldPerColumn() throws Exception {
		// the second row's link sits one level deeper: its column XPath must generalize to .//a[1]
		List<ResultField> fields = guess("<html><body><div id='list'>"
				+ "<div class='item'><a class='title' href='/p/1'>Blue widget</a><span class='price'>$12.99</span><p class='desc'>Small.</p></div>"
				+ "<div class='item'><h3><a class='title' href='/p/2'>Red gadget</a></h3><span class='price'>$7.50</span><p class='desc'>Rock 'n' rollin'</p></div>"
				+ "<div class='item'><a class='title' href='/p/3'>Green gizmo</a><span class='price'>$105.00</span><p class='desc'>Big, green.</p></div>"
				+ "</div></body></html>", "//div[@class='item']");
		assertFields(fields, new String[][] {
				{"TITLE_LINK", "URL", "Blue widget", "Red gadget", "Green gizmo"},
				{"PRICE_PRICE", "CURRENCY", "$12.99", "$7.50", "$105.00"},
				{"DESC_TEXT", "STRING", "Small.", "Rock 'n' rollin'", "Big, green."}});
		// The first row's link is a direct child and the second's sits inside h3, so only a
		// descendant step such as .//a[1] matches both.
		assertTrue(fields.get(0).getXpath().startsWith(".//a[1]"), fields.get(0).getXpath());
		// Examples keep the selected element's markup, so the second row's href is still present.
		assertTrue(fields.get(0).getExamples().get(1).getSelectedHTML().contains("href=\"/p/2\""));
	}

	@Test
	public void tableRowsGiveCaptionLabelledColumns() throws Exception {
		// Each cell pairs a <b> caption with an <i> value, and the captions become COLOR_TEXT and
		// WEIGHT_TEXT; the uncaptioned link column becomes LINK_1.
		List<ResultField> fields = guess("<table>"
				+ "<tr><td><a href='/p/1'>Blue widget</a></td><td><b>Color</b> <i>blue</i></td><td><b>Weight</b> <i>12 kg</i></td></tr>"
				+ "<tr><td><a href='/p/2'>Red gadget</a></td><td><b>Color</b> <i>red</i></td><td><b>Weight</b> <i>3 kg</i></td></tr>"
				+ "</table>", "//tr");
		assertFields(fields, new String[][] {
				{"LINK_1", "URL", "Blue widget", "Red gadget"},
				{"COLOR_TEXT", "STRING", "blue", "red"},
				{"WEIGHT_TEXT", "STRING", "12 kg", "3 kg"}});
	}

	@Test
	public void noRowsGiveNoFields() throws Exception {
		// A row XPath that matches nothing gives an empty list, not an error.
		assertEquals(0, guess("<div><p>nothing</p></div>", "//li").size());
	}

	@Test
	public void commonPathOfColumnsStopsBeforeAStepThatOnlyBeginsAlike() {
		// "span[1]" and "span[1][contains(...)]" begin alike but are different steps, so the
		// common path ends at ./td[2].
		assertEquals("./td[2]", PathUtils.commonPath("./td[2]/span[1]", "./td[2]/span[1][contains(concat(' ',normalize-space(@class),' '),' price ')]"));
	}

	@Test
	public void textPredicateMatchesTextEndingInApostrophe() {
		// Builds the index for the single row and keeps the third style of the text-node token;
		// with several text tokens the last one would win.
		Node row = XPathUtil.selectNodes(XPathUtil.parse("<div><p>Rock 'n' rollin'</p></div>"), "//div").get(0);
		NodeXPathIndex index = new NodeXPathIndex(0, row);
		index.build();
		String predicate = null;
		for (Token token : index.getEntries()) {
			if (token instanceof DomToken && ((DomToken) token).node.getNodeType() == Node.TEXT_NODE) {
				predicate = new ArrayList<>(((DomToken) token).xstyles).get(2);
			}
		}
		// Each apostrophe is doubled inside the single-quoted literal, the final one included,
		// which gives the three quotes at the end; the predicate must still select the one text
		// node.
		assertEquals("[normalize-space(.)='Rock ''n'' rollin''']", predicate);
		assertEquals(1, XPathUtil.selectNodes(row, "./p/text()" + predicate).size());
	}
}
