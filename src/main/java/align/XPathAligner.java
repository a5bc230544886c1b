/*
 * Derives, for each aligned DOM token, an XPath that locates it relative to its row, then numbers
 * the text and image leaves. The constructor wraps the tokens as TagNodes registered in the shared
 * NodeMap. align then walks every row tree in passes that must run in order: it computes shared
 * tag keys (style) bottom-up and builds paths from those keys. Next it merges sibling paths into
 * one relative XPath, drops merged XPaths that do not select each row's own sibling, and finally
 * numbers the leaf groups and carries the numbers up to ancestors.
 */
package align;

import com.google.common.base.Joiner;

import aligner.DomToken;
import aligner.Token;
import app.columns.TagNode;
import app.util.DebugHistory;
import app.util.NodeMap;
import app.util.XPathUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathAligner {

	private static final Logger log =
			LoggerFactory.getLogger(XPathAligner.class);

	/**
	 * Top-level TagNodes built from DomTokens, in token order; this is what align returns. Child
	 * tokens are indexed but not added here.
	 */
	private ArrayList<TagNode> aligned;
	private List<Node>         nodes;
	private NodeMap<TagNode>   index;
	
	public XPathAligner(List<Node> nodes
			               ,List<Token> tokens
			               ,NodeMap<TagNode> index) {
		this.nodes = nodes;
		this.index = index;
		aligned = createFlatString(tokens, this.index);
	}

	/**
	 * Only DomToken instances are wrapped, and other token kinds are skipped. Each DomToken and
	 * each of its direct children gets a TagNode put into the index under its node, because the
	 * later passes look up visited nodes with index.get and dereference the result.
	 */
	private ArrayList<TagNode> createFlatString(List<Token> tokens, NodeMap<TagNode> index) {
		ArrayList<TagNode> list = new ArrayList<>();
	
		for (int i = 0; i < tokens.size(); ++i) {
			Token t = tokens.get(i);
			log.trace("t={}", t.getPayload());
			if (t instanceof DomToken) {

				DomToken dt = (DomToken)t;
				TagNode  ft = new TagNode(dt, index);
				index.put(ft.node, ft);
				list.add(ft);
				
				// A token without children is logged as an error but stays in the list.
				if (dt.children != null) {
					for (DomToken c : dt.children) {
						TagNode cf = new TagNode(c, index);
						index.put(cf.node, cf);
					}
				} else {
					log.error("no children");
				}
			}
		}
	
		return list;
	}

  /**
   * Each pass finishes over every row before the next one starts, because each pass reads what an
   * earlier one wrote: buildXPaths needs style, generalize reads xpath and style, and
   * propagateIndices needs the groupStart values from assignIndices.
   */
  public final List<TagNode> align() {
    for (Node node : nodes) {
      computeSharedKey(node, node);
    }

    for (Node node : nodes) {
      buildXPaths(node, "", node);
    }

    // Collects the tags for which generalize computed a shared XPath.
    ArrayList<TagNode> all = new ArrayList<TagNode>();
    for (int i = 0; i < nodes.size(); ++i) {
      Node node = nodes.get(i);
      generalize(node, "", node, all);
    }

    for (TagNode tag : all) {
      if (tag.text != null) {
    	// Only XPaths that contain '//' or do not end in a predicate are verified; for example
    	// './tr//a' is checked, while './tr/td[2]' is kept without a check.
    	if (tag.text.indexOf("//") >= 0 || 
    		!tag.text.endsWith("]")) {
          
    		boolean ok = isAligned(nodes, tag, tag.text);
	        if (DebugHistory.isEnabled()) {
	        	DebugHistory.appendLine("getAlignmentXPath", "generalization is " + (ok ? "" : "not ") + "ok " + tag.text);
	        }
	
	        log.trace("generalization is {}ok {}", ok ? "" : "not ",tag.text);
	        // Only the text of this listed tag is cleared here.
	        if (!ok) tag.text = null;
	        
    	}
      }
    }

    for (Node node : nodes) {
      // Each row gets a fresh counter, so leaf numbering restarts at 0 in every row.
      assignIndices(node, new int[1]);
    }

    for (Node node : nodes) {
      propagateIndices(node, node);
    }

    return aligned;
  }

  /**
   * Works post-order, so children get their styles first. A tag without a style then gets the tags
   * it shares with every child listed on its TagNode, in its own tag order, joined with no
   * separator. For example, tags [div, x] with a child's [x, y] give 'x', and [a, b] against [a,
   * b] gives 'ab'. An empty intersection gives a null style.
   */
  private void computeSharedKey(Node source, Node node) {
    TagNode tag = index.get(node);

    NodeList children = node.getChildNodes();
    for (int k = 0; k < children.getLength(); ++k) {
    	TagNode nc;
    	// The lookup only logs a miss; the recursion below runs either way.
    	if ((nc = index.get(children.item(k)))== null) {
    		log.trace("no match for {}",nc);
    	}
      computeSharedKey(source, children.item(k));
    }

    if (tag.style == null) {
      LinkedHashSet<String> keys = new LinkedHashSet<String>(tag.tags);
      if (tag.children != null && tag.tags != null) {
        for (Node child : tag.children) {
          TagNode childTag = index.get(child);
          keys.retainAll(childTag.tags);
          if (keys.size() == 0) {
    		  log.debug("TAG Matching failure {} X {}",
    				  tag.tags,childTag.tags);
          }
        }
      }
      tag.setStyle(keys.size() == 0 ? null : Joiner.on("").join(keys));
    }
  }

  /**
   * Works pre-order. Each node's xpath is its parent's path plus '/' and its own style, and the
   * row root gets just its style; for example, root 'tr' with child 'td' gives 'tr/td'. A null
   * style is appended as the text 'null'.
   */
  private void buildXPaths(Node source, String parentXPath, Node node) {
    TagNode tag = index.get(node);

    String  xpath = parentXPath + ((node == source) ? "" : "/") + tag.style;
    log.trace("setting xpath to {} {}",xpath,tag.getName());
    tag.xpath = xpath;

    NodeList children = node.getChildNodes();
    for (int k = 0; k < children.getLength(); ++k) {
      buildXPaths(source, xpath, children.item(k));
    }
  }
  
  /**
   * For a tag with TagNode children and no parent, this merges its siblings' XPaths into one
   * relative XPath that keeps their common leading and trailing steps, and sets it as the text of
   * every sibling. Any other tag uses its own xpath as text. The method then recurses into all DOM
   * children.
   */
  private void generalize(Node source, String parentXPath, Node node, ArrayList<TagNode> columns) {

    TagNode tag = index.get(node);

    log.trace("calling getSiblings({})", tag.getName());
    {
	    if (log.isTraceEnabled()) {
	    	for (TagNode t : tag.getSiblings()) {
	    		log.trace("sibling: {}",t.getName());
	    	}
	    }
    }

    if (tag.children != null &&
            tag.parent == null) {
    	
        log.trace("calling getXPaths({},{})",tag.xpath, tag.getName());
        log.trace("xpaths={}", tag.getXPaths());
        String generalXPath = null;
    	{
    		Collection<String> xpaths = tag.getXPaths();
    		
	        PrintWriter debugOut = DebugHistory.getWriter("generalizeXPaths");
	
	        // No paths gives null, and a single path is used unchanged.
	        if (xpaths.size() == 0) {
	          generalXPath = null;
	        }
	        else if (xpaths.size() == 1) {
	          generalXPath = xpaths.iterator().next();
	        }
	        else generalizing: {
	
	          ArrayList<String> gprefix = null;
	          ArrayList<String> gpostfix = null;
	          for (String xpath : xpaths) {
	        	if (DebugHistory.isEnabled()) {
	                debugOut.println("xpath=" + xpath);
	        	}
	            log.trace("will now call endswith with xpath={}",xpath);
	            // a test for blank text cannot be generalized
	            if (xpath.endsWith("[normalize-space(.)='']")) {
	              generalXPath = null;
	              break generalizing;
	            }
	            // A leading '.' and then a '/' are stripped, so every path splits into steps from
	            // the same start; for example, './tr/td' becomes [tr, td].
	            if (xpath.startsWith(".")) {
	              xpath = xpath.substring(1);
	            }
	            if (xpath.startsWith("/")) {
	              xpath = xpath.substring(1);
	            }
	            String[] levels = xpath.split("/");
	
	            // The first path seeds both the common prefix and the common suffix.
	            if (gprefix == null) {
	              gprefix = new ArrayList<>(Arrays.asList(levels));
	              gpostfix = new ArrayList<>(Arrays.asList(levels));
	            }
	            else {
		        	if (DebugHistory.isEnabled()) {
		        		debugOut.println("gprefix=" + gprefix);
		        		debugOut.println("gpostfix=" + gpostfix);
		        		debugOut.println("levels=" + Arrays.toString(levels));
		        	}
	
		              // Cuts the prefix at the first step that differs; for example, [tr, td, a]
		              // against [tr, th, a] leaves [tr].
		              for (int i = 0; i < levels.length && i < gprefix.size(); ++i) {
		                if (!levels[i].equals(gprefix.get(i))) {
		                  gprefix.subList(i, gprefix.size()).clear();
		                  break;
		                }
		              }
		              // A shorter path that matched throughout still limits the prefix to its length.
		              if (gprefix.size() > levels.length) {
		                gprefix.subList(levels.length, gprefix.size()).clear();
		              }
		
		              // Compares from the end. At the first mismatch, i steps from the end,
		              // everything up to and including that position is removed; for example, [tr,
		              // td, a] against [tr, th, a] removes the first two steps and leaves [a].
		              for (int i = 0; i < levels.length && i < gpostfix.size(); ++i) {
		                if (!levels[levels.length - 1 - i].equals(gpostfix.get(gpostfix.size() - 1 - i))) {
		                  gpostfix.subList(0, gpostfix.size() - 1 - i + 1).clear();
		                  break;
		                }
		              }
		              // When the current path is shorter, only its last levels.length steps of the
		              // suffix are kept.
		              if (gpostfix.size() > levels.length) {
		                gpostfix.subList(0, gpostfix.size() - levels.length).clear();
		              }
	
	            }
	
	          }
	          {
		          String prefix = "";
		          String postfix = "";
		          
		          // Rebuilds the prefix and suffix from the first path; substring(2) drops its two
		          // leading characters, such as './'.
		          String[] levels = xpaths.iterator().next().substring(2).split("/");
		          int i = 0;
		          // Takes leading steps while they match the common prefix and builds '/tr/...'
		          // from them; i ends as the number of steps taken.
		          for (; i < levels.length && i < gprefix.size(); ++i) {
		            if (!levels[i].equals(gprefix.get(i))) {
		            	break;
		            }
		            prefix += "/" + levels[i];
		          }
		          
		          for (int j = 0; j < levels.length && j < gpostfix.size(); ++j) {
		            // A trailing step is used only while i + j < levels.length, so the suffix
		            // never reuses steps already in the prefix. For example, levels [tr, td, a]
		            // with prefix [tr] and suffix [a] give i = 1 and postfix '/a', so the result
		            // is './tr//a'.
		            if (!(levels[levels.length - 1 - j].equals(gpostfix.get(gpostfix.size() - 1 - j)) && i + j < levels.length)) {
		            	break;
		            }
		            postfix = "/" + levels[levels.length - 1 - j] + postfix;
		          }
		          
		          // Joins prefix and postfix with '/', so a non-empty postfix yields '//' between
		          // them, relative to the row; e.g. /a + / + /c gives ./a//c.
		          generalXPath = "." + prefix + "/" + postfix;
	
		          if (DebugHistory.isEnabled()) {
			            for (String xpath : xpaths) {
			            	debugOut.println("xpaths=" + xpath);
			            }
			            debugOut.println("generalXPath=" + generalXPath);
			            debugOut.println();
		          }
	          }
	        }
    	}

        log.trace("setting Columns and text");

        columns.add(tag);
        // Every sibling gets the same generalized text, which may be null.
        for (TagNode sibling : tag.getSiblings()) {
          sibling.text = generalXPath;
        }
    } else {
      tag.text = tag.xpath;
    }

    log.trace("looking for children");
    NodeList children = node.getChildNodes();
    for (int k = 0; k < children.getLength(); ++k) {
      generalize(source, parentXPath + "/" + tag.style, children.item(k), columns);
    }
  }

  /**
   * The search for '/' starts at index 1, so './tr//a' keeps its form, while '/tr//a' loses its
   * first step and becomes './/a'. A path with no '/' after its first character fails at once. For
   * each row i, the sibling whose row is i (the last one, if several) must be the single node the
   * path selects, and a row with no sibling must select nothing. Any other outcome returns false.
   */
  private static boolean isAligned(List<Node> nodes, TagNode tag, String xpath) {
    int p = xpath.indexOf("/", 1);
    if (p < 0) {
      return false;
    }

    xpath = xpath.substring(p);
    xpath = "." + xpath;

    ArrayList<TagNode> siblings = tag.getSiblings();

    for (int i = 0; i < nodes.size(); ++i) {
      Node node = nodes.get(i);

      TagNode rowToken = null;
      for (TagNode sibling : siblings) {
    	if (sibling.row == i) {
    		rowToken = sibling;
    	}
      }

      List<Node> subNodes = XPathUtil.selectNodes(node, xpath);
      log.trace("found:{} rowtoken={}",subNodes.size(),rowToken);
	  if (DebugHistory.isEnabled()) {
	    DebugHistory.appendLine("getAlignmentXPath", "runToCheckAlignedXPath found:" + subNodes.size() + " rowtoken=" + rowToken);
	  }
      if (subNodes.size() == 0 && rowToken == null) {
        continue;
      }
      if (subNodes.size() == 1 && rowToken != null) {
    	
        if (rowToken.node.isSameNode(subNodes.get(0))) {
          continue;
        }
      }

      return false;
    }

    return true;
  }

  /**
   * Numbers leaves depth-first in document order: each leaf that is non-blank text or an image
   * gets the next counter value as its groupStart. The one-element array carries the counter
   * across the recursive calls. For example, leaves text 'A', blank text and an image get 0,
   * nothing and 1.
   */
  private void assignIndices(Node node, int[] counter) {
    NodeList children = node.getChildNodes();
    if (children.getLength() != 0) {
      for (int k = 0; k < children.getLength(); ++k) {
        assignIndices(children.item(k), counter);
      }
      return;
    }

    TagNode tag = index.get(node);
    if (tag.isText() && tag.hasNonBlankText()) {
      tag.groupStart = counter[0]++;
    } else
    if (tag.isImage()) {
      tag.groupStart = counter[0]++;
    }
  }

  /**
   * Works post-order. A leaf ends its group where it starts. An element takes groupStart from its
   * first child that has one and groupEnd from its last child that has one, so it spans the leaf
   * numbers beneath it; for example, children spanning 0-0 and 2-2 give 0-2. The tag is returned
   * so the parent can read both values.
   */
  private TagNode propagateIndices(Node source, Node node) {
    TagNode tag = index.get(node);

    // Text nodes return here without visiting any children, and blank text keeps its group values
    // unchanged.
    if (tag.isText()) {
      if (tag.hasNonBlankText()) {
        tag.groupEnd = tag.groupStart;
      }
      return tag;
    }

    NodeList children = node.getChildNodes();
    if (children.getLength() != 0) {
      for (int k = 0; k < children.getLength(); ++k) {
        TagNode cTag = propagateIndices(source, children.item(k));

        if (tag.groupStart < 0 && cTag.groupStart >= 0) {
          tag.groupStart = cTag.groupStart;
        }

        if (cTag.groupEnd >= 0) {
          tag.groupEnd = cTag.groupEnd;
        }
      }
      return tag;
    }

    // A childless element spans only itself, and only when it is an image.
    if (tag.isImage()) {
      tag.groupEnd = tag.groupStart;
    }

    return tag;
  }

}
