/*
 * Holds a formula's dimension condition as a serializable bean: the dimension by id and number,
 * and its member conditions. The deprecated fields are still carried and copied, so older stored
 * conditions keep their values. toString joins the dimension number and each member condition's
 * text.
 */
package kd.epm.eb.common.dao.formula;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stored form of a formula's dimension condition (the dao side of f7.FormulaCondition.to()): the
 * dimension and the member conditions chosen in it.
 */
public class FormulaCondition implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long dimension;
	private String dimensionNumber;
	@Deprecated
	private String dimShortNumber;
	private List<MemberCondition> memberList;
	@Deprecated
	private String membFrom;
	@Deprecated
	private Integer seq;

	public FormulaCondition() {
		// memberList starts non-null, so toString and callers can iterate it at once.
		this.memberList = new ArrayList<>();
	}

	public FormulaCondition(Long dimension, String dimensionNumber, List<MemberCondition> memberList,
			String membFrom, Integer seq) {
		this.dimension = dimension;
		this.dimensionNumber = dimensionNumber;
		// A null list becomes an empty one. The deprecated membFrom and seq are still set.
		this.memberList = memberList == null ? new ArrayList<>() : memberList;
		this.membFrom = membFrom;
		this.seq = seq;
	}

	public Long getDimension() {
		return dimension;
	}

	public void setDimension(Long dimension) {
		this.dimension = dimension;
	}

	public String getDimensionNumber() {
		return dimensionNumber;
	}

	public void setDimensionNumber(String dimensionNumber) {
		this.dimensionNumber = dimensionNumber;
	}

	@Deprecated
	public String getDimShortNumber() {
		return dimShortNumber;
	}

	@Deprecated
	public void setDimShortNumber(String dimShortNumber) {
		this.dimShortNumber = dimShortNumber;
	}

	public List<MemberCondition> getMemberList() {
		return memberList;
	}

	public void setMemberList(List<MemberCondition> memberList) {
		// Keeps the given reference, which may be null, so readers of getMemberList must handle
		// null.
		this.memberList = memberList;
	}

	@Deprecated
	public String getMembFrom() {
		return membFrom;
	}

	@Deprecated
	public void setMembFrom(String membFrom) {
		this.membFrom = membFrom;
	}

	@Deprecated
	public Integer getSeq() {
		return seq;
	}

	@Deprecated
	public void setSeq(Integer seq) {
		this.seq = seq;
	}

	/** "dimensionNumber:" followed by each member condition's text, as f7.FormulaCondition prints. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(dimensionNumber).append(':');
		// Guards against a null list set through setMemberList. With dimension "Account" and
		// conditions printing "A" and "B" the result is "Account:AB", with no separator between
		// conditions. A null dimensionNumber prints as "null:".
		if (memberList != null) {
			for (MemberCondition memberCondition : memberList) {
				sb.append(memberCondition);
			}
		}
		return sb.toString();
	}
}
