package app.columns;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

import align.AlignmentContext;
import align.ColumnCleaner;
import align.ColumnSource;
import align.HierarchyBuilder;
import align.XPathAligner;
import aligner.DomToken;
import aligner.HirschbergTokenAligner;
import aligner.NodeXPathIndex;
import aligner.Token;
import app.util.NodeMap;
import app.util.XPathUtil;
import dom.NodeSerializer;
import extract.ExtractionPlan;
import extract.RowDef;
import extract.RowResults;
import extract.SourceConfig;

/**
 * The column guess of DataSuggester (wrap rows, tokenize, align, column XPaths, hierarchy, clean,
 * tag, label), replayed step by step as DataSuggester.guessData/suggest run it.
 */
public class ColumnGuessTest {
	private static final String PAGE = "http://shop.test/list";

	static List<RowResults> guess(String html, String rowXPath) {
		StringBuilder source = new StringBuilder("<div>");
		for (Node row : XPathUtil.selectNodes(XPathUtil.parse(html), rowXPath)) {
			// DataSuggester.tableWrapperTags: a tr row goes inside table/tbody
			boolean tr = row.getLocalName().equals("tr");
			source.append(tr ? "<table><tbody>" : "").append("<" + row.getLocalName() + " guess=\"guess-data-wrapper\">")
					.append(new NodeSerializer().serialize(row, true)).append("</" + row.getLocalName() + ">")
					.append(tr ? "</tbody></table>" : "");
		}
		SourceConfig config = new SourceConfig(PAGE, source.append("</div>").toString());
		String xpath = "//*[@guess='guess-data-wrapper']";
		List<Node> rows = XPathUtil.selectNodes(XPathUtil.parse(config.path), xpath);
		ColumnSource finder = new ColumnSource(config.sourceName, new RowDef(xpath, rows));
		finder.settings = new HirschbergTokenAligner();
		AlignmentContext alignment = new AlignmentContext(finder.getSource().rows);
		alignment.strategy = finder.settings;
		List<NodeXPathIndex> tokenRows = new ArrayList<>();
		for (int i = 0; i < alignment.nodes.size(); i++) {
			NodeXPathIndex tokens = new NodeXPathIndex(i, alignment.nodes.get(i));
			assertTrue(tokens.build());
			tokenRows.add(tokens);
		}
		alignment.sources = tokenRows;
		alignment.strategies = alignment.strategy.partition(alignment.sources);
		NodeMap<TagNode> nodeMap = new NodeMap<>();
		List<TagNode> columns = new XPathAligner(rows, alignment.strategies, nodeMap).align();
		ColumnNode root = new HierarchyBuilder(rows, columns).buildHierarchy(finder.name, nodeMap);
		if (root == null) {
			return new ArrayList<>();
		}
		ExtractionPlan plan = new ExtractionPlan(finder.name, finder.getSource(), new ColumnCleaner(root).removeCoveredColumns());
		ColumnLabeler.labelColumns(plan.getResults());
		return plan.getResults();
	}

	/** Asserts the columns' contexts, result types (as DataSuggester.toResultFields derives them) and row texts. */
	static void assertColumns(List<RowResults> columns, String[][] expected) {
		assertEquals(expected.length, columns.size(), "columns");
		for (int c = 0; c < expected.length; c++) {
			RowResults column = columns.get(c);
			String[] parts = column.context.split("_");
			int last = parts[parts.length - 1].matches("\\d+") ? parts.length - 2 : parts.length - 1;
			assertEquals(expected[c][0], column.context);
			assertEquals(expected[c][1], ColumnTags.toDataType(parts, last).toString());
			assertEquals(expected[c].length - 2, column.valuesByRow.size());
			for (int row = 2; row < expected[c].length; row++) {
				List<String> values = column.valuesByRow.get(row - 2);
				assertEquals(1, values.size());
				assertEquals(expected[c][row], values.get(0).replaceAll("<[^>]*>", ""));
			}
		}
	}

	@Test
	public void guessesOneLabelledTypedColumnPerField() {
		// the second row's link sits one level deeper: its column XPath must generalize to .//a[1]
		List<RowResults> columns = guess("<html><body><div id='list'>"
				+ "<div class='item'><a class='title' href='/p/1'>Blue widget</a><span class='price'>$12.99</span><p class='desc'>Small.</p></div>"
				+ "<div class='item'><h3><a class='title' href='/p/2'>Red gadget</a></h3><span class='price'>$7.50</span><p class='desc'>Rock 'n' rollin'</p></div>"
				+ "<div class='item'><a class='title' href='/p/3'>Green gizmo</a><span class='price'>$105.00</span><p class='desc'>Big, green.</p></div>"
				+ "</div></body></html>", "//div[@class='item']");
		assertColumns(columns, new String[][] {
				{"TITLE_LINK", "URL", "Blue widget", "Red gadget", "Green gizmo"},
				{"PRICE_PRICE", "CURRENCY", "$12.99", "$7.50", "$105.00"},
				{"DESC_TEXT", "STRING", "Small.", "Rock 'n' rollin'", "Big, green."}});
		assertTrue(columns.get(0).label.startsWith(".//a[1]"), columns.get(0).label);
		assertTrue(columns.get(0).valuesByRow.get(1).get(0).contains("href=\"/p/2\""));
	}

