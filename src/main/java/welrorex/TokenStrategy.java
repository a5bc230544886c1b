package welrorex;

import graphs.SetMultimap;

import java.util.List;

/**
 * How {@link RegExpGen} tokenizes examples and which target regexes it tries.
 */
public interface TokenStrategy {
	/** Normalizes text; must keep prefixes stable (normalize(a) is a prefix of normalize(a + b)). */
	String normalize(String text);

	/** Splits text into regex fragments, each matching one literal piece of it. */
	List<String> split(String text);

	/** Candidate regexes for the target, from the most specific to the broadest. */
	List<String> regexesFor(String target, List<String> beforeTokens, List<String> afterTokens, int exampleCount);

	/** Generic target regexes. */
	Iterable<String> patterns();

	/** Wraps the target regex in capturing group 1. */
	String prepare(String regex);

	/** Drops the patterns that stand for fewer than minSupport targets. */
	SetMultimap<String, String> reduce(SetMultimap<String, String> graph, int minSupport);
}
