/*
 * Holds one dimension's filter for a formula: the dimension id and number plus a list of member
 * conditions. It can print itself as text, and to() converts it into the dao-layer
 * FormulaCondition. The deprecated short number, source and sequence fields are still stored, and
 * to() still carries them across.
 */
package kd.epm.eb.common.f7;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FormulaCondition implements Serializable {

	private static final long serialVersionUID = 3132399620812876231L;
	private Long dimension;
	private String dimensionNumber;

	
	
	@Deprecated
	private String dimShortNumber;
	/**
	 * May be null. Both toString and to() treat a null list as empty.
	 */
	private List<MemberCondition> memberList;
	
	@Deprecated
	private String membFrom;
	
	@Deprecated
	private Integer seq;
	
	public FormulaCondition() {
	}

	/**
	 * Keeps the passed list reference as is, so later changes to that list show through this
	 * object.
	 */
	public FormulaCondition(Long dimension, String dimensionNumber, String dimShortNumber,
			List<MemberCondition> memberList,
			String membFrom, Integer seq) {
		this.dimension = dimension;
		this.dimensionNumber = dimensionNumber;
		this.dimShortNumber = dimShortNumber;
		this.memberList = memberList;
		this.membFrom = membFrom;
		this.seq = seq;
	}

	@Deprecated
	public Integer getSeq() {
		return seq;
	}

	@Deprecated
	public void setSeq(Integer seq) {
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
	public String getMembFrom() {
		return membFrom;
	}

	@Deprecated
	public void setMembFrom(String membFrom) {
		this.membFrom = membFrom;
	}

	public List<MemberCondition> getMemberList() {
		return memberList;
	}

	public void setMemberList(List<MemberCondition> memberList) {
		this.memberList = memberList;
	}

	/**
	 * Writes the dimension number, a colon, then each member's text with no separator. For
	 * example, dimension "Entity" with members named "A" and "B" that have no range gives
	 * "Entity:AB". A null dimension number prints as "null".
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(dimensionNumber).append(':');
		if (memberList != null) {
			for (MemberCondition memberCondition : memberList) {
				sb.append(memberCondition);
			}
		}
		return sb.toString();
	}

	@Deprecated
	public String getDimShortNumber() {
		return dimShortNumber;
	}

	@Deprecated
	public void setDimShortNumber(String dimShortNumber) {
		this.dimShortNumber = dimShortNumber;
	}

	/**
	 * Converts each member through MemberCondition.to(), so a null member list becomes an empty
	 * list rather than null. The short number is set after construction because the dao
	 * constructor takes no parameter for it.
	 */
	public kd.epm.eb.common.dao.formula.FormulaCondition to() {
		List<kd.epm.eb.common.dao.formula.MemberCondition> memberConditions = new ArrayList<>();
		if (memberList != null) {
			for (MemberCondition memberCondition : memberList) {
				memberConditions.add(memberCondition.to());
			}
		}
		kd.epm.eb.common.dao.formula.FormulaCondition condition = new kd.epm.eb.common.dao.formula.FormulaCondition(
				dimension, dimensionNumber, memberConditions, membFrom, seq);
		condition.setDimShortNumber(this.dimShortNumber);
		return condition;
	}

}
