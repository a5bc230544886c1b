/*
 * Builds a tree of columns from page elements and prunes or merges it until the remaining nodes
 * describe the useful columns of a repeated structure. createColumns makes one node per TagNode,
 * and buildColumnTree links each node under the column of its content ancestor. Each node keeps
 * its cells by row index, and each cell carries a group range from groupStart to groupEnd; the
 * coverage checks compare these ranges row by row. Every cleanup pass recurses into a copy of the
 * children before deciding on the current node, because deleteColumn and absorbColumn change the
 * parent's children list while the pass runs. evaluateXPath replaces a node's cells with results
 * mapped back through a NodeMap, and tracker.check() runs inside the long loops.
 */
package app.columns;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import app.util.DebugDump;
import app.util.DebugHistory;
import app.util.NodeMap;
import app.util.PathUtils;
import app.util.TimeoutGuard;
import app.util.XPathUtil;
import extract.RowResults;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

/**
 * Encapsulates the tree of columns, evaluating XPaths and cleaning up until it produces
 * a set of columns.
 */
public class ColumnNode {

    private static final Logger logger = LoggerFactory.getLogger(ColumnNode.class);

    /**
     * The element this column was built from. It is null for columns created from an xpath string,
     * which is why isImageColumn and isTextColumn test it for null.
     */
    public TagNode cell;                   // original html element
    /**
     * Its label is the column's xpath as read and written by getXPath and setXPath, and it also
     * holds the evaluated cells that setCells turns into cellsByRow.
     */
    public RowResults xpathState;         // xpath state

    /**
     * Null for the root, and also for any column that buildColumnTree could not attach;
     * deleteColumn and isCoveredByParent treat a null parent as the root.
     */
    private ColumnNode parent;             // cleanup column tree
    public ArrayList<ColumnNode> children; // cleanup column tree
    /**
     * Row index mapped to the tags found in that row; being a TreeMap, rows are visited in
     * ascending order. It starts with one tag per sibling row and is replaced wholesale by
     * setCells.
     */
    public TreeMap<Integer, List<TagNode>> cellsByRow; // multiple tags in a cell

    // checked periodically during the long cleanup loops.
    public TimeoutGuard tracker = TimeoutGuard.NOOP;


    public final String getXPath()
    {
        // The label starts as the element text given to RowResults in the TagNode constructor, or
        // as the xpath string in the other constructor.
        return this.xpathState.label;
    }


    public final void setXPath(String xpath)
    {
        // The merge passes use this to relabel the surviving column with the more general xpath
        // they grouped by.
        this.xpathState.label = xpath;
    }


    /**
     * Seeds one cell per sibling of the element, keyed by the sibling's row. If two siblings share
     * a row, the later put replaces the earlier one.
     */
    private ColumnNode(TagNode n) {
        this.children = new ArrayList<ColumnNode>();
        this.cellsByRow = new TreeMap<Integer, List<TagNode>>();
        this.cell = n;
        this.xpathState = new RowResults(n.text);

        for (TagNode sib : cell.getSiblings()) {
            // Arrays.asList gives a fixed-size list, so absorbColumn copies row lists into a new
            // ArrayList instead of appending to them.
            cellsByRow.put(sib.row, Arrays.asList(sib));
        }
    }


    /**
     * Used for columns synthesized from an xpath (img, a, common text prefix). The node has no
     * cell, and cellsByRow stays empty until evaluateXPath fills it.
     */
    private ColumnNode(String xpath)
    {
        this.children = new ArrayList<ColumnNode>();
        this.xpathState = new RowResults(xpath);
        this.cellsByRow = new TreeMap<Integer, List<TagNode>>();
    }


    /**
     * One node per tag, in input order, with no parent or child links yet; buildColumnTree links
     * them.
     */
    public static ArrayList<ColumnNode> createColumns(List<TagNode> columns)
    {
        ArrayList<ColumnNode> nodes = new ArrayList<ColumnNode>();
        for (TagNode n : columns) {
            nodes.add(new ColumnNode(n));
        }

        return nodes;
    }


    /**
     * Works in two passes. Every column must be in the map before any parent lookup, so a parent
     * that appears later in the list is still found. The first column is returned as the root.
     * Columns whose ancestor lookup fails keep a null parent and are not reachable from that root.
     */
    public static ColumnNode buildColumnTree(ArrayList<ColumnNode> allColumns)
    {
        // add each column to a map (with the TD as a key).
        LinkedHashMap<TagNode, ColumnNode> foundColumns = new LinkedHashMap<TagNode, ColumnNode>();
        for (ColumnNode col : allColumns) {
            // Keyed by the cell; if two columns share a cell, the later one replaces the earlier
            // one in the map.
            foundColumns.put(col.cell, col);
        }

        for (ColumnNode col : allColumns) {

            // A column with no content ancestor is left unattached by the continue below.
            TagNode parn = col.cell.findContentAncestor();
            if (DebugHistory.isEnabled()) {
                DebugHistory.appendLine("createColumnTree", "\nadd col : " + DebugDump.describeContext(col));
            }

            if (parn == null) {
                continue;
            }

            // find the column of the parent cell, else of the cell above it
            ColumnNode parNode = foundColumns.get(parn);
            // Falls back one level: when the ancestor itself is not a column, the column of the
            // ancestor's parent is used instead.
            if (parNode == null && parn.parent != null) {
                parNode = foundColumns.get(parn.getParent());
            }

            if (parNode == null) {
                logger.trace("no parent column found for {}", parn);
            } else {

                if (DebugHistory.isEnabled()) {
                    DebugHistory.appendLine("createColumnTree", "add to : " + DebugDump.describeContext(parNode) + parNode.cell.excludeReason
                            + "\n");
                }

                // Children are appended in allColumns order, so sibling order follows the input
                // list. Later passes rely on this order, because the first of a group survives a
                // merge.
                parNode.children.add(col);
                col.parent = parNode;
            }
        }

        if (allColumns.size() == 0) {
            // An empty input yields no tree; callers must handle null.
            return null;
        } else {
            // the first column is the root node.
            return allColumns.get(0);
        }
    }


