package dom;

import html.HtmlParser;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A range of sibling nodes in a document: from {@link #startNode} up to, not including, the end
 * boundary. Both ends start at the document.
 */
public class DocumentRange {

    public Node startNode;
    public int startOffset;
    public Node endNode;
    public int endOffset;

    DocumentRange(Document document) {
        // Both offsets start at 0.
        this.startNode = document;
        this.endNode = document;
    }

    /**
     * Sets the end boundary: before child {@code childIndex} of the node; offset 0 of a sibling of
     * the start node ends the range just before that sibling.
     */
    public void setEnd(Node node, int childIndex) {
        this.endNode = node;
        this.endOffset = childIndex;
    }

    /**
     * A new document whose document element (named as the start node's parent) holds copies of
     * the nodes in the range.
     */
    public Document getDocument() {
        Node parent = startNode.getParentNode();
        // When the start node's parent is the document, or there is none, the root element is
        // named "range".
        String name = parent == null || parent.getNodeType() != Node.ELEMENT_NODE ? "range" : parent.getNodeName();
        Node stop = endNode;
        if (endNode != null && endNode.getParentNode() != null && endNode.getParentNode().equals(parent)) {
            stop = endNode;
            // The end node is a sibling of the start node: stop moves endOffset siblings forward.
            // Example: for siblings a, b, c, an end of (a, 2) stops at c, so the range is a, b.
            if (endOffset > 0)
                for (int i = 0; i < endOffset && stop != null; i++)
                    stop = stop.getNextSibling();
        } else if (endNode != null && endNode.equals(parent)) {
            // The end node is the parent: the child at endOffset is the stop. An offset past the
            // last child gives null, and the range then runs to the last sibling.
            stop = parent.getChildNodes().item(endOffset);
        } else {
            stop = null; // the range runs to the end of the start node's siblings
        }
        NodeSerializer serializer = new NodeSerializer();
        StringBuilder xml = new StringBuilder("<").append(name).append('>');
        // If stop is not among the following siblings, copying runs to the last sibling.
        for (Node n = startNode; n != null && (stop == null || !n.equals(stop)); n = n.getNextSibling())
            xml.append(serializer.serialize(n));
        xml.append("</").append(name).append('>');
        return new HtmlParser().parse(xml.toString());
    }
}
