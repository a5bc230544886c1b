package aligner;

/**
 * An entry of a tokenized row that the aligners compare by payload and merge when aligned.
 */
public interface Token {
	Object getPayload();

	/**
	 * Combines this token with the one aligned to it into one token.
	 */
	Token merge(Token other);

	String getName();

	void reset();
}
