/*
 * Holds one column's extraction. The label is an XPath evaluated against each row node, which
 * gives the matched nodes per row (cells), the string values per row and a ColumnTags summary.
 * createResults has to run before getColumnNames, because spec is set only there.
 */
package extract;

import app.columns.ColumnAnalyzer;
import app.columns.ColumnTags;
import app.util.DebugHistory;
import app.util.XPathUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Node;

public final class RowResults {
	public String label;
	/**
	 * Indexed [row][match]. A row entry is null when selection returned null, and empty when
	 * nothing matched.
	 */
	public Node cells[][];
	public TreeMap<Integer, ArrayList<String>> valuesByRow;
	public String context;

	public RowResults(String label) {
		context = "";
		this.label = label;
	}

	public final Set<String> getColumnNames() {
		return spec.tags;
	}

	/**
	 * Evaluates the label XPath on every row: fills cells, the values of each row and the tags.
	 */
	public final void createResults(String pageUrl, List<Node> rows) {
		cells = new Node[rows.size()][];
		for (int i = 0; i < rows.size(); ++i) {
			ArrayList<Node> found = XPathUtil.selectNodes(rows.get(i), label);
			cells[i] = found == null ? null : found.toArray(new Node[found.size()]);
		}
		valuesByRow = extractAll(cells, null);
		// ColumnTags is built only after cells and valuesByRow are filled, and it receives this
		// object.
		spec = new ColumnTags(this, pageUrl, rows.size());
	}

	public final TreeMap<Integer, ArrayList<String>>	extractAll(Node cells[][], String dataType) {
		// Local map shadows the valuesByRow field; createResults stores the result there.
		TreeMap<Integer, ArrayList<String>> valuesByRow = new TreeMap<Integer, ArrayList<String>>();
		for (int i = 0; i < cells.length; ++i) {
			ArrayList<String> values = extractRow(cells, i, dataType);
			valuesByRow.put(i, values);
		}

		return valuesByRow;
	}

	private ArrayList<String> extractRow(Node[][] cells, int row, String dataType) {

		PrintWriter debugOut = DebugHistory.getWriter("createResults");
		Node rowCells[] = cells[row];
		// A row with no matches maps to null in the result map, not to an empty list.
		if (rowCells == null || rowCells.length == 0) {
			if (DebugHistory.isEnabled()) {
			  debugOut.println("c[" + context + "]r[" + row + "]=");
			}
			return null;
		} else {
			ArrayList<String> values;
			values = ColumnAnalyzer.analyze(dataType, rowCells);


			if (DebugHistory.isEnabled()) {
        for (int i = 0; i < values.size(); ++i) {
          debugOut.println("c[" + context + "]r[" + row + "]v[" + i
              + "]=" + values.get(i));
        }
			}

			return values;
		}

	}

	public ColumnTags        spec;

}
