package xpath;

/**
 * An XPath that does not compile.
 */
public class XPathException extends Exception {

    /**
     * The cause holds the compiler's own error.
     */
    public XPathException(String message, Throwable cause) {
        super(message, cause);
    }
}
