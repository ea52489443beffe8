/*
 * Describes one selected dimension member for a formula condition: its number, name, range code,
 * id, long number, view and parent, plus flags marking property and variable members.
 * FormulaCondition keeps a list of these. It uses toString for its own text and to() to build
 * dao-layer members. The range is held as a string that must parse to an integer value of
 * RangeEnum wherever toString is used.
 */
package kd.epm.eb.common.f7;

import java.io.Serializable;

import kd.epm.eb.common.enums.RangeEnum;

public class MemberCondition implements Serializable {
    private static final long serialVersionUID = 4157630081233312380L;
    /**
     * 成员编码
     */
    private String number;
    /**
     * 成员名称
     */
    private String name;
    /**
     * 范围 RangeEnum
     */
    private String range;
    /**
     * 成员id
     */
    private Long id;

    /**
     * 成员长编码
     */
    private String longnumber;

    /**
     * 所属视图id
     */
    private Long viewIdLong;

    /**
     * 所属视图编码
     */
    private String viewNumber;


    /**
     * 父级
     */
    private String parentNum;

    public String getParentNum() {
        return parentNum;
    }

    public void setParentNum(String parentNum) {
        this.parentNum = parentNum;
    }

    @Deprecated
    private MemberCondition excludeMember;

    /**
     * Both flags default to false. Apart from the setters, only the six-argument constructor sets
     * isProp.
     */
    private boolean isProp = false;
    private boolean isVariable = false;

    /**
     * Boxed, so it stays null until setRemoveBoolean is called, which keeps "unset" apart from
     * false.
     */
    private Boolean removeBoolean;

    public MemberCondition() {
    }

    /**
     * @param number 成员编码
     * @param range  范围 RangeEnum
     */
    public MemberCondition(String number, String range) {
        this.number = number;
        this.range = range;
    }

    public MemberCondition(String number, String name, String range, String longnumber) {
        this.number = number;
        this.name = name;
        this.range = range;
        this.longnumber = longnumber;
    }

    /**
     * Runs the four-argument constructor first, then adds the id and the property flag.
     */
    public MemberCondition(String number, String name, String range, String longnumber, Long id, boolean isProp) {
        this(number, name, range, longnumber);
        this.isProp = isProp;
        this.id = id;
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

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public String getLongnumber() {
        return longnumber;
    }

    public void setLongnumber(String longnumber) {
        this.longnumber = longnumber;
    }

    @Deprecated
    public MemberCondition getExcludeMember() {
        return excludeMember;
    }

    @Deprecated
    public void setExcludeMember(MemberCondition excludeMember) {
        this.excludeMember = excludeMember;
    }

    /**
     * A non-null range must be an integer string: parseInt throws NumberFormatException for
     * anything else, such as "abc". For name "Sales" and a range whose RangeEnum name is N, the
     * result is "Sales[N]". A null name prints as "null".
     */
    public String toString() {
        if (range != null) {
            return name + "[" + RangeEnum.getRangeByVal(Integer.parseInt(range)).getName() + "]";
        } else {
            return name;
        }

    }

    /**
     * Copies only name, number, range and long number. The id, view fields, parent, flags, remove
     * flag and excluded member are not carried into the dao object.
     */
    public kd.epm.eb.common.dao.formula.MemberCondition to() {
        kd.epm.eb.common.dao.formula.MemberCondition memberCondition = new kd.epm.eb.common.dao.formula.MemberCondition();
        memberCondition.setName(name);
        memberCondition.setNumber(number);
        memberCondition.setRange(range);
        memberCondition.setLongnumber(longnumber);
        return memberCondition;
    }

    public boolean isProp() {
        return isProp;
    }

    public void setProp(boolean prop) {
        isProp = prop;
    }

    public boolean isVariable() {
        return isVariable;
    }

    public void setVariable(boolean variable) {
        isVariable = variable;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getViewIdLong() {
        return viewIdLong;
    }

    public void setViewIdLong(Long viewIdLong) {
        this.viewIdLong = viewIdLong;
    }

    public Boolean getRemoveBoolean() {
        return removeBoolean;
    }

    public void setRemoveBoolean(Boolean removeBoolean) {
        this.removeBoolean = removeBoolean;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }
}
