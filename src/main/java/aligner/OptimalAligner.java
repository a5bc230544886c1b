/*
 * Merges token rows one by one into a single accumulated row kept in tokens. alignRow aligns that
 * row against the next one with hirschberg. hirschberg halves the first list and runs lcsLengths
 * forward on the front half and reversed on the back half to choose where to split the second
 * list. It recurses until one-token slices are merged with an equal payload. The resulting index
 * pairs then interleave the unmatched stretches of both rows around each merged token. Because
 * tokens persists between calls, the result depends on the order in which rows are added.
 */
package aligner;

import com.fasterxml.jackson.annotation.JsonIgnore;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *	Aligns token rows using Hirschberg's algorithm.
 */
public class OptimalAligner implements TokenAligner {
	private final static Logger log = LoggerFactory.getLogger(OptimalAligner.class);
	private static boolean verbose = false;

	/**
	 * Accumulated merged row. It stays empty until the first alignRow call copies that row in, and
	 * it is replaced by a fresh list after each later call.
	 */
	List<Token> tokens = new ArrayList<>();

	public OptimalAligner() {

	}

	@Override
	public final List<Token> align(final List<NodeXPathIndex> rows) {
		// Rows are folded in list order, and tokens is not cleared first, so a second call keeps
		// building on the earlier result.
		for (final NodeXPathIndex ei : rows) {
			alignRow(ei.getEntries());
		}
		return tokens;
	}

	// Returns the last row of the LCS length matrix, keeping only two rows in memory.
	private float[] lcsLengths(int arow1sub_len, int arow2_len, List<Token> arow1sub, List<Token> arow2) {
		// Only the previous and the current matrix row are kept. For example, the prefix [a,b]
		// against [a,c,b] ends with [0,1,1,2], which is the LCS length against each prefix of
		// arow2.
		float[] littleMatrix = new float[arow2_len + 1];
		float[] newMatrix = new float[arow2_len + 1];

		for (int i = 0; i <= arow2_len; ++i) newMatrix[i] = 0.f;
		for (int i = 1; i <= arow1sub_len; ++i) {
			// keep the previous row
			for (int j = 0; j <= arow2_len; ++j) {
				littleMatrix[j] = newMatrix[j];
			}

			for (int j = 1; j <= arow2_len; ++j) {
				if (arow1sub.get(i - 1).getPayload().equals(arow2.get(j - 1).getPayload())) {
					newMatrix[j] = littleMatrix[j - 1] + 1.0f;
				} else {
					float x = newMatrix[j - 1];
					float y = littleMatrix[j];
					newMatrix[j] = x > y ? x : y;
				}
			}
		}
		if (log.isTraceEnabled()) log.trace("LCS matrix: "+Arrays.toString(newMatrix));
		return newMatrix;
	}