    /**
     * Deletes this column from the tree, moving its children up into its place.
     */
    private void deleteColumn(String comment)
    {
        // don't remove root.
        if (this.parent == null) {
            return;
        }

        if (DebugHistory.isEnabled()) {
            StringBuilder buff = new StringBuilder();
            DebugDump.appendContext(this, "", buff);
            DebugHistory.appendLine("deleted_columns", "COLUMN DELETED: " + comment + " column:" + buff.toString() + " "
                    + (cell.excludeReason == null ? "" : (" \n REASON: " + cell.excludeReason)));
            if (this.cell.xpaths != null) {
                for (String s : this.cell.xpaths) {
                    DebugHistory.appendLine("deleted_columns", "column's xpath: " + s);
                }
            }
            DebugHistory.appendLine("deleted_columns", "");
        }

        // ColumnNode does not override equals here, so this is an identity search for this node in
        // the parent's list.
        int ix = parent.children.indexOf(this);
        if (DebugHistory.isEnabled()) {
            DebugHistory.appendLine("deleted_columns", "ix=" + ix);
        }

        // Splices the children into this node's position: parent [A, X, B] with X having [c1, c2]
        // becomes [A, c1, c2, B]. The deleted node keeps its own parent and children fields but is
        // no longer reachable.
        if (ix >= 0) {
            List<ColumnNode> replaced = parent.children.subList(ix, ix + 1);
            replaced.clear();
            replaced.addAll(children);
            // The moved children must point at their new parent, or later deletions and coverage
            // checks would use the detached node.
            for (ColumnNode col : children) {
                col.parent = parent;
            }
            return;
        }

        // Reached when the node is already gone from its parent's list, for example when a second
        // pass deletes it again. Only a log line is written and nothing changes.
        if (DebugHistory.isEnabled()) {
            DebugHistory.appendLine("deleted_columns", "removing again? " + DebugDump.describeContext(this));
        }
    }


    /*************************************************************************************************
     *  Cleanup Moves
     ************************************************************************************************/


    /**
     * Removes the columns marked as excluded.
     */
    public final void removeExcluded()
    {
        // Iterates a copy because a child's deletion splices its children into this.children.
        // Children are handled first, so grandchildren lifted into this node were already checked
        // in their own call.
        for (ColumnNode child : new ArrayList<ColumnNode>(children)) {
            child.removeExcluded();
        }

        // An excluded root stays, because deleteColumn returns early when there is no parent.
        if (this.cell.excludeReason != null) {
            deleteColumn("removeColumnsExcluded");
        }
    }


    /**
     * Removes the columns whose element name is in the given set.
     */
    public final void removeColumnsOfType(Set<String> removedColumns)
    {
        for (ColumnNode child : new ArrayList<ColumnNode>(this.children)) {
            child.removeColumnsOfType(removedColumns);
        }

        String name;
        // A text node has no useful element name, so the element that contains it is used instead:
        // text inside a span is matched as "span". The name is lowercased, so the set must hold
        // lowercase names.
        if (this.cell.isText()) {
            name = this.cell.node.getParentNode().getNodeName().toLowerCase();
        } else {
            name = this.cell.node.getNodeName().toLowerCase();
        }

        if (removedColumns.contains(name)) {
            deleteColumn("removeColumnsOfType:" + name);
        }
    }


    public final void removeWithoutXPath()
    {
        for (ColumnNode child : new ArrayList<ColumnNode>(children)) {
            child.removeWithoutXPath();
        }

        // A null label means the column never got an xpath, and a later pass such as
        // collectCandidates would only skip it.
        if (getXPath() == null) {
            deleteColumn("removeColumnsWithoutXPath");
        }
    }


    /**
     * Deletes a text column whose last text() step filters on a fixed normalized value, or that
     * has cells in only one row. A text column whose xpath has no "/text()[" step is kept even if
     * it has a single row.
     */
    public final void removeTextsWithFixedText()
    {
        for (ColumnNode child : new ArrayList<ColumnNode>(children)) {
            child.removeTextsWithFixedText();
        }

        logger.trace("called removeTextsWithFixedText for:" + getXPath());
        if (this.isTextColumn()) {
            String xpath = getXPath();
            int ix = xpath.lastIndexOf("/text()[");
            if (ix >= 0) {
                // substring(ix) keeps only the last text() step and what follows it.
                // "/td/text()[normalize-space(.)='Price:']" is deleted as a fixed label.
                if ((xpath.substring(ix).indexOf("[normalize-space(.)=") >= 0) || cellsByRow.size() == 1) {
                    logger.trace("removing for xpath:" + xpath);
                    deleteColumn("removeTextsWithFixedText");
                }
            }
        }
    }


