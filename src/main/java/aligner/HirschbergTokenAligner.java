package aligner;


import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.util.DebugDump;
import app.util.DebugHistory;
import app.util.TimeoutGuard;

/**
 * Splits token rows at fixpoints, tokens that occur exactly once in every row, and aligns only the
 * sections between consecutive fixpoints, so each alignment works on short spans.
 */
public class HirschbergTokenAligner implements TokenAligner {
	private final static Logger log = LoggerFactory.getLogger(HirschbergTokenAligner.class);

	private TimeoutGuard checker = TimeoutGuard.NOOP;

	/**
	 * Tokens that occur exactly once in every row
	 * that we run through the alignment.
	 */
	private LinkedHashSet<String> fixpoints = null;

	public HirschbergTokenAligner() {
	}

	@Override
	public final List<Token> align(List<NodeXPathIndex> rows) {
		{ final long t0 = System.currentTimeMillis();
			// Fills the field, which the later steps read and shrink; a second call reuses the
			// same set because searchFixpoints only computes it while the field is null.
			fixpoints = searchFixpoints(rows);
			log.debug("createAlignmentWithPreCut2 "+fixpoints.size()+" took "+(System.currentTimeMillis()-t0));
		}

		// At this point fixpoints contains extreme and middle matches,
		// but we need to get rid of the local mismatches.
		final List<Token> tokens;
		{ final long t0 = System.currentTimeMillis();
			// Returns the fixpoint tokens matched in every row, in aligned order, and removes the
			// rejected payloads from fixpoints, so both stay in step for the section loop.
			tokens = removeLocalFixpointMismatches(rows, fixpoints);
			log.debug("createAlignmentWithPreCut3 "+fixpoints.size()+" took "+(System.currentTimeMillis()-t0));
		}

		if (DebugHistory.isEnabled()) {
			DebugHistory.writeLines("fixpoints", fixpoints);
		}

		// Indexed by rowNumber, so each row's rowNumber must be a distinct value in
		// 0..rows.size()-1.
		int[] rowIndex = new int[rows.size()];
		final List<Token> strings = new ArrayList<>();
		final List<Token> debug = new ArrayList<>();
		{
			int fpIndex = 0;
			// The empty payload closes the last section: when no token matches it, the scan runs
			// to the row end and takes the tail after the final real fixpoint.
			fixpoints.add("");
			for (final String fixpoint : fixpoints) {
				/*
				 *	process section on all rows from last fixpoint to current one
				 */
				final OptimalAligner sectionAligner = new OptimalAligner();
				for (final NodeXPathIndex row : rows) {
					final int rowNum = row.rowNumber;

					final List<Token> arow = row.getEntries();

					// Starts just past the fixpoint matched in the previous round; for example, a
					// fixpoint at index 4 makes the next section start at 5.
					final int secStart = rowIndex[rowNum];
					int secEnd = secStart;
					while (secEnd < arow.size() && !arow.get(secEnd).getPayload().equals(fixpoint)) {
						secEnd++;
					}

					if (secEnd > secStart) {
						log.debug(String.valueOf(rowNum)+" secLen="+(secEnd-secStart));
						List<Token> fixList = arow.subList(secStart, secEnd);
						if (DebugHistory.isEnabled()) debug.addAll(fixList);
						sectionAligner.alignRow(fixList);
					}
					// The +1 skips the fixpoint itself; when no fixpoint was found, secEnd is the
					// row size and later sections come out empty.
					rowIndex[rowNum] = secEnd+1;
				}
				strings.addAll(sectionAligner.tokens);

				/*
				 *	Now add the fixpoint token that connects this section to the next one
				 */
				if (fpIndex < tokens.size()) {
					// The extra empty sentinel has no aligned token, so this guard leaves the
					// final round with only its section.
					strings.add(tokens.get(fpIndex));
				}

				fpIndex++;
			}
		}
		if (DebugHistory.isEnabled()) {
			DebugHistory.writeFile("fixpoints_sections", DebugDump.dumpItems(debug, true));
		}
		checker.check();
		if (DebugHistory.isEnabled()) {
			DebugHistory.writeFile("aligned_string_tokens", DebugDump.dumpStrings(strings));
		}
		if (DebugHistory.isEnabled()) {
			for (NodeXPathIndex ei : rows) {
				DebugHistory.writeFile("rows_after_alignment/row"+ei.rowNumber, DebugDump.dump(ei));
			}
		}
		if (DebugHistory.isEnabled()) {
			DebugDump.dumpAll(rows);
			DebugHistory.writeFile("aligned_tokens_and_strings", DebugDump.dumpMarkedBySet(strings, fixpoints, true));
			DebugHistory.writeFile("aligned_tokens_only", DebugDump.dumpItems(strings, false));
		}

		return strings;
	}

	/**
	 * Collects the payloads that occur exactly once in each row and are common to all rows.
	 * Computed only once; later calls reuse the stored set.
	 */
	private LinkedHashSet<String> searchFixpoints(final List<NodeXPathIndex> rows) {
		// When rows is empty, common stays null and the set is empty.
		if (fixpoints == null) {
			LinkedHashSet<String> common = null;
			for (final NodeXPathIndex row : rows) {
				final LinkedHashSet<String> duplicates = new LinkedHashSet<>();
				final LinkedHashSet<String> unique = new LinkedHashSet<>();
				for (final Token token : row.getEntries()) {
					final String payload = (String) token.getPayload();
					if (unique.contains(payload)) {
						duplicates.add(payload);
						continue;
					}
					unique.add(payload);
				}
				// Drops a payload seen twice or more, so only single occurrences can act as
				// fixpoints.
				unique.removeAll(duplicates);
				if (common == null) {
					common = unique;
				} else {
					common.retainAll(unique);
				}
			}
			fixpoints = common == null ? new LinkedHashSet<String>() : common;
		}
		return fixpoints;
	}

	/**
	 * Aligns the fixpoint tokens of all rows and drops those that were not matched in every row.
	 * Returns the remaining aligned fixpoint tokens.
	 */
	private List<Token> removeLocalFixpointMismatches(final List<NodeXPathIndex> rows, final LinkedHashSet<String> fixpoints) {
		final OptimalAligner fixpointAligner = new OptimalAligner();
		for (final NodeXPathIndex row : rows) {
			final List<Token> fixTokens = new ArrayList<>();
			for (final Token token : row.getEntries()) {
				if (fixpoints.contains(token.getPayload())) {
					fixTokens.add(token);
				}
			}
			if (DebugHistory.isEnabled()) {
				DebugHistory.writeFile("aligned_fixpoint_tokens/row"+row.rowNumber, DebugDump.dumpMarkedByList(row.getEntries(), fixTokens, true));
			}
			fixpointAligner.alignRow(fixTokens);
		}
		final List<Token> tokens = fixpointAligner.tokens;
		for (int i = 0; i < tokens.size(); i++) {
			final Token token = tokens.get(i);
			// Counts how many row tokens were merged into this one; a fixpoint kept in every row
			// has a count equal to the number of rows.
			final int count = ((LiteralEntry) token).count;
			if (count != rows.size()) {
				// Undoes the merge links so the rejected token can still be aligned as an ordinary
				// token within its section.
				token.reset();
				log.debug("removing this one: "+count+"!="+rows.size()+" "+token.getPayload());
				fixpoints.remove(((LiteralEntry) token).value);
				// The i-- offsets the shift after removal so the next token is not skipped.
				tokens.remove(i--);
			}
		}
		return tokens;
	}
}
