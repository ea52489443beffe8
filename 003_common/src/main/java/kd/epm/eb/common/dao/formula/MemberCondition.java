/*
 * Serializable description of one member in a member condition: id, number, name, relation, range
 * code, view and flags for property, variable and removal. Ids and view ids are kept as strings,
 * and the constructors that take Long convert them with String.valueOf. toString turns the
 * condition into display text and reads the range as an integer code that RangeEnum resolves to a
 * name.
 */
package kd.epm.eb.common.dao.formula;

import java.io.Serializable;

import kd.epm.eb.common.enums.RangeEnum;

public class MemberCondition implements Serializable {

	private static final long serialVersionUID = -5690203152720358630L;

	private String id;

	private String number;

	private String name;

	private String relation;

	private String range;

	/**
	 * Nothing in this class reads or changes this level except its getter and setter, and it
	 * starts at 0.
	 */
	private int rangeLevel=0;

	private String longnumber;

	@Deprecated
	private MemberCondition excludeMember;

	private boolean isProp = false;

	private String viewId;

	private String viewNumber;

	/**
	 * This is true by default, so toString adds the range label unless a caller turns it off.
	 */
	private boolean showRange = true;

	private boolean isVariable = false;//是否变量

	/**
	 * This uses a Boolean object so that null means the flag was never set, and toString treats
	 * null like FALSE.
	 */
	private Boolean removeBoolean;

	public MemberCondition() {
	}

	public MemberCondition(Long id, String number, String name, String relation, String range) {
		// String.valueOf(Long) selects the Object overload, so a null id is stored as the
		// four-character string "null" and not as null.
		this.id = String.valueOf(id);
		this.number = number;
		this.name = name;
		this.relation = relation;
		this.range = range;
	}

	/**
	 * This constructor leaves id, view and longnumber null.
	 */
	public MemberCondition(String number, String name, String relation, String range) {
		this.number = number;
		this.name = name;
		this.relation = relation;
		this.range = range;
	}

	/**
	 * This takes no relation argument, so the relation stays null.
	 */
	public MemberCondition(Long viewId, Long id, String number, String name, String range) {
		this.viewId = String.valueOf(viewId);
		this.id = String.valueOf(id);
		this.number = number;
		this.name = name;
		this.range = range;
	}

	public MemberCondition(Long id, String range, boolean isProp) {
		this.id = String.valueOf(id);
		this.range = range;
		this.isProp = isProp;
	}

	public MemberCondition(Long id) {
		this.id = String.valueOf(id);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isVariable() {
		return isVariable;
	}

	public void setVariable(boolean variable) {
		isVariable = variable;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRelation() {
		return relation;
	}

	public void setRelation(String relation) {
		this.relation = relation;
	}

	public String getRange() {
		return range;
	}

	public void setRange(String range) {
		this.range = range;
	}

	public int getRangeLevel() {
		return rangeLevel;
	}

	public void setRangeLevel(int rangeLevel) {
		this.rangeLevel = rangeLevel;
	}

	public String getLongnumber() {
		return longnumber;
	}

	public void setLongnumber(String longnumber) {
		this.longnumber = longnumber;
	}

	@Override
	public String toString() {
		// When removal is set, this branch runs before the showRange check, so a removed member
		// shows its range even when showRange is false. For name "A" and no range, the result is
		// "Remove(A)".
		if(removeBoolean!=null&&removeBoolean.equals(Boolean.TRUE)){
			// The range must hold a decimal integer here, because Integer.parseInt throws
			// NumberFormatException on any other text.
			if(range!=null)
				return "Remove(" + name + "[" + RangeEnum.getRangeByVal(Integer.parseInt(range)).getName() + "])";
			else
				return "Remove(" + name + ")";
		}
		// When showRange is false or the range is null, the result is the bare name, which can be
		// the string "null" if no name was set.
		if(showRange)
			if(range!=null)
				return   name + "[" + RangeEnum.getRangeByVal(Integer.parseInt(range)).getName() + "]";
			else
				return   name;
		else
			return name;
	}
	@Deprecated
	public void setExcludeMember(MemberCondition excludeMember) {
		this.excludeMember = excludeMember;
	}

	@Deprecated
    public MemberCondition getExcludeMember() {
        return excludeMember;
    }

	public boolean isProp() {
		return isProp;
	}

	public void setProp(boolean prop) {
		isProp = prop;
	}

	public Boolean getRemoveBoolean() {
		return removeBoolean;
	}

	public void setRemoveBoolean(Boolean removeBoolean) {
		this.removeBoolean = removeBoolean;
	}

	public String getViewId() {
		return viewId;
	}

	public void setViewId(String viewId) {
		this.viewId = viewId;
	}

	public String getViewNumber() {
		return viewNumber;
	}

	public void setViewNumber(String viewNumber) {
		this.viewNumber = viewNumber;
	}

	public boolean isShowRange() {
		return showRange;
	}

	public void setShowRange(boolean showRange) {
		this.showRange = showRange;
	}
}
