/*
 * Stateless checked exception; catching it during boxing discards every range gathered so far.
 */
package xml.highlight;

public final class BoxingException extends Exception { }
