/*
 * Builds a tree of columns from aligned tag columns and then prunes it. A repeated pass first
 * marks parent nodes as excluded wherever the rows of one column disagree about their parent. The
 * tree is then built and cleaned in a fixed order: excluded, script, empty and XPath-less columns
 * are removed, siblings are merged, and covered columns are dropped after XPath evaluation. Text
 * columns are then merged, and image, link and common-text children are added. progress.check()
 * runs between phases.
 */
package align;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import app.columns.ColumnNode;
import app.columns.TagNode;
import app.util.DebugDump;
import app.util.DebugHistory;
import app.util.NodeMap;
import app.util.TimeoutGuard;

public class HierarchyBuilder {
	private static final Logger log = LoggerFactory.getLogger(HierarchyBuilder.class);
	private ColumnNode hierarchy;
	
	public TimeoutGuard progress = TimeoutGuard.NOOP;
	private List<TagNode> columns;
	private List<Node> nodes;

	/**
	 * Both lists are stored as given, not copied.
	 */
	public HierarchyBuilder(List<Node> nodes, List<TagNode> columns) {
		this.nodes = nodes;
		this.columns = columns;
	}
	public final ColumnNode buildHierarchy(String pageUrl, NodeMap<TagNode> irows) {
		// This local list shadows the columns field of tag columns.
		ArrayList<ColumnNode> columns = ColumnNode.createColumns(this.columns);
		DebugDump.printColumns("output of alignment", ColumnNode.collectXPathStates(columns));

		progress.check();
		int conflicts;
		// Repeats while a pass set a new exclusion, because excluding a node changes where later
		// ancestor climbs stop.
		do {
			conflicts = 0;
			for(ColumnNode column: columns) {
				TagNode parentColumnCandidate = null;
				// Only the first cell of each row is used to find that row's parent.
				for(List<TagNode> cellsTgnodes: column.cellsByRow.values()) {
					TagNode tgnode = cellsTgnodes.get(0);
					
					TagNode p1 = tgnode.wrap(tgnode.node.getParentNode());
					// climb up to the first ancestor that has relatives and is not excluded yet
					while(!(
						p1 == null
						|| (p1.hasRelatives() && p1.excludeReason == null))
					) {
						p1 = tgnode.wrap(p1.node.getParentNode());
					}
					// No usable ancestor exists for this row, so the parent agreed on by earlier
					// rows is excluded.
					if(p1 == null) {
						if(parentColumnCandidate != null && parentColumnCandidate.excludeReason == null) {
							++conflicts;
							// excludeReason keeps why the column was invalidated
							parentColumnCandidate.excludeReason =
								"one of it's child column has null parent column: child: row"
									+ tgnode.row
									+ " " + tgnode.xpath + " " + tgnode.getName()
									+ " \n removing child's parentColumnCandidate: row"
									+ parentColumnCandidate.row + " " + parentColumnCandidate.xpath;
						}
					} else {
						// p1 is non-null here, so this takes p1's parent when one is set, and p1
						// itself otherwise.
						TagNode parentCellColumn = p1 == null || p1.parent == null ? p1 : p1.getParent();
						if(parentColumnCandidate == null) {
							parentColumnCandidate = parentCellColumn;
						} else if(parentColumnCandidate != parentCellColumn) {
							boolean objectPath1Contains2 = true;
							boolean objectPath2Contains1 = true;
							// The flags are true when one path is not at or under the other; the
							// appended "/" stops "/a/b" counting as under "/a/bc". For candidate
							// "/html/body/div" and cell parent "/html/body/div/ul", the first flag
							// is false and the second is true, so the deeper node is excluded.
							// Unrelated paths set both flags, and both nodes are excluded.
							objectPath1Contains2 = !(parentCellColumn.xpath + "/")
								.startsWith(parentColumnCandidate.xpath + "/");
							objectPath2Contains1 = !(parentColumnCandidate.xpath + "/")
								.startsWith(parentCellColumn.xpath + "/");
							if(objectPath1Contains2) {
								if(parentColumnCandidate.excludeReason == null) {
									++conflicts;
								}
								parentColumnCandidate.excludeReason =
									"one of it's child columns has another type of parent column: child: row"
										+ tgnode.row
										+ " " + tgnode.xpath + " " + tgnode.getName()
										+ " \n removing child's parentColumnCandidate: row"
										+ parentColumnCandidate.row + " " + parentColumnCandidate.xpath
										+ " \n != parentCellColumn: row"
										+ parentCellColumn.row + " " + parentCellColumn.xpath;
								// When the cell's parent is an ancestor of the candidate, it
								// replaces the excluded candidate for the following rows.
								if(!objectPath2Contains1) {
									parentColumnCandidate = parentCellColumn;
								}
							}
							if(objectPath2Contains1) {
								if(parentCellColumn.excludeReason == null) {
									++conflicts;
								}
								parentCellColumn.excludeReason =
									"one of it's child columns has another type of parent column: child: row"
										+ tgnode.row
										+ " " + tgnode.xpath + " " + tgnode.getName()
										+ " \n removing child's parentCellColumn: row"
										+ parentCellColumn.row + " " + parentCellColumn.xpath
										+ " \n != parentColumnCandidate: row"
										+ parentColumnCandidate.row + " " + parentColumnCandidate.xpath;
							}
						}
						column.tracker.check();
					}
				}
			}
		} while(conflicts > 0);
		progress.check();
		hierarchy = ColumnNode.buildColumnTree(columns);
		// No tree could be formed from the columns, so the whole build yields null.
		if(hierarchy == null) {
			return null;
		}
		progress.check();
		hierarchy.removeExcluded();

		DebugDump.printColumns(
			"after removing excluded colunns",
			ColumnNode.collectXPathStates(hierarchy.getDescendants()));
		// Drops columns whose type is "script".
		hierarchy.removeColumnsOfType(new HashSet<String>(Arrays.asList("script")));

		progress.check();
		if(log.isDebugEnabled()) {
			DebugDump.dumpContextTree(hierarchy);
		}
		if(DebugHistory.isEnabled()) {
			DebugHistory.writeFile("column_hierarchy_start", DebugDump.dumpContextTree(hierarchy));
		}
		hierarchy.removeWithoutContent();
		hierarchy.removeWithoutXPath();
		progress.check();
		hierarchy.mergeSiblings();
		hierarchy.mergeGeneralSiblings();

		progress.check();
		DebugDump.printColumns(
			"before removing covered parents/children",
			ColumnNode.collectXPathStates(hierarchy.getDescendants()));
		// Every descendant's XPath is evaluated against the page nodes before the coverage
		// removals run.
		for(ColumnNode column: hierarchy.getDescendants()) {
			column.evaluateXPath(pageUrl, nodes, irows);
		}
		hierarchy.removeCoveredByParent();
		
		if(DebugHistory.isEnabled()) {
			DebugDump.printColumns(
				"before removeAllCoveredByChildren",
				ColumnNode.collectXPathStates(hierarchy.getDescendants()));
		}
		progress.check();

		hierarchy.removeCoveredByChildren();

		if(DebugHistory.isEnabled()) {
			DebugDump.printColumns(
				"before uniteTextColumns",
				ColumnNode.collectXPathStates(hierarchy.getDescendants()));
		}
		progress.check();

		hierarchy.mergeTextColumns();

		if(DebugHistory.isEnabled()) {
			DebugDump.printColumns(
				"before removeTextsWithFixedText",
				ColumnNode.collectXPathStates(hierarchy.getDescendants()));
		}

		hierarchy.removeTextsWithFixedText();
		
		if(DebugHistory.isEnabled()) {
			DebugDump.printColumns(
				"before findImportantColumns",
				ColumnNode.collectXPathStates(hierarchy.getDescendants()));
		}

		progress.check();

		if(log.isDebugEnabled()) {
			DebugDump.dumpContextTree(hierarchy);
		}
		if(DebugHistory.isEnabled()) {
			DebugHistory.writeFile("column_hierarchy_end", DebugDump.dumpContextTree(hierarchy));
		}
		hierarchy.addImageChildren(pageUrl, nodes, irows);
		hierarchy.addLinkChildren(pageUrl, nodes, irows);
		hierarchy.addCommonTextColumns(pageUrl, nodes, irows);
		// Runs again over every current descendant, including any the add calls inserted.
		for(ColumnNode column: hierarchy.getDescendants()) {
			column.evaluateXPath(pageUrl, nodes, irows);
		}
		return hierarchy;
	}	
}