    public final void removeWithoutContent()
    {
        for (ColumnNode child : new ArrayList<ColumnNode>(children)) {
            child.removeWithoutContent();
        }

        boolean hasNoContent = false;
        // Only this column's own cell is checked; a negative groupStart means the cell belongs to
        // no content group, whatever its row cells hold.
        if (this.cell.groupStart < 0) {
            hasNoContent = true;
        }

        if (hasNoContent) {
            deleteColumn("removeColumnsWithoutContent");
        }
    }


    /**
     * Returns the share of this column's cells covered by the given columns, averaged over the rows; 10 when nearly
     * everything is covered and every covered row has a single cell.
     */
    public final float computeCoverageScore(ArrayList<ColumnNode> coveredColumns)
    {
        // The first loop unions, per row, the group indices covered by the given columns. The
        // second loop does the same for this column. The score is then one minus the uncovered
        // share. Cells with a negative groupStart are skipped on both sides.
        PrintWriter writer = DebugHistory.getWriter("cleanupColumns");
        // calculate the set of columns the table is 'covered by'.
        TreeMap<Integer, TreeSet<Integer>> coverage = new TreeMap<Integer, TreeSet<Integer>>();
        for (ColumnNode child : coveredColumns) {
            for (List<TagNode> cells : child.cellsByRow.values()) {
                for (TagNode t : cells) {
                    if (t.groupStart < 0) {
                        continue;
                    }
                    TreeSet<Integer> coverageSet = coverage.get(t.row);
                    if (coverageSet == null) {
                        coverage.put(t.row, coverageSet = new TreeSet<Integer>());
                    }

                    for (int i = t.groupStart; i <= t.groupEnd; i++) {
                        coverageSet.add(i);
                    }
                }
            }
            tracker.check();
        }

        // can we cover the table with the columns?
        TreeMap<Integer, TreeSet<Integer>> toCover = new TreeMap<Integer, TreeSet<Integer>>();
        for (List<TagNode> cells : this.cellsByRow.values()) {
            for (TagNode t : cells) {
                if (t.groupStart < 0) {
                    continue;
                }

                TreeSet<Integer> toCoverRow = toCover.get(t.row);
                if (toCoverRow == null) {
                    toCover.put(t.row, toCoverRow = new TreeSet<Integer>());
                }

                for (int i = t.groupStart; i <= t.groupEnd; i++) {
                    toCoverRow.add(i);
                }
            }
            tracker.check();
        }

        float score = 0;
        writer.println("isCoveredBy? toCover=" + toCover);
        writer.println("isCoveredBy? coverage=" + coverage);
        // Each row weighs 1/(number of rows) and adds its uncovered fraction. With two rows, where
        // row 0 needs {1,2,3,4} and gets {1,2,3} and row 1 is fully covered, the score is 0.5*0.25
        // = 0.125 and possible is 0.875.
        for (Integer row : toCover.keySet()) {
            TreeSet<Integer> toCoverRow = toCover.get(row);
            TreeSet<Integer> coveredRow = coverage.get(row);

            TreeSet<Integer> uncovered = new TreeSet<Integer>(toCoverRow);
            if (coveredRow != null) {
                // keep track of the cells who still need covering
                uncovered.removeAll(coveredRow);
            }
            // score based off of percentage points added.
            if ((uncovered.size() > 0)) {
                // Rows with nothing to cover never appear in toCover, so a column with no grouped
                // cells scores 0 and possible becomes 1.
                score += (1f / toCover.size()) * (((1f * uncovered.size()) / toCoverRow.size()));
            }
        }

        // if > 90% covered and (all rows have 1 child )
        float possible = 1f - score;
        // Above 0.9, a layout where every covered row holds exactly one group index wins outright
        // with 10. The check looks only at rows present in coverage, so an empty coverage map also
        // passes.
        if (possible > 0.9) {
            boolean allRowsSingleChild = true;
            for (TreeSet<Integer> children : coverage.values()) {
                if (children.size() != 1) {
                    allRowsSingleChild = false;
                    break;
                }
            }

            if (allRowsSingleChild) {
                return 10f;
            }
        }

        writer.println("isCoveredBy? score=" + possible);
        return possible;
    }


