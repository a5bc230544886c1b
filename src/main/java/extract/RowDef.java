/*
 * Value object that pairs a row XPath with the row nodes it selects; equality, hashing and the
 * string form cover both fields.
 */
package extract;

import java.beans.ConstructorProperties;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

public class RowDef {

	private static final Logger log =
			LoggerFactory.getLogger(RowDef.class);

	private final String      rowXPath;
	public  final List<Node>  rows;

	@ConstructorProperties({"rowXPath", "rows"})
	public RowDef(String rowXPath, List<Node> rows) {
		this.rowXPath = rowXPath;
		this.rows = rows;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof RowDef)) {
			return false;
		}
		RowDef other = (RowDef) o;
		// Null-aware comparison, in which two null fields count as equal.
		if (rowXPath == null ? other.rowXPath != null : !rowXPath.equals(other.rowXPath)) {
			return false;
		}
		if (rows == null ? other.rows != null : !rows.equals(other.rows)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int result = 1;
		// Combines the field hashes with the usual multiplier of 31; the rows hash comes from
		// List.hashCode, which depends on its elements in order.
		result = result * 31 + (rowXPath == null ? 0 : rowXPath.hashCode());
		result = result * 31 + (rows == null ? 0 : rows.hashCode());
		// potential rows are never set, so they always hash as 0
		result = result * 31;
		return result;
	}

	@Override
	public String toString() {
		return "RowDef(rowXPath=" + rowXPath + ", rows=" + rows + ", potentialRows=null)";
	}
}
