package xml.highlight;

import regex.CancellationToken;

import regex.PatternMatcher;
import regex.RegexEscaper;

import com.google.common.collect.Lists;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

public class NodeCursor
  {
    private static final Logger log = LoggerFactory.getLogger ( NodeCursor.class );
    
    /**
     * Lazy match, so each tag ends at its first '>'.
     */
    private static final RegexEscaper tagPattern = new RegexEscaper ( "<.*?>" );
    
    Node startNode;
    Node nextNode;
    
    private int depth;
    
    public NodeCursor ( final Node hugeResults )
      {
        this.startNode = hugeResults;
        // Falls back to the first child when there is no element among the children; this is null
        // for a node with no children.
        this.nextNode = NodeCursor.firstElementFrom ( hugeResults.getFirstChild () );
      }
    
    // Moves the cursor past the tags found in the given content
    public void moveTo ( final String content )
      {
        // Find open and close tags
        final PatternMatcher tagMatcher = NodeCursor.tagPattern.matcher ( content );
        
        List<String> tags = Lists.newArrayList();
        while ( tagMatcher.find () )
          {
            this.trackTag ( tags, tagMatcher.group ( 0 ) );
          }
        
        ///////////////////////////////////////////////////////////////
        if ( tags.size () == 0 ) { return; }
        // No next node means the cursor already walked off its level, so it steps out to the
        // parent's next sibling.
        if ( this.nextNode == null )
          {
            Node parent = this.startNode;
            this.startNode = parent.getParentNode ();
            this.nextNode = parent.getNextSibling ();
          }
        else
          {
            this.startNode = this.nextNode; // one level deeper
            // this is the first element node starting from first child
            this.nextNode = NodeCursor.firstElementFrom ( this.nextNode.getFirstChild() );
          }
        ///////////////////////////////////////////////////////////////
        
        this.advance ( tags.subList ( 1, tags.size () ) );
        this.log.trace ( "Depth: {}", this.depth );
      }
    
    private void advance ( List<String> fwdTags )
      {
        do
          {
            // Depth starts again at zero each pass, so tags closed in an earlier pass are not
            // counted twice.
            this.depth = 0;
            List<String> tags = Lists.newArrayList();
            for ( String tag : fwdTags )
              this.trackTag ( tags, tag );
            // No tag left open means the walk stops at the current level.
            if ( tags.size () == 0 )
              break;
            
            this.startNode = this.nextNode; // one level deeper
            // this is the first element node starting from first child
            this.nextNode = NodeCursor.firstElementFrom ( this.nextNode.getFirstChild() );
            
            fwdTags = tags.subList ( 1, tags.size () );
          }
        while ( true );
      }
  
    // Tracks the nesting depth of a tag and collects the still open tags
    private void trackTag( List<String> tags, final String tag ) {
      
      this.log.trace ( "Tracking tag: {}", tag );
      // A self-closing tag changes no depth but may close the current level.
      if ( tag.endsWith( "/>" )) {
          closeTag( tags, tag );
      }
      else if ( tag.startsWith( "</" )) {
          --depth;
          closeTag( tags, tag );
      }
      else {
          tags.add( tag );
          ++depth; // i.e. open tag
      }
      return ;
  }
  
    private void closeTag( List<String> tags, final String tag ) {
      
      this.log.trace ( "\t Closing tag: {}, depth: {}", tag, this.depth );
      // A close tag with no matching open tag in this text leaves the current node, so the cursor
      // moves to the next sibling element and the open tags gathered so far are dropped.
      if ( this.depth <= 0 ) {
          tags.clear();

          if ( this.nextNode == null )
            {
              Node parent = this.startNode;
              this.startNode = parent.getParentNode ();
              this.nextNode = parent.getNextSibling ();
            }
          else
            {
              Node nextNodeAfter = NodeCursor.firstElementFrom ( this.nextNode.getNextSibling () );
              this.startNode = this.nextNode;
              this.nextNode = nextNodeAfter;
            }
          
          this.depth = 0;
      }
      else { // closed tag is intermediate
          tags.add( tag );
      }
      return ;
    }
  
    // Returns the first element node from the given node on, or the given node if there is none
    private static Node firstElementFrom( Node test ) {
      for( Node node = test ; node != null ; node = node.getNextSibling() ) {
          if( node.getNodeType() == Node.ELEMENT_NODE )
            return node;
      }
      return test;
  }
  }