    /**
     * True when the given column's xpath is this one's, lies below it, or indexes it: with this
     * "/div", both "/div/span" and "/div[2]" qualify, but "/divx" does not. Otherwise every row of
     * the other column must exist here, and each of its ranges must equal one of this row's ranges
     * exactly.
     */
    public final boolean isCoveredBy(ColumnNode child)
    {

        // the trace output is discarded.
        PrintWriter writer = new PrintWriter(new StringWriter());

        writer.println("c1=" + this.getXPath());
        writer.println("c2=" + child.getXPath());

        if (child.getXPath().equals(this.getXPath()) || // if it's the same xpath
                child.getXPath().startsWith(this.getXPath() + '/')) { // technically, it's in this column
            return true;
        }

        // if the child is within an array.
        if (child.getXPath().startsWith(this.getXPath() + '[')) {
            return true;
        }

        writer.println("c1=" + this.getXPath());
        writer.println("c2=" + child.getXPath());

        writer.println("cells1=" + this.cellsByRow.size() + " cells2=" + child.cellsByRow.size());
        for (List<TagNode> cellSet2 : child.cellsByRow.values()) {
            // The row comes from the first tag in the list; setCells stores only non-empty lists,
            // so get(0) has an element there.
            int row = cellSet2.get(0).row;
            List<TagNode> cellSet = this.cellsByRow.get(row);

            writer.println("row=" + row);
            writer.println("cellSet2=" + cellSet2);
            writer.println("cellSet=" + cellSet);
            // if the child has a row this doesn't - then obviously can't cover the child.
            if (cellSet == null) {
                return false;
            }

            TreeSet<String> coverage = new TreeSet<String>();
            for (TagNode t : cellSet2) {
                writer.println("coverage+=" + t.groupStart + "-" + t.groupEnd + " " + XPathUtil.serialize(t.node));
                // Ranges are compared as "start-end" strings, so 2-3 is matched only by 2-3. A
                // wider range such as 1-4 in this column does not cover it. Negative ranges are
                // ignored on both sides.
                if (t.groupStart >= 0 && t.groupEnd >= 0) {
                    coverage.add(t.groupStart + "-" + t.groupEnd);
                }
            }

            for (TagNode t : cellSet) {
                writer.println("coverage-=" + t.groupStart + "-" + t.groupEnd + " " + XPathUtil.serialize(t.node));
                if (t.groupStart >= 0 && t.groupEnd >= 0) {
                    coverage.remove(t.groupStart + "-" + t.groupEnd);
                }
            }

            if (coverage.size() > 0) {
                return false; // has uncovered coverage
            }
            tracker.check();
        }

        // A column with no rows left after the loop, including one with no rows at all, counts as
        // covered.
        return true;

    }


    /**
     * if we are covered by a parent, then dead-em. (eg. nested tables)
     */
    private boolean isCoveredByParent()
    {
        // Root, link-only columns and images under a link-only parent are kept. For every row, the
        // parent must hold a single row list in which each of this column's ranges appears
        // exactly. A column with no rows passes vacuously once these guards are past.
        PrintWriter writer = DebugHistory.getWriter("isCoveredByParent");

        // never remove root!
        if (this.parent == null) {
            return false;
        }

        else if (isEmptyColumn()) {
            return false;
        }

        else if (this.isImageColumn() && this.parent.isEmptyColumn()) {
            return false;
        }

        for (List<TagNode> cells : this.cellsByRow.values()) {

            if (logger.isTraceEnabled()) {
                for (TagNode t : cells) {
                    String status = "row=" + t.row + " " + DebugDump.describeContext(this) + " cell=" + t.groupStart + "-" + t.groupEnd;
                    logger.trace("checking coverage for " + status);
                }
            }
            if (DebugHistory.isEnabled()) {
                for (TagNode t : cells) {
                    String status = "row=" + t.row + " " + DebugDump.describeContext(this) + " cell=" + t.groupStart + "-" + t.groupEnd;
                    writer.println("checking coverage for " + status);
                }
            }

            // check if the parent covers all children.  If not, then the parent is a list.
            List<TagNode> parentCells = null;
            for (TagNode t : cells) {

                // Each tag is looked up by its own row, and the lists are compared by identity. If
                // the tags of one row resolve to different parent rows, the empty list set below
                // makes the check fail.
                List<TagNode> p = this.parent.cellsByRow.get(t.row);

                // check that all the children map to a single parents node.
                if (parentCells == null) {
                    parentCells = p;
                } else if (parentCells != p) {
                    parentCells = new ArrayList<TagNode>();
                    break;
                }
            }

            // if we didn't match anything in the parent - then we have a specialized case.
            if (parentCells == null || parentCells.size() == 0) {
                writer.println("return false; ");
                return false;
            }

            Set<String> pcells = new LinkedHashSet<String>();
            for (TagNode n : parentCells) {
                pcells.add(n.groupStart + "-" + n.groupEnd);
            }

            if (DebugHistory.isEnabled()) {
                writer.println("checking parent cell set =" + pcells);
            }
            for (TagNode t : cells) {
                // Exact range match, as in isCoveredBy: a child range 2-2 is not covered by a
                // parent range 1-3.
                boolean contains = pcells.contains(t.groupStart + "-" + t.groupEnd);
                logger.trace("checking child  cell set row=" + t.row + " " + t.xpath + " cell=" + t.groupStart + "-" + t.groupEnd);
                if (DebugHistory.isEnabled()) {
                    writer.println("checking child  cell set row=" + t.row + " " + t.xpath + " cell=" + t.groupStart + "-" + t.groupEnd);
                }
                if (!contains) {
                    writer.println("return false; not found;");
                    return false;
                }
            }
            tracker.check();
        }

        writer.println("return true");
        return true;
    }


