/*
 * Wraps a DOM node as an alignment token labelled by the node. Merging one token into another
 * counts the match and links the merged token as a child of the surviving one.
 */
package aligner;


import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DomToken extends LiteralEntry {
	private final static Logger log = LoggerFactory.getLogger(DomToken.class);

	public Node node;
	public NodeXPathIndex row;
	private int depth;
	public DomToken parent = null;
	public ArrayList<DomToken> children = null;
	public LinkedHashSet<String> xstyles;

	public DomToken(final Node node, final String anchor, final int depth) {
		// An explicit anchor takes priority. Otherwise an element is labelled like <div>, and any
		// other node, such as a text node, gets its parent's name plus its own value, like
		// <p>[#text()="Hi"].
		super(anchor != null ? anchor : node instanceof Element ?
				"<" + node.getNodeName() + ">" :
				"<" + node.getParentNode().getNodeName() + ">[#text()=\"" + node.getNodeValue() + "\"]");
		this.node = node;
		this.depth = depth;
	}

	@Override
	public final Token merge(final Token other) {
		count++;
		DomToken o = (DomToken)other;
		if (log.isDebugEnabled()) log.debug("merging "+value+" "+ o.value +" "+value.equals(o.value));
		if (children == null) {
			children = new ArrayList<>();
		}
		children.add(o);
		// The parent link set here is cleared again by reset, together with children.
		o.parent = this;
		return this;
	}

	public final void setXstyles(final LinkedHashSet<String> xstyles) {
		if (xstyles.size() == 0) {
			// An empty set is logged as an error but is still stored.
			log.error(""+new Exception());
		}
		this.xstyles = xstyles;
	}

	@Override
	public final void reset() {
		super.reset();
		children = null;
		parent = null;
	}

	@Override
	public final String getName() {
		final String xstyle = (xstyles != null ? " xstyles="+xstyles : "");
		return "DT("+value+")*"+count+xstyle;
	}
}
