/*
 * Token wrapping an interned string that serves as both name and payload; merge bumps a counter in
 * place, and reset sets it to zero.
 */
package aligner;


public class LiteralEntry implements Token{
	public String value;
	public int count = 1;
	public LiteralEntry(String value) {
		super();
		this.value = value.intern();
	}
	@Override
	public final Object getPayload() {
		return value;
	}
	@Override
	public Token merge(Token o1) {
		count++;
		return this;
	}
	@Override
	public String getName() {
		return value;
	}
	@Override
	public void reset() {
		count = 0;
	}
	

}