    /**
     * Removes columns covered by the parent.
     */
    public final void removeCoveredByParent()
    {
        // Children are judged against this node before this node itself may be deleted. Children
        // lifted into the grandparent by that deletion are not rechecked in this pass.
        for (ColumnNode child : new ArrayList<ColumnNode>(children)) {
            child.removeCoveredByParent();
        }

        if (isCoveredByParent()) {
            deleteColumn("removeCoveredByParent");
        }
    }


    /**
     * Returns true if the children cover all the cells of this column.
     */
    private boolean isCoveredByChildren()
    {
        // Per row, gathers the group indices of this column's cells, then removes those of every
        // child's cells in the same row. A leftover index means the children miss data. Example:
        // this row needs {3,4,5}, child A has 3-4 and child B has 5, so nothing is left and this
        // column is redundant.
        PrintWriter writer = DebugHistory.getWriter("isCoveredByChildren");
        if (DebugHistory.isEnabled()) {
            writer.println("checking coverage for " + DebugDump.describeContext(this));
        }

        // A link-only column is never replaced by its children.
        if (this.isEmptyColumn()) {
            return false;
        }

        for (List<TagNode> cells : this.cellsByRow.values()) {
            TreeSet<Integer> coverage = new TreeSet<Integer>();
            for (TagNode t : cells) {
                if (DebugHistory.isEnabled()) {
                    writer.println("checking coverage for " + DebugDump.describeContext(this) + " cell=" + t.groupStart + "-" + t.groupEnd
                            + " " + XPathUtil.serialize(t.node));
                }
                for (int i = t.groupStart; i <= t.groupEnd; i++) {
                    coverage.add(i);
                }
            }

            for (ColumnNode c : this.children) {
                // The row number comes from the first tag of this row's list; children with no
                // cells in that row are skipped.
                List<TagNode> childCell = c.cellsByRow.get(cells.get(0).row);
                if (childCell == null) {
                    continue;
                } else if (DebugHistory.isEnabled()) {
                    writer.println("checking child " + DebugDump.describeContext(c));

                    for (TagNode t : childCell) {
                        writer.println("childCell= isText=" + t.isText());
                        writer.println("  = " + t.groupStart + "-" + t.groupEnd + " " + XPathUtil.serialize(t.node));
                    }
                }

                for (TagNode t : childCell) {
                    for (int i = t.groupStart; i <= t.groupEnd; i++) {
                        coverage.remove(i);
                    }
                }

                // Stops scanning the remaining children once the row is fully covered.
                if (coverage.size() == 0) {
                    break;
                }
            }

            if (coverage.size() > 0) {
                writer.println("return false;");
                return false;
            }
            tracker.check();
        }
        writer.println("return true;");
        // A non-empty column with no rows also reaches here and is reported as covered.
        return true;
    }


    public final void removeCoveredByChildren()
    {
        // Post-order, so a child already replaced by its own children no longer takes part in this
        // node's coverage check.
        for (ColumnNode child : new ArrayList<ColumnNode>(children)) {
            child.removeCoveredByChildren();
        }

        if (isCoveredByChildren()) {
            deleteColumn("removeCoveredByChildren");
        }
    }


    /**
     * Merges columns having the same XPaths (duplicate children).
     */
    public final void mergeSiblings()
    {
        // copy the children to support conc mod
        for (ColumnNode child : new ArrayList<ColumnNode>(children)) {
            child.mergeSiblings();
        }

        // Iterates a copy because absorbColumn removes the absorbed sibling from this.children.
        ArrayList<ColumnNode> list = new ArrayList<ColumnNode>(children);
        LinkedHashMap<String, ColumnNode> foundChildNodes = new LinkedHashMap<String, ColumnNode>();
        for (ColumnNode child : list) {

            // Keyed on the exact xpath, so the first child with a given xpath survives and later
            // ones are folded into it. Children with a null xpath share the null key and are
            // merged as well.
            ColumnNode goodOne = foundChildNodes.get(child.getXPath());
            if (goodOne == null) {
                foundChildNodes.put(child.getXPath(), child);
            } else {

                goodOne.absorbColumn(child);

                if (DebugHistory.isEnabled()) {
                    StringBuilder builder = new StringBuilder();
                    DebugDump.appendContext(this, "", builder);
                    DebugHistory.appendLine("deleted_columns", "COLUMN MERGED INTO SIBLING: " + goodOne.getXPath());
                    if (child.cell.xpaths != null) {
                        for (String s : child.cell.xpaths) {
                            DebugHistory.appendLine("deleted_columns", "xpath=" + s);
                        }
                    }
                    DebugHistory.appendLine("deleted_columns", "");
                }

                tracker.check();
            }
        }
    }