	@Test
	public void constantCaptionsLabelTheNextColumn() {
		List<RowResults> columns = guess("<table>"
				+ "<tr><td><a href='/p/1'>Blue widget</a></td><td><b>Color</b> <i>blue</i></td><td><b>Weight</b> <i>12 kg</i></td></tr>"
				+ "<tr><td><a href='/p/2'>Red gadget</a></td><td><b>Color</b> <i>red</i></td><td><b>Weight</b> <i>3 kg</i></td></tr>"
				+ "</table>", "//tr");
		assertColumns(columns, new String[][] {
				{"LINK_1", "URL", "Blue widget", "Red gadget"},
				{"COLOR_TEXT", "STRING", "blue", "red"},
				{"WEIGHT_TEXT", "STRING", "12 kg", "3 kg"}});
	}

	@Test
	public void noRowsGiveNoColumns() {
		assertEquals(0, new HirschbergTokenAligner().partition(new ArrayList<NodeXPathIndex>()).size());
		assertEquals(0, guess("<div><p>nothing</p></div>", "//li").size());
	}

	@Test
	public void textPredicateMatchesTextEndingInApostrophe() {
		Node row = XPathUtil.selectNodes(XPathUtil.parse("<div><p>Rock 'n' rollin'</p></div>"), "//div").get(0);
		NodeXPathIndex index = new NodeXPathIndex(0, row);
		index.build();
		String predicate = null;
		for (Token token : index.getEntries()) {
			if (token instanceof DomToken && ((DomToken) token).node.getNodeType() == Node.TEXT_NODE) {
				predicate = new ArrayList<>(((DomToken) token).xstyles).get(2);
			}
		}
		assertEquals("[normalize-space(.)='Rock ''n'' rollin''']", predicate);
		assertEquals(1, XPathUtil.selectNodes(row, "./p/text()" + predicate).size());
	}

	static Set<String> tags(String... values) {
		RowResults column = new RowResults("./x");
		column.valuesByRow = new TreeMap<>();
		for (int i = 0; i < values.length; i++) {
			column.valuesByRow.put(i, values[i].isEmpty() ? null : new ArrayList<>(Arrays.asList(values[i].split("\\|"))));
		}
		return new ColumnTags(column, PAGE, values.length).tags;
	}

	@Test
	public void tagsFollowTheValues() {
		assertTrue(tags("<td>12.50 EUR</td>", "<td>&#8364;3</td>", "7,99 $").contains("price"));
		assertTrue(tags("2024-05-01", "<span>3 March 2021</span>", "12/31/1999").contains("date"));
		assertTrue(tags("1,250", "-3", "17.5").contains("number"));
		assertEquals(Arrays.asList("hasPrice", "plain", "full"), new ArrayList<>(tags("from $3", "only 4 EUR", "none")));
		assertTrue(tags("<img src=\"a.png\"/>", "<img src=\"b.png\"/>").contains("img"));
		assertTrue(tags("<img src=\"a.png\"/>|<img src=\"b.png\"/>", "<img src=\"c.png\"/>").contains("list"));
		Set<String> link = tags("<a href=\"javascript:go(1)\">1</a>", "<a href=\"javascript:go(2)\">2</a>");
		assertTrue(link.contains("javascriptLink") && link.contains("plain") && !link.contains("link"), link.toString());
		Set<String> imageLink = tags("<a href=\"/a\"><img src=\"a.png\"/></a>", "<a href=\"/b\"><img src=\"b.png\"/></a>");
		assertTrue(imageLink.contains("link") && imageLink.contains("hasImg") && !imageLink.contains("html"), imageLink.toString());
		assertTrue(tags("<div><b>x</b> y</div>", "<div>z</div>").contains("html"));
		Set<String> caption = tags("<b>In stock:</b>", "<b>In stock:</b>", "<b>In stock:</b>");
		assertTrue(caption.contains("label:IN_STOCK") && caption.contains("_HIDE_"), caption.toString());
		assertEquals(Arrays.asList("plain", "rare"), new ArrayList<>(tags("a", "b", "", "", "", "", "", "", "", "")));
	}
}
