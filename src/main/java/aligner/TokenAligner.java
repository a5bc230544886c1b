package aligner;

import java.util.List;

/**
 * Aligns the token rows into one merged token list.
 */
public interface TokenAligner {
	/**
	 * Returns one list of tokens merged across all the rows given.
	 */
	List<Token> align(List<NodeXPathIndex> rows);
}
