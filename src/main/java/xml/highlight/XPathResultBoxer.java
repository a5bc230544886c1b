/*
 * Evaluates XPath expressions over a results document and boxes each regex highlight found in a
 * matched node as a DocumentRange over that node's children. highlightNodes drives the process: it
 * calls highlightNode for each matched node, applies the skip and max counts, and returns a
 * NodeList built from the boxed ranges. highlightNode serializes the node, collects the group-1
 * matches with their offsets, and sorts them by offset. For each highlight it walks a fresh
 * NodeCursor over the markup before the highlight to place the range start, then over the
 * highlight itself to place the range end.
 */
package xml.highlight;

import dom.DocumentRange;
import dom.NodeSerializer;

import regex.CancellationToken.AbortablePattern;

import xpath.XPathEvaluator;

import com.google.common.collect.Lists;

import regex.CancellationToken;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;

import javax.xml.xpath.XPathExpression;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathResultBoxer
  {
    private static final Logger log = LoggerFactory.getLogger ( XPathResultBoxer.class );

    private static final XPathEvaluator xpathEvaluator = new XPathEvaluator ();
    /**
     * Besides serializing nodes, this instance also creates the ranges, through createRange.
     */
    private static final NodeSerializer documentTools = new NodeSerializer ();
    
    /**
     * skipResults drops boxes from the front across all nodes, while maxResults is a budget
     * charged for every box, skipped or not. Example: with skip 2 and max 5, a first node yielding
     * 3 boxes leaves max at 2 and adds only its third box; the next node is then searched for at
     * most 2 matches.
     */
    public final NodeList highlightNodes ( final Document results, List<XPathExpression> query, AbortablePattern pattern, 
                                           int skipResults, int maxResults, CancellationToken timeoutHandler )
      {
        if ( XPathResultBoxer.log.isTraceEnabled () )
          {
            XPathResultBoxer.log.trace ( "Highlighting results of: {}", 
                                         XPathResultBoxer.documentTools.serialize ( results ) );
            XPathResultBoxer.log.trace ( "Skipping: {} maxMatches: {}", skipResults, maxResults );
          }
        
        final ArrayList<Node> ranges = new ArrayList<Node> ();
        
        NodeList matchedNodes = XPathResultBoxer.xpathEvaluator.evaluate ( results, query );
        int nodesCountToEvaluate = matchedNodes.getLength ();
        
        // For each matched node ...
        for ( int i = 0 ; i < nodesCountToEvaluate && maxResults > 0 ; i++ )
          {
            Node currentNode = matchedNodes.item ( i );
            
            try
              {
                List<DocumentRange> boxesForNode = this.highlightNode ( currentNode, pattern, results, maxResults, timeoutHandler );
                
                // The budget is charged before skipping, so skipped boxes also count against
                // maxResults.
                maxResults -= boxesForNode.size ();
                
                XPathResultBoxer.log.trace ( "Adding candidates in: {}", boxesForNode );
                
                for ( int j = 0, numBoxes = boxesForNode.size () ; j < numBoxes ; j++ )
                  {
                    if ( skipResults > 0 )
                      {
                        skipResults--;
                      }
                    else
                      {
                        DocumentRange crtRange = boxesForNode.get ( j );
                        // What is stored is the document element of the range's document, not the
                        // range or its boundary nodes.
                        ranges.add ( crtRange.getDocument ().getDocumentElement () );
                      }
                  }
              }
            catch ( BoxingException e )
              {
                log.warn ( "Exception: ", e );
                // A failure in any node discards everything collected so far, including ranges
                // from earlier nodes; the loop then continues with the remaining nodes and leaves
                // maxResults unchanged.
                ranges.clear();
              }
          }

        // A live view over the ranges list, which nothing else holds once this method returns.
        return new NodeList ()
          {
            @Override final public Node item ( int index ) { return ranges.get ( index ); }
            @Override final public int getLength () { return ranges.size (); }
          };
      }

    // Boxes each highlight found in the serialized node as a range over the node's children
    private List<DocumentRange> highlightNode ( Node hugeNode, AbortablePattern pattern, Document container, int maxMatchesCount, CancellationToken token ) throws BoxingException
      { 
        // Every highlight offset indexes into this markup, and the cursor walks the same text, so
        // both must come from one serialization.
        String markup = XPathResultBoxer.documentTools.serialize ( hugeNode, true );
        XPathResultBoxer.log.trace ( "Matching patterns in {}", markup );
        
        final List<Highlight> highlights = Lists.newArrayList();
    
        final List<DocumentRange> boxedRanges = Lists.newArrayList();
    
        // Find all matches and tracks highlighted strings with offsets in input
        final Matcher matcher = pattern.matcher( markup, token );
        while( matcher.find() )
          {
            // The pattern needs at least one capturing group, because group 1 is read on every
            // match.
            final String highlight = matcher.group( 1 );
            final int offset = matcher.start( 1 );
    
            highlights.add ( new Highlight ( offset, highlight ) );
            
            // Once maxMatchesCount highlights are collected, matching stops.
            if ( highlights.size () == maxMatchesCount )
              break;  // maxMatchesCount <= 0 means no limit
          }
        
        // Sorting by offset means the boxes are produced in document order.
        Collections.sort ( highlights );
        
        // For each highlighted strings in subdocument
        for( final Highlight hl : highlights )
          {
            XPathResultBoxer.log.trace ( "Boxing {}", hl.highlight );
            
            // A new cursor is built per highlight because moveTo changes the cursor's state; each
            // one starts at the first element child of hugeNode.
            final NodeCursor cursor = new NodeCursor ( hugeNode );
            
            // Part 1 : setup range start
            final int length = hl.offset;
            // For markup "<p><b>x</b>foo</p>" with highlight "foo" at offset 11, this prefix is
            // "<p><b>x</b>".
            String textBeforeHighlight = markup.substring ( 0, length );
            
            // Create range and set start
            DocumentRange range = XPathResultBoxer.documentTools.createRange ( container );
            XPathResultBoxer.log.trace ( "Boxing started from {} at offset {}", textBeforeHighlight, length );
            if ( XPathResultBoxer.log.isTraceEnabled() )
              {
                XPathResultBoxer.log.trace ( XPathResultBoxer.documentTools.serialize ( hugeNode ) );
              }
            // The cursor steps over the tags in the prefix, so it ends up positioned at the node
            // where the highlight begins.
            cursor.moveTo ( textBeforeHighlight );
            
            // Lift the start to a direct child of hugeNode; if the cursor ran past the last child,
            // fall back to the node it last entered.
            Node startContainer = cursor.nextNode;
            if ( startContainer == null )
              startContainer = cursor.startNode;
            else
              while ( ! startContainer.getParentNode ().equals ( hugeNode ) )
                startContainer = startContainer.getParentNode ();
            
            // Back up over a run of preceding non-element siblings. For siblings [<a>, "t1", "t2",
            // <b>] with the start at <b>, the start moves to "t1".
            while ( startContainer.getPreviousSibling () != null && startContainer.getPreviousSibling ().getNodeType () != Node.ELEMENT_NODE )
              {
                startContainer = startContainer.getPreviousSibling ();
              }
            range.startNode = startContainer;
            range.startOffset = 0;
    
            // Find the common ancestor of the two range bounds
            Vector<Node> startLineage = new Vector<Node> ();
            // The lineages are compared from the root end. Example: [s, p, root] against [e, p,
            // root] matches root and then p, then stops at s versus e, so the common ancestor is
            // p.
            for ( Node node = range.startNode ; node != null ; node = node.getParentNode () )
              startLineage.addElement ( node );
            Vector<Node> endLineage = new Vector<Node> ();
            for ( Node node = range.endNode ; node != null ; node = node.getParentNode () )
              endLineage.addElement ( node );
            Node commonAncestor = null;
            int i = startLineage.size () - 1;
            int stopAt = endLineage.size () - 1;
            while ( i >= 0 && stopAt >= 0 && startLineage.elementAt ( i ) == endLineage.elementAt ( stopAt ) )
              {
                commonAncestor = startLineage.elementAt ( i );
                i--;
                stopAt--;
              }
            // Collapse the range onto its start if the bounds share no ancestor or the end precedes the start
            if ( commonAncestor == null || ( range.startNode == range.endNode && range.endOffset < range.startOffset ) )
              { range.endNode = range.startNode; range.endOffset = range.startOffset; }
            
            // Part 2 : setup range end
            XPathResultBoxer.log.trace ( "Boxed text before: {}", textBeforeHighlight );
            // The same cursor continues over the highlight's own markup, so it advances past the
            // tags inside the highlight.
            cursor.moveTo ( hl.highlight );
            Node rangeEndNode = cursor.nextNode;
            
            if ( rangeEndNode == null )
              {
                // With no next node, climb until some node has a following sibling and take that
                // sibling; reaching hugeNode means no element follows inside it.
                rangeEndNode = cursor.startNode; // may have moved
                while ( rangeEndNode != null && rangeEndNode.getNextSibling () == null )
                  {
                    rangeEndNode = rangeEndNode.getParentNode ();
                    if ( rangeEndNode.equals ( hugeNode ) ) // reached the top node
                      {
                        rangeEndNode = null;
                        break;
                      }
                  }
                rangeEndNode = rangeEndNode == null ? null : rangeEndNode.getNextSibling ();
              }
            else // fixup end node to be last level before parent
              {
                // Lift the end to a direct child of hugeNode so that both bounds sit at the same
                // level.
                while ( ! rangeEndNode.getParentNode ().equals ( hugeNode ) )
                  rangeEndNode = rangeEndNode.getParentNode (); // walk up the tree till we hit one tag-level below hugeNode
              }
            // The end must be an element other than the start container, so text, comments and the
            // start itself are skipped.
            while ( rangeEndNode != null && ( rangeEndNode.equals ( startContainer ) || rangeEndNode.getNodeType () != Node.ELEMENT_NODE ) )
              {
                rangeEndNode = rangeEndNode.getNextSibling ();
              }
            
            if ( rangeEndNode == null )
              {
                // End just after hugeNode in its parent. If hugeNode is its parent's third child,
                // the offset is 3.
                range.setEnd ( hugeNode.getParentNode (), XPathResultBoxer.countPreviousSiblings ( hugeNode ) );
              }
            else
              {
                // Offset 0 places the end before the element's content, so that element is
                // excluded from the box.
                range.setEnd ( rangeEndNode, 0 );
              }
    
            boxedRanges.add ( range );
          }
    
        return boxedRanges;
      }

    
    // Counts the node itself and all of its previous siblings
    private static int countPreviousSiblings ( Node element )
      {
        // The node itself is counted too, so a first child gives 1. This is the child index just
        // past the node.
        int count = 0;
        for ( Node sibling = element ; sibling != null ; sibling = sibling.getPreviousSibling () )
          {
            count++;
          }
        return count;
      }
    
    /**
     * Raw Comparable; compareTo casts its argument, so comparing against anything that is not a
     * Highlight throws ClassCastException.
     */
    final static class Highlight implements Comparable
      {
        final int offset;
        final String highlight;
        
        @ConstructorProperties ( { "offset", "highlight" } )
        public Highlight ( int offset, String highlight )
          {
            this.offset = offset;
            this.highlight = highlight;
          }
        
        // Sorts highlights by their offset in input document
        @Override
        public int compareTo ( Object o )
          {
            Highlight other = (Highlight) o;
            // Ascending by offset; equal offsets compare as 0, and Collections.sort is stable, so
            // such highlights keep their match order.
            return this.offset - other.offset;
          }
        
        @Override
        public boolean equals ( Object other )
          {
            if ( other instanceof Highlight )
              {
                Highlight hl = (Highlight) other;
                // Compares the same two fields that hashCode combines, keeping equal highlights in
                // the same hash bucket.
                return this.offset == hl.offset && ( this.highlight == null ? hl.highlight == null : this.highlight.equals ( hl.highlight ) );
              }
            return false;
          }
        
        @Override
        public int hashCode ()
          {
            int result = 31 + this.offset;
            return result * 31 + ( this.highlight == null ? 0 : this.highlight.hashCode () );
          }
        
        @Override
        public String toString ()
          {
            // Used in trace logging of the highlight lists.
            return "ResultBoxer.Highlight(offset=" + this.offset + ", highlight=" + this.highlight + ")";
          }
      }
  }
