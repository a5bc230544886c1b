/*
 * Pairs a name with a row definition, and exposes a timeout guard and a token aligner as public
 * fields for callers to set.
 */
package align;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.util.TimeoutGuard;
import aligner.TokenAligner;
import extract.RowDef;

public class ColumnSource {
	public static final Logger log = LoggerFactory.getLogger(ColumnSource.class);
	public static boolean debugEnabled = false;
	public String name;
	private RowDef source;
	public TimeoutGuard progress = TimeoutGuard.NOOP;
	public TokenAligner aligner;

	public ColumnSource(String name, RowDef source) {
		super();
		this.name = name;
		this.source = source;
	}
	public final RowDef getSource() {
		return source;
	}
}
