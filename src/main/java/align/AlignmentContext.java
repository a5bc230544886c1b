/*
 * Holds the shared state for aligning a list of DOM row nodes: the input nodes, per-row token
 * indexes, the token aligner (a Hirschberg-based one by default), the aligned tokens it produces,
 * and a progress guard that does nothing unless replaced.
 */
package align;

import aligner.HirschbergTokenAligner;
import aligner.NodeXPathIndex;
import aligner.Token;
import aligner.TokenAligner;
import app.util.TimeoutGuard;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

public class AlignmentContext {

  public static final Logger log = LoggerFactory.getLogger(AlignmentContext.class);

  public              List<Node>           nodes;
  public              List<NodeXPathIndex> tokenRows;
  public              TokenAligner aligner = new HirschbergTokenAligner();
  public              List<Token> alignedTokens;

public TimeoutGuard progress = TimeoutGuard.NOOP;

  public AlignmentContext(List<Node> nodes) {
    this.nodes = nodes;
  }

}
