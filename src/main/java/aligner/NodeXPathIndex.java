/*
 * Walks a DOM subtree depth-first and flattens it into a token list. Each element, each text node
 * and the root becomes a DomToken carrying XPath step fragments (xstyles). These are interleaved
 * with LiteralEntry markers for opening and closing tags and their attributes. The list is built
 * lazily and every DomToken gets a back-reference to this index; nodeIndex maps DOM nodes to their
 * tokens. build returns false above 800 DomTokens but still keeps the entries.
 */
package aligner;

import app.util.NodeMap;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NodeXPathIndex {
	private static final Logger LOG = LoggerFactory.getLogger(NodeXPathIndex.class);
	public Node root;
	/**
	 * Null until build runs; getEntries relies on that to build only once.
	 */
	private List<Token> entries;
	public int rowNumber;
	public NodeMap<DomToken> nodeIndex = new NodeMap<>();
	/**
	 * build's boolean is ignored here, so an oversized tree still yields its entries.
	 */
	public final List<Token> getEntries(){
		if(entries == null){
			build();
		}
		return entries;
	}
	
	public NodeXPathIndex(int rowNumber, Node root) {
		this.root = root;
		this.rowNumber = rowNumber;
	}
	public final boolean build(){
		Node root = this.root;
		List<Token> results = new ArrayList<Token>();
		collect(root, results, 1);
		entries = results;
		for (Token token : entries) {
			if(token instanceof DomToken){
				DomToken node = (DomToken)token;
				node.row = this;
			}
		}
		LOG.info("build x-index of {} entries",entries.size());
		int nodeCount = 0;
		for (Token token : entries) {
			if(token instanceof DomToken){
				nodeCount++;
			}
		}
		// Only DomTokens count, not literal markers; by this point the entries and row links are
		// already set even when false is returned.
		boolean imposibleStructure = nodeCount>800;
		if(imposibleStructure){
			// too many nodes to index
			return false;
		}
		return true;
	}
	/**
	 * Gives the 1-based XPath position among earlier siblings with the same node name; e.g. a td
	 * preceded by two td siblings and a text node gives 3. Text nodes all share the name #text, so
	 * they count among themselves.
	 */
	private static int siblingIndex(Node node){
		Node prevSibled = node.getPreviousSibling();
		int iSame = 1;
		while(prevSibled != null){
			if(node.getNodeName().equals(prevSibled.getNodeName())){
				iSame++;
			}
			prevSibled = prevSibled.getPreviousSibling();
		}
		return iSame;
	}
	private void collect(Node node, List<Token> results, int depth){
		String nodeName = node.getNodeName();
		// Prefixed names such as svg:rect become svg_rect in the generated strings.
		nodeName = nodeName.replaceAll("[\\=:]", "_");// special chars in tag name
		// The root, whatever its type, becomes only the context step "." with no opening attribute
		// literals, though an Element root still gets closing ones below.
		if(depth==1){
			DomToken snode = new DomToken(node,".", depth);
			results.add(snode);
			nodeIndex.put(snode.node, snode);
			LinkedHashSet<String> xstyles = new LinkedHashSet<>(Arrays.asList(new String[]{"."}));
			snode.setXstyles(xstyles);
		} else if(node instanceof Element){
			DomToken snode = new DomToken(node,null, depth);
			results.add(snode);
			nodeIndex.put(snode.node, snode);
			LinkedHashSet<String> xstyles = new LinkedHashSet<>();
			xstyles.add(nodeName);
			int iSame = siblingIndex(node);
			// Position predicate, e.g. [2] for the second same-named sibling.
			xstyles.add("["+iSame+"]");
			
			NamedNodeMap attrs = node.getAttributes();
			if(attrs!=null){
				for (int i=0;i<attrs.getLength();i++){
					Node attrNode = attrs.item(i);
					String attrName = attrNode.getNodeName();
					
					// Prefixed namespace declarations add neither literals nor predicates.
					if(attrName.startsWith("xmlns:"))continue;
					results.add(new LiteralEntry("<"+nodeName+">[@"+attrName+"]"));
					if("class".equals(attrName)){
						String attrValue = attrNode.getNodeValue().trim();
						// The value was trimmed first, so splitting gives no empty class; e.g.
						// class=" a b " yields literals for a and b plus one token-match predicate
						// per class.
						String[] classBundle = attrValue.split("\\s+");
						for (String attrValue2 : classBundle) {
							results.add(new LiteralEntry("<"+nodeName+">[@"+attrName+"=\""+attrValue2+"\"]"));
							xstyles.add("[contains(concat(' ',normalize-space(@class),' '),' "+escapeQuotes(attrValue2)+" ')]");
						}
					}else{
						String attrValue = attrNode.getNodeValue();
						results.add(new LiteralEntry("<"+nodeName+">[@"+attrName+"=\""+attrValue+"\"]"));
						// Only a style value free of '/', '[' and ']' becomes an exact-match
						// predicate; other attributes give literals only.
						if("style".equals(attrName) && isPlainText(attrValue)){
							xstyles.add("[@style='"+escapeQuotes(attrValue)+"']");
						}
					}
				}
			}
			snode.setXstyles(xstyles);
		} else{
			String cdata = node.getNodeValue();
			// Text under a script element, or text containing '/', '[' or ']', is matched by its
			// Java hashCode instead of its content.
			boolean numberSubstitue = "script".equalsIgnoreCase(node.getParentNode().getNodeName()) || !isPlainText(cdata);
			String cdataOpen;
			if(numberSubstitue){
				// text unsafe for an xpath literal is matched by its hash
				cdataOpen = "["+"normalize-space(.)='"+cdata.hashCode()+"']";
			}else{
				cdata = CharMatcher.WHITESPACE.trimFrom(cdata);
				// Trims and collapses whitespace runs to single spaces, the same form
				// normalize-space gives; e.g. " a \n b " becomes "a b".
				cdata = Joiner.on(" ").join(cdata.split("[\\s]+"));
				cdata = escapeQuotes(cdata);
				// A colon-ended prefix of at least three characters, e.g. "Price:" from "Price:
				// 10", switches to a starts-with test on the label; "A: 1" has a two-character
				// prefix and keeps the exact match.
				int prefixEndIdx = cdata.indexOf(":");
				cdataOpen = "["+"normalize-space(.)='"+cdata+"']";
				if(prefixEndIdx>=0){
					String px = cdata.substring(0,prefixEndIdx+1);
					if(px.length()>=3){
						cdataOpen = "[starts-with(concat(normalize-space(.),' '),'"+px+" ')]";
					}
				}
			}
			// Named by the parent tag plus the predicate; its xstyles are text(), its position
			// among text siblings, and the same predicate.
			DomToken snode = new DomToken(node,"<"+node.getParentNode().getNodeName()+">text()"+cdataOpen, depth);
			results.add(snode);
			nodeIndex.put(node, snode);
			LinkedHashSet<String> xstyles = new LinkedHashSet<>();
			xstyles.add("text()");
			xstyles.add("["+siblingIndex(node)+"]");
			xstyles.add(cdataOpen);
			snode.setXstyles(xstyles);
		}
		// Children fall between the opening attribute literals and the closing markers, so the
		// list follows document order.
		NodeList children = node.getChildNodes();
		for(int i = 0; i < children.getLength(); i ++){
			Node child = children.item(i);
			collect(child, results, depth+1);
		}
		// Repeats each attribute literal with single-quoted values, then ends with the bare
		// closing tag.
		if(node instanceof Element){
			String end_a = "</"+nodeName+">";
			LiteralEntry aEnd = new LiteralEntry(end_a);
			NamedNodeMap attrs = node.getAttributes();
			if(attrs!=null){
				for (int i=0;i<attrs.getLength();i++){
					Node attrNode = attrs.item(i);
					String attrName = attrNode.getNodeName();
					if(attrName.startsWith("xmlns:"))continue;
					results.add(new LiteralEntry("</"+nodeName+">[@"+attrName+"]"));
					if("class".equals(attrName)){
						String attrValue = attrNode.getNodeValue();
						String[] classBundle = attrValue.split("\\s+");
						for (String attrValue2 : classBundle) {
							results.add(new LiteralEntry("</"+nodeName+">[@"+attrName+"='"+attrValue2+"']"));
						}
					}else{
						String attrValue = attrNode.getNodeValue();
						results.add(new LiteralEntry("</"+nodeName+">[@"+attrName+"='"+attrValue+"']"));
					}
				}
			}
			results.add(aEnd);
		}
	
	}
	
	/**
	 * True only when the text has no '/', '[' or ']'.
	 */
	private static boolean isPlainText(String cdata){
		return cdata.indexOf("/")<0 && cdata.indexOf("[")<0 &&  cdata.indexOf("]")<0;
	}
	private static String escapeQuotes(String xpathText){
		// Doubles each single quote, e.g. it's becomes it''s; the -1 limit keeps trailing empty
		// parts so a final quote is doubled too.
		return Joiner.on("''").join(xpathText.split("'", -1));
	}
	
	/**
	 * Leaves root null and rowNumber 0; root must be set before getEntries or build.
	 */
	public NodeXPathIndex() {}
	
}
