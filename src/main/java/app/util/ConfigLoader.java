package app.util;

/**
 * Built once by {@link XPathUtil}'s static initializer, next to the mapper and the XPath builder;
 * it holds no state of its own.
 */
public class ConfigLoader {
}
