package dom;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import parsing.DocumentParser;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Writes DOM nodes as XHTML markup and text. Stateless.
 */
public class NodeSerializer {

    /** Written in place of the content of the marker node by {@link #serialize(StringBuilder, NodeList, boolean, Node, boolean)}. */
    public static final String MARKER = "___MARKER_JDF&ERGHFNSKFIFH7FS___";

    /**
     * Written self-closing only when the element is empty and not the marker, so an empty non-void
     * element such as a div keeps an explicit close tag.
     */
    private static final Set<String> VOID_ELEMENTS = new HashSet<>(Arrays.asList(
            "area", "base", "br", "col", "embed", "hr", "img", "input", "keygen", "link", "meta", "param", "source", "track", "wbr"));

    private static final Set<String> INVISIBLE_ELEMENTS = new HashSet<>(Arrays.asList("script", "style", "noscript", "template"));

    /** The markup of the node itself (of the document element for a document). */
    public String serialize(Node node) {
        return serialize(node, false);
    }

    /** @param childrenOnly true writes the node's children only */
    public String serialize(Node node, boolean childrenOnly) {
        StringBuilder out = new StringBuilder();
        // A document, or childrenOnly, writes the children with no wrapper element.
        if (childrenOnly || node.getNodeType() == Node.DOCUMENT_NODE)
            serialize(out, node.getChildNodes(), false, null, false);
        else
            write(out, node, null, false, true);
        return out.toString();
    }

    /**
     * Writes the nodes to out. At the marker node the marker replaces the node's content (or the
     * whole node when markerReplacesNode), so the result splits into the text before and after.
     *
     * @param childrenOnly true writes the children of each node instead of the nodes
     */
    public void serialize(StringBuilder out, NodeList nodes, boolean childrenOnly, Node marker, boolean markerReplacesNode) {
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (childrenOnly)
                serialize(out, node.getChildNodes(), false, marker, markerReplacesNode);
            else
                write(out, node, marker, markerReplacesNode, true);
        }
    }

    private void write(StringBuilder out, Node node, Node marker, boolean markerReplacesNode, boolean withAttributes) {
        // With markerReplacesNode the marker takes the place of the tags as well, not just the
        // content.
        if (marker != null && markerReplacesNode && node.equals(marker)) {
            out.append(MARKER);
            return;
        }
        switch (node.getNodeType()) {
            case Node.DOCUMENT_NODE:
            case Node.DOCUMENT_FRAGMENT_NODE:
                writeChildren(out, node, marker, markerReplacesNode, withAttributes);
                break;
            case Node.ELEMENT_NODE:
                String name = node.getNodeName();
                out.append('<').append(name);
                if (withAttributes) {
                    NamedNodeMap atts = node.getAttributes();
                    // The attribute map is null for nodes other than elements. normalize passes
                    // withAttributes false, so its tags have no attributes.
                    for (int i = 0; atts != null && i < atts.getLength(); i++) {
                        Node att = atts.item(i);
                        out.append(' ').append(att.getNodeName()).append("=\"");
                        escape(out, att.getNodeValue(), true);
                        out.append('"');
                    }
                }
                boolean isMarker = marker != null && node.equals(marker);
                // The marker element is never self-closed, so the marker text always lands between
                // its tags.
                if (!isMarker && !node.hasChildNodes() && VOID_ELEMENTS.contains(name)) {
                    out.append("/>");
                    break;
                }
                out.append('>');
                if (isMarker)
                    out.append(MARKER);
                else
                    writeChildren(out, node, marker, markerReplacesNode, withAttributes);
                out.append("</").append(name).append('>');
                break;
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
                escape(out, node.getNodeValue(), false);
                break;
            case Node.COMMENT_NODE:
                // Comment text is written unescaped.
                out.append("<!--").append(node.getNodeValue()).append("-->");
                break;
            // Processing instructions, doctypes and entity references are dropped.
            default:
                break;
        }
    }

    private void writeChildren(StringBuilder out, Node node, Node marker, boolean markerReplacesNode, boolean withAttributes) {
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
            write(out, child, marker, markerReplacesNode, withAttributes);
    }

    private static void escape(StringBuilder out, String text, boolean attribute) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                // A double quote is escaped only in attributes, whose values are always written in
                // double quotes.
                case '"': out.append(attribute ? "&quot;" : "\""); break;
                default: out.append(c);
            }
        }
    }

    /**
     * The HTML parsed leniently and written back as XHTML: the body's content, tags without
     * attributes, runs of whitespace as one space.
     */
    public String normalize(String html) {
        StringBuilder out = new StringBuilder();
        writeChildren(out, body(html), null, false, false);
        return collapse(out.toString());
    }

    /** As {@link #normalize(String)}, without the whitespace between tags. */
    public String normalizeForGroups(String html) {
        // Only whitespace that lies directly between '>' and '<' is removed. Example: "<b> x
        // </b>\n<i>" becomes "<b> x </b><i>".
        return normalize(html).replaceAll(">\\s+<", "><");
    }

    /** The text content of the node, as the DOM gives it. */
    public String textContent(Node node) {
        return node.getTextContent();
    }

    /**
     * The visible text of the node: no script, style or noscript content.
     *
     * @param keepWhitespace false collapses runs of whitespace to one space and trims
     */
    public String getText(Node node, boolean keepWhitespace) {
        StringBuilder out = new StringBuilder();
        text(out, node);
        return keepWhitespace ? out.toString() : collapse(out.toString()).trim();
    }

    private void text(StringBuilder out, Node node) {
        switch (node.getNodeType()) {
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
                out.append(node.getNodeValue());
                break;
            case Node.ELEMENT_NODE:
                if (INVISIBLE_ELEMENTS.contains(node.getNodeName()))
                    break;
                // A br adds a line break, which becomes a single space when whitespace is
                // collapsed.
                if (node.getNodeName().equals("br"))
                    out.append('\n');
                // fall through
            case Node.DOCUMENT_NODE:
                for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
                    text(out, child);
                break;
            default:
                break;
        }
    }

    /** A short description of the node for traces: its path from the root and its markup. */
    public String describe(Node node) {
        StringBuilder path = new StringBuilder();
        // The document itself is left out of the path. Example: "/html/body/div".
        for (Node n = node; n != null && n.getNodeType() != Node.DOCUMENT_NODE; n = n.getParentNode())
            path.insert(0, "/" + n.getNodeName());
        return path + ": " + serialize(node);
    }

    /** The text of a piece of markup. */
    public String toPlainText(String markup) {
        return getText(body(markup), false);
    }

    public DocumentRange createRange(Document document) {
        return new DocumentRange(document);
    }

    private static Node body(String html) {
        Document doc = DocumentParser.parse(html, true);
        NodeList bodies = doc.getElementsByTagName("body");
        // Markup without a body element falls back to the whole document.
        return bodies.getLength() > 0 ? bodies.item(0) : doc;
    }

    private static String collapse(String s) {
        // U+00A0 is listed because Java's \s does not match a non-breaking space.
        return s.replaceAll("[\\s\u00A0]+", " ");
    }
}
