/*
 * Serializable carrier for one dimension member or variable that a formula references. It holds
 * the member's formula code, ID, display code, name and optional view details. FormulaPojo keeps a
 * list of these for its non-main dimensions. Every field sits behind a plain getter and setter
 * with no checks, so any field may be null.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;

/**
 * 公式维度成员对象
 * 
 */
public class FormulaMembPojo implements Serializable {

    private static final long serialVersionUID = 7177719536692774147L;
    private String dimensionNameString;//维度名称
    private String dimNumber;// 对应公式中使用的BASE0,ACTUAL0
    /**
     * This is a String rather than a Long because, per its comment, it may hold a non-numeric
     * marker instead of a numeric ID. Rule that case out before parsing it as a number.
     */
    private String memberIdString;// 成员数值或变量编码对应的ID，可以为Long数值或者为EBNull
    private boolean isVariable;// 是否变量
    /**
     * When isVariable is true, this holds a variable code rather than a member code, so readers
     * should check that flag before treating it as a member.
     */
    private String numberString;// 成员数值编码或变量编码,如果是变量,可能是 @NG_,也可能是自定义变量
    private String showNumberString;// 显示用的编码或变量编码(规则设置页面可能用到)
    private String nameString; // 成员/变量名称
    private String viewIdString;//视图Id，如果是变量可能有
    private String viewNumberString;//视图编码
    private String viewNameString;//视图名称
    private boolean isYearOffsetVar;//是否是周期偏移变量

    public String getDimensionNameString() {
        return dimensionNameString;
    }

    public void setDimensionNameString(String dimensionNameString) {
        this.dimensionNameString = dimensionNameString;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getMemberIdString() {
        return memberIdString;
    }

    public void setMemberIdString(String memberIdString) {
        this.memberIdString = memberIdString;
    }

    public boolean isVariable() {
        return isVariable;
    }

    /**
     * The isVariable/setVariable pair makes JavaBeans-style tools see a property named variable,
     * not isVariable.
     */
    public void setVariable(boolean variable) {
        isVariable = variable;
    }

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public String getNameString() {
        return nameString;
    }

    public void setNameString(String nameString) {
        this.nameString = nameString;
    }

    public String getViewIdString() {
        return viewIdString;
    }

    public void setViewIdString(String viewIdString) {
        this.viewIdString = viewIdString;
    }

    public String getViewNumberString() {
        return viewNumberString;
    }

    public void setViewNumberString(String viewNumberString) {
        this.viewNumberString = viewNumberString;
    }

    public String getViewNameString() {
        return viewNameString;
    }

    public void setViewNameString(String viewNameString) {
        this.viewNameString = viewNameString;
    }

    public String getShowNumberString() {
        return showNumberString;
    }

    public void setShowNumberString(String showNumberString) {
        this.showNumberString = showNumberString;
    }

    public boolean isYearOffsetVar() {
        return isYearOffsetVar;
    }

    /**
     * Likewise, isYearOffsetVar/setYearOffsetVar expose a bean property named yearOffsetVar.
     */
    public void setYearOffsetVar(boolean yearOffsetVar) {
        this.isYearOffsetVar = yearOffsetVar;
    }
}