	public final OptimalAlignmentInfo alignRow(final List<Token> arow2) {
		// The first row becomes the accumulated row unchanged, and the caller gets null instead of
		// alignment info.
		if (tokens.size() == 0) {
			tokens.addAll(arow2);
			return null;
		}
		// The full lists are passed alongside the slices so that the base case can map slice
		// tokens back to positions in the whole rows.
		final OptimalAlignmentInfo optimalAlignment = hirschberg(tokens, arow2, tokens, arow2);

		if (log.isTraceEnabled()) {
			final String nl = System.getProperty("line.separator");
			String all = "optimalAlignment:";
			all += "[";
			for(int i = 0; i < optimalAlignment.alignments.size(); i++) {
				OptimallyAlignedToken t = optimalAlignment.alignments.get(i);
				if (i > 0) {
					all += ",";
				}
				all += nl+"["+i+"]:"+t.describe();
			}
			all += "]";
			log.trace(all);
		}

		// merge both rows: unaligned gaps of each row followed by the aligned token
		final List<Token> mergedTokens = new ArrayList<>();
		// Example: tokens [A,B,C] and arow2 [X,B,Y] with B matched at (1,1) give A, then X, then
		// the merged B, then the tails C and Y, which is [A,X,B,C,Y]. This relies on alignments
		// arriving in increasing index order.
		int index1 = 0;
		int index2 = 0;
		for (final OptimallyAlignedToken oalt : optimalAlignment.alignments) {
			int gap1 = oalt.index1Of() - index1;
			if (gap1 > 0) {
				mergedTokens.addAll(tokens.subList(index1, index1 + gap1));
			}
			int gap2 = oalt.index2Of() - index2;
			if (gap2 > 0) {
				mergedTokens.addAll(arow2.subList(index2, index2 + gap2));
			}
			mergedTokens.add(oalt.token);
			index1 = oalt.index1Of() + 1;
			index2 = oalt.index2Of() + 1;
		}
		int gap1 = tokens.size() - index1;
		if (gap1 > 0) {
			mergedTokens.addAll(tokens.subList(index1, tokens.size()));
		}
		int gap2 = arow2.size() - index2;
		if (gap2 > 0) {
			mergedTokens.addAll(arow2.subList(index2, arow2.size()));
		}

		// A matched arow2 token is not added on its own; only the token that merge returned stands
		// for the pair.
		tokens = mergedTokens;

		return optimalAlignment;
	}

	private OptimalAlignmentInfo hirschberg(List<Token> arow1, List<Token> arow2,
								  List<Token> arowAll1, List<Token> arowAll2) {
		int arow1_len = arow1.size();
		int arow2_len = arow2.size();
		final OptimalAlignmentInfo optimal = new OptimalAlignmentInfo();
		// When arow2 is empty there are no alignments. arow1 is not empty here, because alignRow
		// recurses only on a non-empty tokens list and halving two or more tokens leaves both
		// halves non-empty.
		if (arow2_len == 0) {
			// nothing to align against
		} else if (arow1_len == 1) {
			for (int j = 0; j < arow2_len; ++j) {
				// Only the first equal payload in arow2 is paired. indexOf maps both tokens to
				// their first equal position in the full lists.
				if (arow1.get(0).getPayload().equals(arow2.get(j).getPayload())) {
					final int tokenized1Index = arowAll1.indexOf(arow1.get(0));
					final int tokenized2Index = arowAll2.indexOf(arow2.get(j));
					final Token token = arow1.get(0).merge(arow2.get(j));
					optimal.alignments.add(new OptimallyAlignedToken(token, tokenized1Index, tokenized2Index));
					break;
				}
			}
		} else {
			// The front half takes the floor, so 5 tokens split as 2 and 3.
			final int arow1sub_len = (int) Math.floor(arow1_len / 2d);
			final float[] LCS1 = lcsLengths(arow1sub_len, arow2_len,
					arow1.subList(0, arow1sub_len),
					arow2);
			// Reversing both lists makes entry k the LCS of the back half with the last k tokens
			// of arow2.
			final float[] LCS2 = lcsLengths(arow1_len - arow1sub_len, arow2_len,
					reversedCopy(arow1.subList(arow1sub_len, arow1.size())),
					reversedCopy(arow2));

			float maxScore = 0;
			int maxColumnIndex = 0;
			for (int i = 0; i <= arow2_len; ++i) {
				// Column i gives arow2's first i tokens to the front half and the rest to the back
				// half. The strict comparison keeps the first best column, and all-zero scores
				// leave column 0.
				float score = LCS1[i] + LCS2[arow2_len - i];
				if (maxScore < score) {
					maxScore = score;
					maxColumnIndex = i;
				}
			}

			final OptimalAlignmentInfo leftResult = hirschberg(
					arow1.subList(0, arow1sub_len), arow2.subList(0, maxColumnIndex),
					arowAll1, arowAll2);
			final OptimalAlignmentInfo rightResult = hirschberg(
					arow1.subList(arow1sub_len, arow1.size()), arow2.subList(maxColumnIndex, arow2.size()),
					arowAll1, arowAll2);
			optimal.alignments.addAll(leftResult.alignments);
			optimal.alignments.addAll(rightResult.alignments);
		}

		return optimal;
	}

