package kd.epm.eb.business.expr;

/**
 * A member of a check cube dimension, made by {@link Dimension#addMember(String)}.
 */
public class Member {

	private final Dimension dimension;

	private final String number;

	/**
	 * Only code in this package creates members, which keeps one member per number per dimension.
	 */
	Member(Dimension dimension, String number) {
		this.dimension = dimension;
		this.number = number;
	}

	public Dimension getDimension() {
		return dimension;
	}

	public String getNumber() {
		return number;
	}

	@Override
	public String toString() {
		// Uses the same "dimension@member" form as MemberExpr.toString.
		return dimension.getNumber() + "@" + number;
	}
}
