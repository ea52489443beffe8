// Stand-in for the host platform: asks a query for distinct rows.
package kd.bos.orm.query;

public final class WithDistinctable {

	private static final WithDistinctable DISTINCT = new WithDistinctable(true);

	private final boolean distinct;

	private WithDistinctable(boolean distinct) {
		this.distinct = distinct;
	}

	public static WithDistinctable get() {
		return DISTINCT;
	}

	public boolean isDistinct() {
		return distinct;
	}
}
