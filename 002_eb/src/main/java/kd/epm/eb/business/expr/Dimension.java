package kd.epm.eb.business.expr;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A dimension of the check cube: its number, its place among the cube's dimensions (from 1) and its
 * members by number. There is one {@link Member} object per member number.
 */
public class Dimension {

	private final String number;

	private final int seq;

	/**
	 * Insertion order is kept. There is one Member per number, so a member looked up twice is the
	 * same object.
	 */
	private final Map<String, Member> members;

	private String noneNumber;

	public Dimension(String number, int seq, int memberCount) {
		this.number = number;
		this.seq = seq;
		// The map is sized for twice the member count, with a floor of 16, so filling it seldom
		// rehashes.
		this.members = new LinkedHashMap<>(Math.max(16, memberCount * 2));
	}

	/**
	 * Adds the member with the number (or finds it, when already added); null for an empty number.
	 */
	public Member addMember(String memberNumber) {
		// Callers must handle null here, because no member is ever stored under an empty number.
		if (memberNumber == null || memberNumber.isEmpty()) {
			return null;
		}
		// Adding an existing number returns the stored member and leaves it unchanged.
		return members.computeIfAbsent(memberNumber, n -> new Member(this, n));
	}

	/**
	 * The member with the number; null when it was not added.
	 */
	public Member getMember(String memberNumber) {
		// A null number gives null instead of a failed lookup.
		return memberNumber == null ? null : members.get(memberNumber);
	}

	public String getNumber() {
		return number;
	}

	public int getSeq() {
		return seq;
	}

	public String getNoneNumber() {
		return noneNumber;
	}

	public void setNoneNumber(String noneNumber) {
		this.noneNumber = noneNumber;
	}

	@Override
	public String toString() {
		return number;
	}
}
