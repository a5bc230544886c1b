/*
 * Builds plain-text dumps of parsed pages, token lists, tag styles, column trees and cell grids
 * for inspecting alignment results. Page dumps walk each DOM tree depth-first from the page root
 * and name every node through the page's node index. Token dumps number the DomToken items, and
 * optionally the LiteralEntry items, with one shared counter, and can prefix entries found in a
 * marker set or list. Column output goes to the "columns" DebugHistory writer, and only while that
 * history is enabled.
 */
package app.util;

import java.io.PrintWriter;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import aligner.DomToken;
import aligner.LiteralEntry;
import aligner.NodeXPathIndex;
import app.columns.ColumnNode;
import app.columns.TagNode;
import extract.RowResults;
import aligner.Token;

/**
 * Utility methods for analyzing algorithm outcomes.
 */
@SuppressWarnings("unused")
public final class DebugDump {
  /**
   * Separates whole page dumps in dumpAll, while the per-node lines inside each dump end with a
   * plain "\n".
   */
  private static String lineSeparator = System.getProperty("line.separator");
  
  /**
   * Each page tree is followed by the platform separator, and an empty list yields an empty
   * string.
   */
  public static String dumpAll(List<NodeXPathIndex> pages) {
    final StringBuilder sb = new StringBuilder();
    for (final NodeXPathIndex page : pages) {
      appendTree(page, sb);
      sb.append(lineSeparator);
    }
    return sb.toString();
  }
  
  private static void appendTree(NodeXPathIndex page, final StringBuilder sb) {
    appendNode(page, sb, "", page.root);
  }
  
