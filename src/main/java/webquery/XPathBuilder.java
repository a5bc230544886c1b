package webquery;

/**
 * Built once by {@code app.util.XPathUtil}'s static initializer; it holds no state of its own.
 */
public class XPathBuilder {
}