	/**
	 * The copy keeps the reversal from touching the subList views of the caller's lists.
	 */
	private static List<Token> reversedCopy(List<Token> original) {
		List<Token> copy = new ArrayList<>(original);
		Collections.reverse(copy);
		return copy;
	}

	/**
	 * Records one match: the token produced by merge and the positions of the paired tokens in the
	 * full first and second rows.
	 */
	static final class OptimallyAlignedToken {
		Token token;

		@JsonIgnore
		private int index1;
		@JsonIgnore
		private int index2;

		public OptimallyAlignedToken(Token token, int index1, int index2) {
			this.token = token;
			this.index1 = index1;
			this.index2 = index2;
		}

		public final String describe() {
			String merges = "";
			if (token instanceof LiteralEntry) {
				LiteralEntry lt = (LiteralEntry) token;
				// Literal entries show their payload and merge count; any other token shows its
				// name and both indexes.
				merges = "(StringToken)" + token.getPayload() + "*" + lt.count;
			} else {
				merges = "(NodeToken){"+"token1=" + token.getName() + ",index1=" + index1 + ",index2=" + index2+"}";
			}
			return merges;
		}

		public final int index1Of() {
			return index1;
		}

		public final int index2Of() {
			return index2;
		}

		@Override
		public final boolean equals(final Object o) {
			if (o == this) return true;
			if (!(o instanceof OptimallyAlignedToken)) return false;
			final OptimallyAlignedToken other = (OptimallyAlignedToken) o;
			if (!(other instanceof OptimallyAlignedToken)) return false;
			final Object this$token = this.token;
			final Object other$token = other.token;
			if (this$token == null ? other$token != null : !this$token.equals(other$token))
				return false;
			if (this.index1Of() != other.index1Of()) return false;
			if (this.index2Of() != other.index2Of()) return false;
			return true;
		}

		@Override
		public final int hashCode() {
			final int PRIME = 31;
			int result = 1;
			final Object $token = this.token;
			result = result * PRIME + ($token == null ? 0 : $token.hashCode());
			result = result * PRIME + this.index1Of();
			result = result * PRIME + this.index2Of();
			return result;
		}

		@Override
		public final String toString() {
			return "HirschbergTokenAligner.OptimallyAlignedToken(token=" + this.token + ", tokenized1Index=" + this.index1Of() + ", tokenized2Index=" + this.index2Of() + ")";
		}
	}

	/**
	 * Holds the matches of one hirschberg call, with the front half's matches before the back
	 * half's.
	 */
	static final class OptimalAlignmentInfo {
		List<OptimallyAlignedToken> alignments = new ArrayList<>();

		public OptimalAlignmentInfo() {
		}

		@Override
		public final boolean equals(final Object o) {
			if (o == this) return true;
			if (!(o instanceof OptimalAlignmentInfo)) return false;
			final OptimalAlignmentInfo other = (OptimalAlignmentInfo) o;
			if (!(other instanceof OptimalAlignmentInfo)) return false;
			final Object this$optimalAlignment = this.alignments;
			final Object other$optimalAlignment = other.alignments;
			if (this$optimalAlignment == null ? other$optimalAlignment != null : !this$optimalAlignment.equals(other$optimalAlignment))
				return false;
			return true;
		}

		@Override
		public final int hashCode() {
			final int PRIME = 31;
			int result = 1;
			final Object $optimalAlignment = this.alignments;
			result = result * PRIME + ($optimalAlignment == null ? 0 : $optimalAlignment.hashCode());
			return result;
		}

		@Override
		public final String toString() {
			return "HirschbergTokenAligner.OptimalAlignmentInfo(optimalAlignment=" + this.alignments + ")";
		}
	}
}
