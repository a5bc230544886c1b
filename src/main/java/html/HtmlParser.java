package html;

import net.sf.saxon.dom.NodeOverNodeInfo;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.trans.XPathException;
import org.w3c.dom.Document;
import xpath.XPathEvaluator;

import javax.xml.transform.stream.StreamSource;
import java.io.StringReader;

/**
 * Strict parsing of well-formed (X)HTML with one root element, into a Saxon tree.
 */
public class HtmlParser {

    /**
     * Replaces the shared configuration's reporter, so parse errors surface only as the exception
     * below.
     */
    private static final ParseOptions QUIET = XPathEvaluator.configuration().getParseOptions().withErrorReporter(error -> { });

    /** @throws IllegalArgumentException when the markup is not well formed, e.g. has several roots */
    public Document parse(String markup) {
        try {
            return (Document) NodeOverNodeInfo.wrap(XPathEvaluator.configuration()
                    .buildDocumentTree(new StreamSource(new StringReader(markup)), QUIET).getRootNode());
        } catch (XPathException e) {
            // Keeps Saxon's message, e.g. for markup with two root elements.
            throw new IllegalArgumentException("Cannot parse: " + e.getMessage(), e);
        }
    }
}
