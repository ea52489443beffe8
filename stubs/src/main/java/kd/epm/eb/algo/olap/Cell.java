package kd.epm.eb.algo.olap;

/**
 * Stand-in for the platform's MDX calculation engine (kd.epm.eb.algo.olap, which can't be had): one cell of
 * a query result: its members and value.
 */
public class Cell {

	private final Member[] memberContext;
	private final Object value;

	public Cell(Member[] memberContext, Object value) {
		this.memberContext = memberContext;
		this.value = value;
	}

	public Member[] getMemberContext() {
		return memberContext;
	}

	public Object getValue() {
		return value;
	}
}