    /**
     * Merges columns whose xpath has let's say a more SIMPLE xpath
     */
    public final void mergeGeneralSiblings()
    {

        // copy the children to support conc mod
        for (ColumnNode child : new ArrayList<ColumnNode>(children)) {
            child.mergeGeneralSiblings();
        }

        ArrayList<ColumnNode> list = new ArrayList<ColumnNode>(children);
        LinkedHashMap<String, ColumnNode> foundChildNodes = new LinkedHashMap<String, ColumnNode>();
        for (ColumnNode child : list) {

            // Only labelled children with a usable generalized xpath are grouped.
            if (child.getXPath() == null) {
                continue;
            }
            // skip td children and th parents
            if ("td".equals(child.cell.getName()) || "th".equals(this.cell.getName())) {
                continue;
            }

            // The grouping key comes from PathUtils.dropLastIndex; a null result leaves the child
            // unmerged.
            String childXpath = PathUtils.dropLastIndex(child.getXPath());
            if (null == childXpath) {
                continue;
            }

            // only when the last step has an index
            String txpath = childXpath.substring(childXpath.lastIndexOf("/") + 1);
            if (txpath.indexOf("[") < 0) {
                continue;
            }

            // The first child seen for a key keeps its original xpath until a second child with
            // the same key is absorbed. Only then is the survivor relabelled to the key.
            ColumnNode goodOne = foundChildNodes.get(childXpath);
            if (goodOne == null) {
                foundChildNodes.put(childXpath, child);
            } else if (goodOne != child) {

                goodOne.absorbColumn(child);
                goodOne.setXPath(childXpath);

                if (DebugHistory.isEnabled()) {
                    StringBuilder builder = new StringBuilder();
                    DebugDump.appendContext(this, "", builder);
                    DebugHistory.appendLine("deleted_columns", "COLUMN MERGED INTO MORE GENERAL SIBLING: " + goodOne.getXPath());
                    if (child.cell.xpaths != null) {
                        for (String s : child.cell.xpaths) {
                            DebugHistory.appendLine("deleted_columns", "xpath=" + s);
                        }
                    }
                    DebugHistory.appendLine("deleted_columns", "");
                }

                tracker.check();
            }
        }

    }


