/*
 * Wraps a DOM node taken from an aligned DomToken and links it into a token group: a head token
 * with no parent plus its child nodes. Related wrappers are looked up in the shared NodeMap, so
 * that map must hold entries for parent and child nodes before the group methods run. getSiblings,
 * countTokens, setStyle and getXPaths first climb the parent links to the head, and the sibling
 * list and xpath set are cached on the head. The remaining methods answer simple questions about
 * the wrapped DOM node.
 */
package app.columns;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import aligner.DomToken;
import app.util.DebugDump;
import app.util.DebugHistory;
import app.util.NodeMap;

public class TagNode {
	public static final Logger LOG = LoggerFactory.getLogger(TagNode.class);
	/**
	 * The DOM node of the group head; null when this wrapper is itself the head.
	 */
	public Node parent;
	public Integer row;
	public String text;
	public Node node;
	public Set<String> tags;
	public ArrayList<Node> children;
	public String xpath;
	/**
	 * Filled only on the head, by getXPaths, and then reused for the whole group.
	 */
	public TreeSet<String> xpaths;
	public String excludeReason = null;
	public int groupStart = -1;
	public int groupEnd = -1;
	public String style;
	
	private NodeMap<TagNode> nodeMap;
	
	/**
	 * Set only on the head, so one list object is shared by every member of the group.
	 */
	private ArrayList<TagNode> cachedSiblings;
	
	// utility methods
	
	public final TagNode getParent() {
		return parent == null ? null : wrap(parent);
	}
	
	public final boolean hasRelatives() {
		return parent!=null || children != null;
	}
	
	public final TagNode wrap(Node node) {
		return node == null ? null : nodeMap.get(node);
	}
	
	/*
	 * returns the group a token belongs to:
	 * for a token inside a group this is the group of its parent,
	 * for a group's head token this is the token itself followed by its children
	 */
	
	public final ArrayList<TagNode> getSiblings() {
		// fetch the siblings only ONCE and only for the first matching token. 
		TagNode node = this;
		// Climbs to the first wrapper that already has a cached list, or to the head. At the head
		// it builds the list as the head followed by its wrapped children and stores it. Callers
		// therefore receive the same list object, and changing it changes the cache.
		while(node.cachedSiblings == null) {
			ArrayList<TagNode> siblings = new ArrayList<TagNode>(); 
			if(node.parent != null) {
				 node = node.wrap(node.parent);
				 continue;
			}
			siblings.add(node);
			if(node.children != null) {
				for(Node child: node.children) {
					siblings.add(node.wrap(child));
				}
			}
			node.cachedSiblings = siblings;
			break;
		}
		return node.cachedSiblings;
	}
	
	public final int countTokens() {
		// Always answered at the head: 1 for the head plus one per child node, so a head with 3
		// children gives 4.
		if(parent != null)
			return wrap(parent).countTokens();
		if(children == null)
			return 1;
		return 1+children.size();
	}
	
	public TagNode(DomToken token, NodeMap<TagNode> nodeMap) {
		this.nodeMap = nodeMap;
		row = token.row.rowNumber;
		node = token.node;
		parent = token.parent == null ? null : token.parent.node;
		// Keeps a reference to the token's own style set, not a separate set.
		tags = token.xstyles;
		// The list is created even when the token has no children, so constructed wrappers never
		// hold a null children list.
		children = new ArrayList<Node>();
		if(token.children == null) 
			return;
		for(DomToken child: token.children) {
			children.add(child.node);
		}
	}
	
	public final void setStyle(String value) {
		// A null value leaves all styles unchanged. Otherwise every member of the group receives
		// the same style.
		if(value==null)
			return;
		if(LOG.isDebugEnabled()) {
			LOG.debug("set cxstyle="+value+" "+this.tags+" "+this.isText());
		}
		if(DebugHistory.isEnabled()) {
			DebugHistory.appendLine("setAlignedXStyle", "set cxstyle="+value+" "+this.tags+" "+this.isText());
		}
		ArrayList<TagNode> siblings = this.getSiblings();
		for(TagNode node: siblings) {
			node.style = value;			
		}
	}
	
	public final TreeSet<String> getXPaths() {
		TagNode root = this;
		PrintWriter pw;
		while(true) {
			pw = DebugHistory.getWriter("getAlignmentXPath");
			// The head is found by following parent links through the NodeMap.
			if(root.parent == null) break;
			root = root.wrap(root.parent);
		}
		if(root.xpaths != null) {
			return root.xpaths;
		}
		// A TreeSet sorts the xpaths and merges duplicates, so members sharing an xpath add only
		// one entry.
		root.xpaths = new TreeSet<String>();
		int c = 1;
		LOG.debug("axp0="+root.getName()+" "+root.isText()+" "+root.xpath);
		if(DebugHistory.isEnabled()) {
			pw.println("token0 from row"+root.row+" = name="+root.getName()+" istext="+root.isText()+" xpath="+root.xpath);
		}
		root.xpaths.add(root.xpath);
		if(root.children != null) {
			for(Node node: root.children) {
				TagNode item = root.wrap(node);
				LOG.debug("axp"+c+"="+item.getName()+" "+root.isText()+" "+item.xpath);
				if(DebugHistory.isEnabled()) {
					pw.println("token"+c+" from row"+item.row+" = name="+item.getName()+" istext="+item.isText()+" xpath="+item.xpath);
				}
				root.xpaths.add(item.xpath);
				c++;
			}
		}
		if(DebugHistory.isEnabled()) {
			for(String x: root.xpaths) {
				pw.println("sum="+x);
			}
		}
		pw.println("");
		
		return root.xpaths;
	}
	
	
	public final TagNode findContentAncestor() {
		// Walks up the DOM ancestors through wrap until it reaches a wrapper with a parent or
		// children, returning null if the climb runs out.
		TagNode result = this.wrap(this.node.getParentNode()); 
		LOG.debug("pc="+(result == null ? null : result.hasRelatives()+" "+DebugDump.describeStyle(result)));
		while(result != null && !result.hasRelatives()) {
			result = this.wrap(result.node.getParentNode());
			LOG.debug("pc="+(result == null ? null : result.hasRelatives()+" "+DebugDump.describeStyle(result)));
		}
		return result;
	}
	
	public final String getName() {
		// A text node reports the name of its enclosing element, so text inside a link reports
		// "a".
		return this.isText() ? this.node.getParentNode().getNodeName() : this.node.getNodeName();
	}
	
	public final boolean isText() {
		// Any node that is not an Element counts as text.
		return !(this.node instanceof Element);
	}
	
	public final boolean hasNonBlankText() {
		// Whitespace-only text nodes return false.
		return this.isText() && !this.node.getNodeValue().matches("\\s*");
	}
	
	public final boolean isImage() {
		return "img".equalsIgnoreCase(this.node.getNodeName());
	}
	
	public final boolean isLink() {
		return "a".equalsIgnoreCase(this.node.getNodeName());
	}	
}
