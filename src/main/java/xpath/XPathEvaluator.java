package xpath;

import dom.NodeSerializer;
import net.sf.saxon.Configuration;
import net.sf.saxon.dom.NodeOverNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.xpath.XPathFactoryImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Compiles and evaluates XPath 2.0 expressions with Saxon, over the Saxon trees that
 * {@code parsing.DocumentParser} builds.
 */
public class XPathEvaluator {

    /** The one Saxon processor: trees are built and XPaths run with its configuration. */
    public static final Processor PROCESSOR = new Processor(false);

    /**
     * The factory shares the processor's configuration, the same one configuration() returns, so
     * compiled expressions and the trees they run over come from one Saxon configuration.
     */
    private static final XPathFactoryImpl factory = new XPathFactoryImpl(PROCESSOR.getUnderlyingConfiguration());

    /**
     * A shared, always-empty result: its length is 0 and item() answers null for every index.
     */
    private static final NodeList EMPTY = new NodeList() {
        @Override public Node item(int index) { return null; }
        @Override public int getLength() { return 0; }
    };

    /**
     * Callers building trees should use this configuration so that the trees match the one the
     * expressions are compiled with.
     */
    public static Configuration configuration() {
        return PROCESSOR.getUnderlyingConfiguration();
    }

    public XPathExpression compile(String xpath) throws XPathException {
        return compile(xpath, null);
    }

    /** @param namespaces prefix to namespace URI, may be null */
    public XPathExpression compile(String xpath, final Map<String, String> namespaces) throws XPathException {
        XPath compiler = factory.newXPath();
        // Without a map, the compiler keeps its default namespace context.
        if (namespaces != null) {
            compiler.setNamespaceContext(new NamespaceContext() {
                @Override
                public String getNamespaceURI(String prefix) {
                    return namespaces.get(prefix);
                }

                @Override
                public String getPrefix(String uri) {
                    // When several prefixes map to the same URI, the one returned depends on the
                    // map's iteration order.
                    for (Map.Entry<String, String> e : namespaces.entrySet())
                        if (e.getValue().equals(uri))
                            return e.getKey();
                    return null;
                }

                @Override
                public Iterator<String> getPrefixes(String uri) {
                    // This yields at most one prefix per URI, even when the map holds several.
                    String prefix = getPrefix(uri);
                    return prefix == null ? Collections.<String>emptyIterator() : Collections.singletonList(prefix).iterator();
                }
            });
        }
        try {
            return compiler.compile(xpath);
        } catch (XPathExpressionException | RuntimeException e) {
            throw new XPathException("Invalid XPath: " + xpath, e);
        }
    }

    public NodeList evaluate(XPathExpression expression, Node node) {
        return selectNodes(expression, node);
    }

    /** The nodes of the first expression that selects any; an empty list when none does. */
    public NodeList evaluate(Document document, List<XPathExpression> expressions) {
        NodeList nodes = selectNodes(document, expressions);
        return nodes == null ? EMPTY : nodes;
    }

    /** The nodes of the first expression that selects any; null when none does. */
    public NodeList selectNodes(Document document, List<XPathExpression> expressions) {
        if (expressions == null)
            return null;
        for (XPathExpression expression : expressions) {
            NodeList nodes = selectNodes(expression, document);
            // Expressions are tried in list order, and those after the first non-empty result are
            // never evaluated.
            if (nodes.getLength() > 0)
                return nodes;
        }
        return null;
    }

    public static NodeList selectNodes(XPathExpression expression, Node node) {
        return (NodeList) evaluate(expression, node, XPathConstants.NODESET);
    }

    /** The first selected node, or null. */
    public static Node selectNode(XPathExpression expression, Node node) {
        return asNode(evaluate(expression, node, XPathConstants.NODE));
    }

    private static Node asNode(Object result) {
        // Saxon node results are wrapped as DOM nodes. Any other result is cast unchanged, and
        // null stays null.
        return result instanceof NodeInfo ? NodeOverNodeInfo.wrap((NodeInfo) result) : (Node) result;
    }

    /** The string value of the result. */
    public static String evaluateString(XPathExpression expression, Node node) {
        return (String) evaluate(expression, node, XPathConstants.STRING);
    }

    /** The markup of the first selected node (or the string result); null when nothing is selected. */
    public String selectString(XPathExpression expression, Document document) {
        Object result;
        try {
            // The expression is tried as a node first. When it throws, the result is treated as
            // atomic and read as a string.
            result = expression.evaluate(document, XPathConstants.NODE);
        } catch (XPathExpressionException e) {
            // not a node: an atomic result
            String s = evaluateString(expression, document);
            // An empty string counts as "nothing selected", so it is returned as null like a
            // missing node.
            return s.isEmpty() ? null : s;
        }
        return result == null ? null : new NodeSerializer().serialize(asNode(result));
    }

    private static Object evaluate(XPathExpression expression, Node node, QName type) {
        try {
            return expression.evaluate(node, type);
        } catch (XPathExpressionException e) {
            // Evaluation failures become unchecked, so the callers above declare no exception.
            throw new IllegalArgumentException("XPath evaluation failed: " + e.getMessage(), e);
        }
    }
}
