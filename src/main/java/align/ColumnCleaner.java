/*
 * Prunes a flat list of candidate columns, gathered from a column hierarchy, by dropping columns
 * that duplicate others. Every pair is tested with isCoveredBy, and the results are grouped in a
 * map from each covered column's index to the indexes of the columns covering it. Each group is
 * then judged by a coverage score plus empty, image, data-tag and "html"/"list" name checks, which
 * decide whether the covered column or its coverers go. The chosen indexes are removed together at
 * the end. List columns that hold images get their XPath extended before the remaining XPath
 * states are returned.
 */
package align;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.columns.ColumnNode;
import app.util.DebugDump;
import app.util.DebugHistory;
import app.util.TimeoutGuard;
import extract.RowResults;

public class ColumnCleaner {
	private static final Logger log = LoggerFactory.getLogger(ColumnCleaner.class);
	private TimeoutGuard progress = TimeoutGuard.NOOP;
	/**
	 * Filled once by the constructor; removeCoveredColumns removes entries from it in place.
	 */
	private ArrayList<ColumnNode> columns;

	public ColumnCleaner(ColumnNode hierarchy) {
		ArrayList<ColumnNode> columns = new ArrayList<ColumnNode>();
		hierarchy.collectCandidates(columns, false);
		this.columns = columns;
	}

	public final List<RowResults> removeCoveredColumns() {
		DebugDump.printColumns(
			"before removing covered columns",
			ColumnNode.collectXPathStates(columns));

		progress.check();
		if(columns.size() == 0) {
			// nothing to do here
		} else {
			Map<Integer,ArrayList<Integer>> covers = new TreeMap<Integer,ArrayList<Integer>>();
			PrintWriter removeCoveredColumnsDebugWriter = DebugHistory.getWriter("cleanupColumns");
			// Visits each unordered pair once; with three columns it checks (0,1), (0,2) and
			// (1,2). With one column neither loop runs.
			for(int i = 0; i < columns.size() - 1; i++) {
				ColumnNode c1 = columns.get(i);
				for(int j = i + 1; j < columns.size(); j++) {
					ColumnNode c2 = columns.get(j);
					removeCoveredColumnsDebugWriter.println("" + i + "?" + j);
					PrintWriter writer = DebugHistory.getWriter("covers");
					writer.println("-----");
					writer.println("checking:" + i + "?" + j);
					// If each column covers the other, only "i covered by j" is recorded, because
					// of the else-if.
					if(c1.isCoveredBy(c2)) {
						ArrayList<Integer> columnCover = covers.get(i);
						if(columnCover == null) {
							covers.put(i, columnCover = new ArrayList<Integer>());
						}
						columnCover.add(j);
						removeCoveredColumnsDebugWriter.println("c1 covers c2 " + c1.xpathState.label + " " + c2
							.xpathState.label);
					} else if(c2.isCoveredBy(c1)) {
						ArrayList<Integer> columnCover = covers.get(j);
						if(columnCover == null) {
							covers.put(j, columnCover = new ArrayList<Integer>());
						}
						columnCover.add(i);
						removeCoveredColumnsDebugWriter.println("c1 is covered by c2 " + c1.xpathState.label + " " + c2
							.xpathState.label);
					}
				}
			}
			// A TreeSet because several groups can pick the same index, and duplicates must
			// collapse.
			Set<Integer> toRemove = new TreeSet<Integer>();
			// Indexes still match the original positions here, because nothing is removed until
			// every group is judged.
			for(Map.Entry<Integer, ArrayList<Integer>> e: covers.entrySet()) {
				ColumnNode c1 = columns.get(e.getKey());
				ArrayList<ColumnNode> coveredColumns = new ArrayList<ColumnNode>();
				for(Integer column: e.getValue()) {
					coveredColumns.add(columns.get(column));
				}
				removeCoveredColumnsDebugWriter.println(
					"try to cover:" + e.getKey() + " " + c1.xpathState.getColumnNames() + " " + c1.xpathState.label);
				removeCoveredColumnsDebugWriter.println("with columns:" + e.getValue());
				for(ColumnNode c2: coveredColumns) {
					removeCoveredColumnsDebugWriter.println("with column:" + c2.xpathState.getColumnNames() + " " + c2.xpathState.label);
				}
				float score = c1.computeCoverageScore(coveredColumns);
				if(score > 0.9) {
					// A score of exactly 10 with several coverers removes the coverers that are
					// neither image nor empty columns, keeping the covered one.
					if(coveredColumns.size() > 1 && score == 10.0F) {
						for(Integer column: e.getValue()) {
							ColumnNode c2 = columns.get(column);
							if(!c2.isImageColumn() && !c2.isEmptyColumn()) {
								toRemove.add(column);
							}
						}
					} else if(!c1.isEmptyColumn() || (coveredColumns.size() == 1 && coveredColumns.get(0).isEmptyColumn())){
						toRemove.add(e.getKey());
						removeCoveredColumnsDebugWriter
							.println("toRemove " + e.getKey() + " (it's covered by many)");
					}
				} else if(coveredColumns.size() == 1) {
					ColumnNode c2 = coveredColumns.get(0);
					if(c2.isEmptyColumn() && !c1.xpathState.getColumnNames().contains("html") && !c1.isEmptyColumn()) {
						if(!c1.xpathState.spec.hasDataTags() || c2.xpathState.getColumnNames().contains("list")) {
							toRemove.add(e.getKey());
							removeCoveredColumnsDebugWriter
								.println("toRemove " + e.getKey() + " (it's inside a link)");
						}
					} else if(!(c2.xpathState.spec.hasDataTags()
							|| (c1.isEmptyColumn() && c2.xpathState.getColumnNames().contains("html")))
							|| c1.xpathState.getColumnNames().contains("list")) {
						// This branch removes the coverer, not the covered column.
						toRemove.add(e.getValue().get(0));
						removeCoveredColumnsDebugWriter
							.println("toRemove " + e.getValue().get(0) + " (it's inside another)");
					}
				} else {
					for(Integer column: e.getValue()) {
						ColumnNode c2 = columns.get(column);
						// With several coverers and a low score, a coverer is dropped if it lacks
						// data tags, or in every case when the covered column's names include
						// "list".
						if(!c2.xpathState.spec.hasDataTags() || c1.xpathState.getColumnNames().contains("list")) {
							toRemove.add(column);
							removeCoveredColumnsDebugWriter
								.println("toRemove " + e.getValue() + " (they are inside another one)");
						}
					}
				}
			}
			// Walks backwards so each removal leaves lower indexes unshifted. Removing 1 and then
			// 3 in forward order would delete the column that started at 4.
			for(int i = columns.size() - 1; i >= 0; i--) {
				if(toRemove.contains(i)) {
					ColumnNode removed = columns.get(i);
					if(DebugHistory.isEnabled()) {
						removeCoveredColumnsDebugWriter.println("removing:" + removed.xpathState.label);
					}
					columns.remove(i);
				}
			}
		}
		DebugDump.printColumns(
			"before column names",
			ColumnNode.collectXPathStates(columns));

		progress.check();
		for(ColumnNode c: columns) {
			// For example, a list column with label "/ul/li" becomes "/ul/li//img". A label that
			// already contains "/img" is left as it is.
			if(c.xpathState.getColumnNames().contains("img")
					&& c.xpathState.getColumnNames().contains("list")
					&& c.xpathState.label.indexOf("/img") < 0) {
				c.setXPath(c.xpathState.label + "//img");
			}
		}
		return ColumnNode.collectXPathStates(columns);
	}
}
