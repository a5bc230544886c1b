package webquery;

/**
 * Thrown when no regular expression can be generated from examples that have real context.
 */
public class ExtractionException extends Exception {
	/**
	 * Declared because Exception is Serializable; the class adds no fields.
	 */
	private static final long serialVersionUID = 1L;
}