  /**
   * Pre-order walk in which each level adds one leading space, so a root's grandchild is printed
   * after two spaces. Every child node, text nodes included, is named through page.nodeIndex
   * rather than the DOM, so each one needs an entry there.
   */
  private static void appendNode(NodeXPathIndex page, final StringBuilder sb, String indent, Node node) {
    sb.append(indent);
    sb.append(page.nodeIndex.get(node).getName()).append("\n");
    indent = " " + indent;
    final NodeList children = node.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      appendNode(page, sb, indent, children.item(i));
    }
  }

  public static String dump(NodeXPathIndex page) {
    final StringBuilder sb = new StringBuilder();
    appendTree(page, sb);
    return sb.toString();
  }
  
  /**
   * The counter only advances for printed items, so skipped literals consume no index. For
   * example, [DomToken a, LiteralEntry x with count 3, DomToken b] gives node[0]=a, string[1]=x3*,
   * node[2]=b with strings, and node[0]=a, node[1]=b without them.
   */
  public static String dumpItems(List<Token> items, boolean includeStrings) {
    final StringBuffer result = new StringBuffer();
    
    int nodeSeq = 0;
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i) instanceof DomToken) {
        DomToken t = (DomToken)items.get(i);
        result.append("node[").append(nodeSeq).append("]=").append(t.getName()).append("\n");
        nodeSeq++;
      } else if (includeStrings && items.get(i) instanceof LiteralEntry) {
        LiteralEntry t = (LiteralEntry)items.get(i);
        // The repeat count is shown only when it is above 1, after the value, as in "x3*".
        result.append("string[").append(nodeSeq).append("]=").append(t.value).append(t.count>1?t.count+"*":"").append("\n");
        nodeSeq++;
      }
    }

    return result.toString();
  }

  /**
   * Every item is cast to LiteralEntry, so the list must hold nothing else. Here the count comes
   * before the value, as in "3*x".
   */
  public static String dumpStrings(List<Token> items) {
    final StringBuffer result = new StringBuffer();
    
    for (Token item: items) {
      LiteralEntry t = (LiteralEntry)item;
      result.append(t.count>1?t.count+"*":"").append(t.value).append("\n");
    }

    return result.toString();
  }
  
  /**
   * Membership is tested on the token's value string, for nodes as well as literals, so any token
   * whose value equals a marked string gets the "Fixpoint -- " prefix ahead of its tab indent.
   */
  public static String dumpMarkedBySet(List<Token> items, Set<String> marked, boolean includeStrings) {
    final StringBuffer result = new StringBuffer();
    
    int nodeSeq = 0;
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i) instanceof DomToken) {
        DomToken t = (DomToken)items.get(i);
        if (marked.contains(t.value))
          result.append("Fixpoint -- ");
        result.append("\t\t\tnode[").append(nodeSeq).append("]=").append(t.getName());
        result.append("\n");
        nodeSeq++;
      } else if (includeStrings && items.get(i) instanceof LiteralEntry) {
        LiteralEntry t = (LiteralEntry)items.get(i);
        if (marked.contains(t.value))
          result.append("Fixpoint -- ");
        result.append("\t\t\tstring[").append(nodeSeq).append("]=").append(t.value).append(t.count>1?t.count+"*":"");
        result.append("\n");
        nodeSeq++;
      }
    }

    return result.toString();
  }

  /**
   * Matching goes through List.contains, so it uses the tokens' equals method and scans the marked
   * list once per item.
   */
  public static String dumpMarkedByList(List<Token> items, List<Token> marked, boolean includeStrings) {
    final StringBuffer result = new StringBuffer();
    
    int nodeSeq = 0;
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i) instanceof DomToken) {
        DomToken t = (DomToken)items.get(i);
        if (marked.contains(t))
          result.append("Fixpoint -- ");
        result.append("\t\t\tnode[").append(nodeSeq).append("]=").append(t.getName());
        result.append("\n");
        nodeSeq++;
      } else if (includeStrings && items.get(i) instanceof LiteralEntry) {
        LiteralEntry t = (LiteralEntry)items.get(i);
        if (marked.contains(t))
          result.append("Fixpoint -- ");
        result.append("\t\t\tstring[").append(nodeSeq).append("]=").append(t.value).append(t.count>1?t.count+"*":"");
        result.append("\n");
        nodeSeq++;
      }
    }

    return result.toString();
  }
  
  /**
   * Produces text such as "DT(div)*2 xstyles=[...] same=..." and leaves out the xstyles part when
   * the node has no tags.
   */
  public static String describeStyle(TagNode t) {
    return "DT(" + t.getName() + ")*" + t.countTokens() + ((t.tags!=null)?(" xstyles="+t.tags):"") + " same=" + intersectSame(t);
  }
  
  /**
   * Returns "null" when the node has no tags and "0" when it has no children. Otherwise it returns
   * the token count, a "*", the shared tag set and a trailing space.
   */
  private static String intersectSame(TagNode t) {
    if (t.tags == null) return "null"; 
    if (t.children == null) return "0"; 
    
    Set<String> same = new LinkedHashSet<String>(t.tags);
    
    if (t.children!=null && t.tags!=null) {
      for (Node child : t.children) {
        TagNode childStyle = t.wrap(child);
        // Leaves only the tags shared by the node and every child with tags; for example, {a,b} against
        // children with {a} and {a,c} leaves {a}.
        if (childStyle.tags != null) same.retainAll(childStyle.tags);
      }
    }
    
    return t.countTokens()+"*"+same + " ";
  }

  public static String describeContext(ColumnNode context) {
    StringBuilder sb = new StringBuilder();
    appendContext(context, "", sb);
    return sb.toString();
  }
  
  public static void appendContext(ColumnNode context, String offset, StringBuilder sb) {
    // A missing cell prints as "null" after the xpath.
    sb.append(offset).append(" xpath=").append(context.getXPath()).append(" ").append(context.cell==null?null:context.cell.getName());
  }
  
  public static String dumpContextTree(ColumnNode context) {
    StringBuilder sb = new StringBuilder();
    appendContextTree(context, "", sb);
    return sb.toString();
  }
  
  /**
   * Each context starts on a new line, its cells are flattened into row=name pairs in map
   * iteration order, and children are indented two more spaces. For example, cellsByRow {0:[td],
   * 1:[td, span]} prints values={0=td;1=td;1=span;}.
   */
  @SuppressWarnings("unused")
  private static void appendContextTree(ColumnNode context, String offset, StringBuilder sb) {
    sb.append(System.getProperty("line.separator"));
    appendContext(context, offset, sb);
    String values = "";
    for (Map.Entry<Integer, List<TagNode>> e : context.cellsByRow.entrySet()) {
      for (TagNode t : e.getValue()) {
        values += e.getKey() + "=" + t.getName() + ";";
      }
    }
    sb.append(offset).append("values=").append("{" + values + "}").append("\n");
    for (ColumnNode child : context.children) {
      appendContextTree(child, "  "+offset, sb);
    }
  }

  /**
   * Writes the phase name between blank lines, followed by one "col2=" line per column label.
   */
  public static void printColumns(String phase, List<RowResults> columns) {
    if (DebugHistory.isEnabled()) {
      PrintWriter w = DebugHistory.getWriter("columns");
      w.println();
      w.println(phase);
      w.println();
      for (RowResults column : columns) {
        w.println("col2="+column.label);
      }
    }
  }
  
  /**
   * The grid is indexed as [field][row][value]. A null field is skipped entirely, while a null or
   * empty cell still prints "c[f]r[r]=" so that gaps stay visible. Any other cell gives one
   * serialized line per node.
   */
  public static String dumpCells(Node[][][] grid) {
    StringBuilder sb = new StringBuilder();
    
    for (int f=0; f<grid.length; f++) { // fields
      if (grid[f] == null) 
        continue;
      for (int r=0; r<grid[f].length; r++) { // rows
        Node[] cell = grid[f][r];
        if (cell == null || cell.length == 0) {
          sb.append("c[").append(f).append("]r[").append(r).append("]=");
          sb.append("\n");
        } else {
          for (int i=0; i<cell.length; i++) {
            String value = XPathUtil.serialize(cell[i]);
            sb.append("c[").append(f).append("]r[").append(r).append("]v[").append(i).append("]=").append(value);
            sb.append("\n");
          }
        }
      }
    }
    
    return sb.toString();
  }
}