    /**
     * Runs only on non-text parents with at least two children. It groups text children whose last
     * text() step filters on a normalized value, by the xpath cut after the first "]" of that
     * step, and folds each group into its first member.
     */
    public final void mergeTextColumns()
    {
        // always process lower levels first
        for (ColumnNode child : new ArrayList<ColumnNode>(children)) {
            child.mergeTextColumns();
        }

        ArrayList<ColumnNode> list = new ArrayList<ColumnNode>(children);
        if (!this.isTextColumn()) {

            if (children.size() < 2) {
                return;
            }

            if (DebugHistory.isEnabled()) {
                DebugHistory.appendLine("deleted_columns", "ALL TEXT COLUMN AT: " + this.getXPath());
            }

            LinkedHashMap<String, ColumnNode> commonXPaths = new LinkedHashMap<String, ColumnNode>();

            for (ColumnNode textType : new ArrayList<ColumnNode>(children)) {
                if (textType.isTextColumn()) {

                    if (DebugHistory.isEnabled()) {
                        DebugHistory.appendLine("deleted_columns", "TEXT: " + textType.getXPath());
                    }

                    String xpath = textType.getXPath();
                    int ix = xpath.lastIndexOf("/text()[");
                    if (ix >= 0) {
                        if (xpath.substring(ix).indexOf("[normalize-space(.)=") >= 0) {
                            // Cuts at the first "]" after the text() step, so
                            // "/p/text()[normalize-space(.)='A'][1]" and
                            // "/p/text()[normalize-space(.)='A'][2]" both become
                            // "/p/text()[normalize-space(.)='A']".
                            String xpath2 = xpath.substring(0, xpath.indexOf("]", ix) + 1);

                            if (DebugHistory.isEnabled()) {
                                DebugHistory.appendLine("deleted_columns", "XPATH2: " + xpath2);
                            }

                            ColumnNode goodOne = commonXPaths.get(xpath2);
                            if (goodOne == null) {
                                commonXPaths.put(xpath2, textType);
                            } else {

                                goodOne.absorbColumn(textType);
                                // The survivor takes the shortened xpath so that it selects the
                                // text from all merged positions.
                                goodOne.setXPath(xpath2);

                                if (DebugHistory.isEnabled()) {
                                    StringBuilder builder = new StringBuilder();
                                    DebugDump.appendContext(this, "", builder);
                                    DebugHistory.appendLine("deleted_columns", "TEXT MERGED INTO MORE GENERAL SIBLING: " + goodOne.getXPath() + " size=" + children.size());
                                    if (textType.cell.xpaths != null) {
                                        for (String s : textType.cell.xpaths) {
                                            DebugHistory.appendLine("deleted_columns", "xpath=" + s);
                                        }
                                    }
                                    DebugHistory.appendLine("deleted_columns", "");
                                }

                                tracker.check();
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Moves the children and cells of the given sibling into this column and drops the sibling.
     */
    private void absorbColumn(ColumnNode child)
    {
        // The sibling's children are re-parented before being appended, so the parent links stay
        // consistent with the lists.
        for (ColumnNode gchild : child.children) {
            gchild.parent = this;
        }
        this.children.addAll(child.children);
        // Rows are joined by row number, taken from the first tag of each list. A row present in
        // both columns gets this column's tags followed by the sibling's tags, in a fresh
        // ArrayList.
        for (List<TagNode> cells : child.cellsByRow.values()) {
            int row = cells.get(0).row;
            List<TagNode> rowNodes = this.cellsByRow.get(row);
            ArrayList<TagNode> newSet = new ArrayList<TagNode>();
            if (rowNodes != null) {
                newSet.addAll(rowNodes);
            }
            newSet.addAll(cells);
            this.cellsByRow.put(row, newSet);
        }
        // Assumes the sibling is a child of this node's parent, which holds for the three merge
        // passes that call this. The removed sibling's own lists are left as they were.
        this.parent.children.remove(child);

        // check to make sure the structure is still valid.
        boolean goodTree = true;
        // Confirms that every child now points back here; a broken link is only logged, not
        // repaired.
        for (int ix = 0; goodTree && ix < children.size(); ix++) {
            ColumnNode gchild = children.get(ix);
            goodTree = goodTree && gchild.parent == this;
        }
        if (!goodTree) {
            if (DebugHistory.isEnabled()) {
                DebugHistory.appendLine("deleted_columns", "structure broke.  " + this.getXPath());
            }
        }
    }


    /*************************************************************************************************
     *  XPath Extraction
     ************************************************************************************************/


    /**
     * Evalute an xpath against all the rowNodes - this has the same effect as a spreadsheet formula. The results are stored
     * in the xpathState object. Each cell in the output maps back to the TagNode that was used for data.
     */
    public final void evaluateXPath(String pageUrl, List<Node> rowNodes, NodeMap<TagNode> mapper)
    {
        // create an xpath - extract all values
        xpathState.createResults(pageUrl, rowNodes);
        // setCells replaces the cells from the constructor or from earlier evaluations with the
        // results of this evaluation.
        setCells(xpathState.cells, mapper);
    }


    /** Maps the evaluated DOM nodes to their cells, by row. */
    private void setCells(Node[][] aCells, NodeMap<TagNode> mapper)
    {
        // With no evaluated cells, the previous cellsByRow is kept.
        if (aCells == null) {
            return;
        }
        TreeMap<Integer, List<TagNode>> newCellsByRow = new TreeMap<Integer, List<TagNode>>();
        // The row key is the position in the result array, so rows line up with the order of
        // rowNodes across all columns evaluated with the same list.
        for (int ix = 0; ix < aCells.length; ix++) {
            // copy the results over to the class, translate from w3c to HXP model
            Node[] row = aCells[ix];
            if (row == null) {
                continue;
            }

            ArrayList<TagNode> nodeList = new ArrayList<TagNode>();
            for (Node cell : row) {
                TagNode n = mapper.get(cell);
                nodeList.add(n);
            }

            // Empty rows are not stored, which the code that reads get(0) of a row list depends
            // on.
            if (nodeList.size() > 0) {
                newCellsByRow.put(ix, nodeList);
            }
        }

        this.cellsByRow = newCellsByRow;
    }


    /**
     * True only when this column's own cell is absent or a link and every tag in every row is a
     * link. A synthesized column with no cells therefore counts as empty.
     */
    public final boolean isEmptyColumn()
    {
        if ((this.cell != null) && !this.cell.isLink()) {
            return false;
        }

        for (List<TagNode> cellSet : this.cellsByRow.values()) {
            for (TagNode t : cellSet) {
                if (!t.isLink()) {
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * @return true if this column's cell is an image.
     */
    public final boolean isImageColumn()
    {
        // Synthesized columns have no cell and are never image columns.
        if (this.cell == null) {
            return false;
        }
        return this.cell.isImage();
    }


    /**
     * Text column ends in .../text()[n]
     */
    private boolean isTextColumn()
    {
        // Only the original cell decides, so a synthesized column is never a text column, even
        // when its xpath ends in text().
        if (this.cell == null) {
            return false;
        }
        return this.cell.isText();
    }


    /*************************************************************************************************
     *  Tree
     ************************************************************************************************/


    public static ArrayList<RowResults> collectXPathStates(ArrayList<ColumnNode> nodes)
    {
        // Returns the nodes' own RowResults objects in node order, so later changes to a node's
        // xpathState show through the list.
        ArrayList<RowResults> result = new ArrayList<RowResults>(nodes.size());
        for (ColumnNode node : nodes) {
            result.add(node.xpathState);
        }
        return result;
    }


    /**
     * collectDescendants adds this node first, in pre-order, so dropping index 0 leaves only the
     * descendants.
     */
    public final ArrayList<ColumnNode> getDescendants()
    {
        ArrayList<ColumnNode> list = new ArrayList<ColumnNode>();
        collectDescendants(list);
        // remove this element.
        if (list.size() > 0) {
            list.remove(0);
        }
        return list;
    }


    private void collectDescendants(ArrayList<ColumnNode> list)
    {
        list.add(this);
        for (ColumnNode child : children) {
            child.collectDescendants(list);
        }
    }


    /**
     * Walks the tree choosing candidate columns by the column names their results contain.
     * isImageArray is a local flag: once set here, it reaches only this node's descendants. Inside
     * such a subtree, a node is added only if it has list, img, price, number, date or link data,
     * and the walk always continues.
     */
    public final void collectCandidates(ArrayList<ColumnNode> candidates, boolean isImageArray)
    {
        // get tag info
        Set<String> contained = this.parent == null ? null : this.xpathState.getColumnNames();

        boolean goDeeper = true;
        boolean add = true;

        logger.info("isImageArray={} contained={}, xpath={}", isImageArray, contained, this.getXPath());

        if (isImageArray) {
            add = contained.contains("list") || contained.contains("img") || contained.contains("price") || contained.contains("number")
                    || contained.contains("date") || contained.contains("link");
        } else if (this.getXPath() == null) {
            goDeeper = true;
            add = false;
        } else if (contained.contains("list")) {
            goDeeper = false;
        } else if (contained.contains("link") && (contained.contains("img") || contained.contains("hasImg") || contained.contains("html") || contained.contains("hasPrice"))) {
            // list of list of images
            logger.info("adding array of composite type");

        } else if (contained.contains("html") && contained.contains("full")) {

            // count the children that are fulls
            int cnt = 0;
            for (ColumnNode child : this.children) {
                if (child.xpathState.getColumnNames().contains("full")) {
                    logger.info("child is fulltype {}", child.xpathState.getColumnNames());
                    cnt++;
                }
            }

            logger.info("typed to html full {}, cnt={}", this.getXPath(), cnt);
            // With fewer than three full children, the column is added and its subtree is treated
            // as an image array. With three or more, the column is skipped but the walk goes on
            // into its children.
            if (cnt < 3) {
                isImageArray = true;
                goDeeper = true;
            } else {
                add = false;
            }
        } else {
            logger.info("adding array");
            isImageArray = true;
            goDeeper = true;
        }


        // add the column at all meaningful levels.
        if (add) {
            logger.info("adding column candidate at level={}", this.getXPath());
            candidates.add(this);
        }

        if (goDeeper) {
            for (ColumnNode child : children) {
                child.collectCandidates(candidates, isImageArray);
            }
        }
    }


    /**
     * Visits children first; each call returns whether that node itself added an img column. A
     * node with image data gets a "//img" child only if none of its direct children added one:
     * "/div[2]" becomes "/div[2]//img". The root never gets one.
     */
    public final boolean addImageChildren(String pageUrl, List<Node> rowNodes, NodeMap<TagNode> mapper)
    {

        boolean hadChildren = false;
        for (ColumnNode child : children) {
            hadChildren |= child.addImageChildren(pageUrl, rowNodes, mapper);
        }

        boolean addImgTag = parent != null && !hadChildren && (this.xpathState.getColumnNames().contains("hasImg") || this.xpathState.getColumnNames().contains("hasAnyImg"));

        if (addImgTag) {
            ColumnNode img = new ColumnNode(this.getXPath() + "//img");
            img.evaluateXPath(pageUrl, rowNodes, mapper);
            // Appended after the loop, so the new column is not visited in this pass.
            children.add(img);
            img.parent = this;
        }

        return addImgTag;
    }


    /**
     * Same scheme as addImageChildren, keyed on hasAnyLink and adding "//a". A node gets a link
     * child only when none of its direct children added one in this call.
     */
    public final boolean addLinkChildren(String pageUrl, List<Node> rowNodes, NodeMap<TagNode> mapper)
    {

        boolean hasChildren = false;
        for (ColumnNode child : children) {
            hasChildren |= child.addLinkChildren(pageUrl, rowNodes, mapper);
        }

        boolean addLinkTag = parent != null && !hasChildren && this.xpathState.getColumnNames().contains("hasAnyLink");

        if (addLinkTag) {
            ColumnNode elem = new ColumnNode(this.getXPath() + "//a");
            elem.evaluateXPath(pageUrl, rowNodes, mapper);
            children.add(elem);
            elem.parent = this;
        }

        return addLinkTag;
    }


    /**
     * Adds a column for the xpath prefix shared by all text children, placed before the first of them.
     */
    public final void addCommonTextColumns(String pageUrl, List<Node> rowNodes, NodeMap<TagNode> mapper)
    {
        // Text children are collected but not recursed into; every other child is processed
        // recursively first.
        ArrayList<ColumnNode> textColumns = new ArrayList<ColumnNode>();
        for (ColumnNode child : this.children) {
            if (child.isTextColumn()) {
                textColumns.add(child);
                continue;
            }
            child.addCommonTextColumns(pageUrl, rowNodes, mapper);
        }

        if (textColumns.size() > 1) {
            String firstXPath = textColumns.get(0).getXPath();
            logger.trace("first text column {}", firstXPath);
            // The prefix drops the last bracketed step of the first text child: "/p/text()[1]"
            // gives "/p/text()". It is used only if every text child's xpath starts with it.
            if (firstXPath.endsWith("]")) {
                String prefix = firstXPath.substring(0, firstXPath.lastIndexOf("["));
                logger.trace("common text prefix {}", prefix);
                boolean allMatch = true;
                for (ColumnNode textColumn : textColumns) {
                    if (!textColumn.getXPath().startsWith(prefix)) {
                        allMatch = false;
                        break;
                    }
                }
                logger.trace("all text columns share the prefix: {}", allMatch);
                if (allMatch) {
                    ColumnNode common = new ColumnNode(prefix);
                    common.evaluateXPath(pageUrl, rowNodes, mapper);
                    int ix = this.children.indexOf(textColumns.get(0));
                    // The common column is inserted at the first text child's position, shifting
                    // that child and the ones after it right. Being synthesized, it has no cell
                    // and is not itself a text column for later passes.
                    this.children.add(ix, common);
                    common.parent = this;
                }
            }
        }
    }

}
