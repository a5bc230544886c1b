/*
 * Pairs a row definition with the per-column results evaluated on its rows, and can regroup those
 * results into a node grid indexed by column.
 */
package extract;

import lombok.Getter;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

@Getter
public class ExtractionPlan {

	private static final Logger log = LoggerFactory.getLogger(ExtractionPlan.class);

	private       RowDef           rowDef;
	private       List<RowResults> results     = new ArrayList<>();

	/**
	 * A null results list is replaced with an empty one; rowDef must be non-null because the log
	 * call reads rowDef.rows.
	 */
	public ExtractionPlan(String columnSig, RowDef rowDef, List<RowResults> results) {
		log.trace("createRowDef {}, rows: {}", rowDef, rowDef.rows.size());
		this.rowDef = rowDef;
		if (results == null) {
			this.results = new ArrayList<>();
		} else {
			this.results = results;
		}
	}


    /**
     * The result is indexed [column][row][match]. Each column slot becomes that RowResults' own
     * cells array, so its row length comes from that array rather than from rowCount.
     */
    static public Node[][][] collectNodes(int rowCount, List<RowResults> results) {

    	Node[][][] cells = new Node[results.size()][rowCount][];
    	for (int col = 0; col < results.size(); ++col) {
              RowResults source = results.get(col);
        	cells[col] = source.cells;
    	}
    	return cells;
    }

}
