/*
 * Serializable tree node that describes one item of a rule formula: its type, member codes and
 * IDs, reference value, display hints and style. Nodes nest, since an item can hold subtraction
 * sub-formulas, negated children, an attribute-value child and an attribute node. It lists its
 * non-main dimension members as FormulaMembPojo objects. All state lives in plain fields behind
 * getters and setters with no validation, so the code that builds the tree is responsible for its
 * depth and for keeping it consistent.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.common.pojo.StylePojo;

/**
 * 公式项对象
 * 
 */
public class FormulaPojo implements Serializable {

    /**
     * The explicit UID fixes the version that Java serialization compares, so adding fields does
     * not by itself break reading older streams. Removing a field or changing its type can still
     * break that compatibility.
     */
    private static final long serialVersionUID = -1L;

    private String uuidString;//UUID 
    private String idString;//ID
    private String mainMemberIdString;//主成员ID
    /**
     * The type is free text, and nothing here limits it to the suggested names, so a misspelled
     * type passes through unchecked.
     */
    private String typeString;// 类型, 建议使用AbstractFormula.Type
    private boolean isNewFun = false;//是否新版函数：SELECTOPTIONDIM、SOLVEBUSMODEL
    private String toolEnumKeyString;//FunEnum为TOOLENUM的时,使用的ToolFunReferenceDimensionEnum.key
    private String valueString;//参考金额/值
    /**
     * numberString is the code as the formula uses it, and showNumberString is the form for
     * display. They are stored separately, and setting one never updates the other.
     */
    private String numberString;//成员,函数传参,比如@NG_指标组Ai1,ACTUAL0,BASE1的Base1
    private String showNumberString;// 显示用的编码
    private String keyString;//公式项的键
    private List<FormulaMembPojo> notMainMemberList;//非主维度成员列表
    /**
     * This is a boxed Boolean, so null is a third state apart from false. Unboxing it without a
     * null check throws NullPointerException.
     */
    private Boolean needDependBoolean; // 是否需要依赖
    private String callbackMethodNameString;// 获取图表方法
    /**
     * Each sub-formula is itself a full FormulaPojo, and so is each child below, which is what
     * makes the structure a tree rather than a flat item.
     */
    private List<FormulaPojo> subFormulaPojoList; // 减号差额的子公式
    private FormulaPojo childFormulaPojo;//常数|常数->公式减号 例如-1 或者 -(@NG_ACTUAL0)
    private FormulaPojo childFormulaPojo2;//常数|常数->公式减号-根据ID排序之前的 例如-1 或者 -(@NG_ACTUAL0)
    /**
     * Both indexes are boxed Integers, so an unset index is null rather than 0. Check for null
     * before doing arithmetic on either one.
     */
    private Integer dimMemberRangeIndex;// 区间范围成员界面前端显示用的序号
    private Integer dimension2Index;// 公式带的第2个维度在公共维度中的序号 用于SELECTMEMBER函数
    private FormulaPojo childFormulaPojoByAttributeVal;//格式为 :属性值 || 多值型导入维度的属性值，编辑公式时，需携带@V_VARIABLE的条件
    private FormulaPojo attributePojo;//前端页面js生成编辑属性下个性化取数维度成员后显示的百分比数据，需要携带对应的个性化取数维度编码
    private List<String> individualDimensionNumberStringList;//丛sheet可用，SELECTOPTION为单选时，个性化取数维度成员
    private String tipString;// 显示悬浮框中显示的文本信息,例如: <br>行[9,9]不可用公式;匹配不到有效行或列;
    /**
     * Treat only Boolean.TRUE as removal. Unboxing the null value meant to signal "keep" would
     * throw.
     */
    private Boolean removeBoolean;// 是否移除, 为null时保留
    private StylePojo stylePojo;// 样式对象
    /**
     * The codes 0 to 7 in the comment are the only meaning given here. Nothing in this class
     * checks that a stored value lies in that range.
     */
    private Integer aggType = 0;// 聚合方式 0:无 1:EBRemove原聚合-默认没值 2:SUM 3:COUNT 4:COUNTA 5:MAX 6:MIN 7:AVERAGE 
    private boolean periodShift;//是否按匹配列周期偏移
    private String mainDimNumber; // 主视图上选的成员，用SelectMember取对应的变量值
    private String viewIdString; // 取视图数的ID
    private String viewNumberString; // 视图数的编码
    private String mainMemberNumberString; // 成员的编码
    /**
     * ruleId has no initializer, so it is null until set.
     */
    private Long ruleId;

    public String getMainDimNumber() {
        return mainDimNumber;
    }

    public void setMainDimNumber(String mainDimNumber) {
        this.mainDimNumber = mainDimNumber;
    }

    public String getUuidString() {
        return uuidString;
    }

    public void setUuidString(String uuidString) {
        this.uuidString = uuidString;
    }

    public String getIdString() {
        return idString;
    }

    public void setIdString(String idString) {
        this.idString = idString;
    }

    public String getMainMemberIdString() {
        return mainMemberIdString;
    }

    public void setMainMemberIdString(String mainMemberIdString) {
        this.mainMemberIdString = mainMemberIdString;
    }

    public String getTypeString() {
        return typeString;
    }

    public void setTypeString(String typeString) {
        this.typeString = typeString;
    }

    /**
     * The isNewFun/setNewFun pair gives bean tools a property named newFun.
     */
    public boolean isNewFun() {
        return isNewFun;
    }

    public void setNewFun(boolean newFun) {
        isNewFun = newFun;
    }

    public String getToolEnumKeyString() {
        return toolEnumKeyString;
    }

    public void setToolEnumKeyString(String toolEnumKeyString) {
        this.toolEnumKeyString = toolEnumKeyString;
    }

    public String getValueString() {
        return valueString;
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public String getKeyString() {
        return keyString;
    }

    public void setKeyString(String keyString) {
        this.keyString = keyString;
    }

    public List<FormulaMembPojo> getNotMainMemberList() {
        return notMainMemberList;
    }

    public void setNotMainMemberList(List<FormulaMembPojo> notMainMemberList) {
        this.notMainMemberList = notMainMemberList;
    }

    public String getCallbackMethodNameString() {
        return callbackMethodNameString;
    }

    public void setCallbackMethodNameString(String callbackMethodNameString) {
        this.callbackMethodNameString = callbackMethodNameString;
    }

    /**
     * The list getters return the stored list itself, and the setters keep the caller's list, so a
     * change made through either reference is shared.
     */
    public List<FormulaPojo> getSubFormulaPojoList() {
        return subFormulaPojoList;
    }

    public void setSubFormulaPojoList(List<FormulaPojo> subFormulaPojoList) {
        this.subFormulaPojoList = subFormulaPojoList;
    }

    public Boolean getNeedDependBoolean() {
        return needDependBoolean;
    }

    public void setNeedDependBoolean(Boolean needDependBoolean) {
        this.needDependBoolean = needDependBoolean;
    }

    public void setChildFormulaPojo(FormulaPojo childFormulaPojo) {
        this.childFormulaPojo = childFormulaPojo;
    }

    public FormulaPojo getChildFormulaPojo() {
        return childFormulaPojo;
    }

    public Integer getDimMemberRangeIndex() {
        return dimMemberRangeIndex;
    }

    public void setDimMemberRangeIndex(final Integer dimMemberRangeIndex) {
        this.dimMemberRangeIndex = dimMemberRangeIndex;
    }

    public FormulaPojo getChildFormulaPojoByAttributeVal() {
        return childFormulaPojoByAttributeVal;
    }

    public void setChildFormulaPojoByAttributeVal(final FormulaPojo childFormulaPojoByAttributeVal) {
        this.childFormulaPojoByAttributeVal = childFormulaPojoByAttributeVal;
    }

    public List<String> getIndividualDimensionNumberStringList() {
        return individualDimensionNumberStringList;
    }

    public void setIndividualDimensionNumberStringList(List<String> individualDimensionNumberStringList) {
        this.individualDimensionNumberStringList = individualDimensionNumberStringList;
    }

    public String getTipString() {
        return tipString;
    }

    public void setTipString(String tipString) {
        this.tipString = tipString;
    }

    public Boolean getRemoveBoolean() {
        return removeBoolean;
    }

    public void setRemoveBoolean(Boolean removeBoolean) {
        this.removeBoolean = removeBoolean;
    }

    public StylePojo getStylePojo() {
        return stylePojo;
    }

    public void setStylePojo(StylePojo stylePojo) {
        this.stylePojo = stylePojo;
    }

    /**
     * aggType starts at 0, but this setter accepts null, after which getAggType returns null
     * instead of 0.
     */
    public void setAggType(Integer aggType) {
        this.aggType = aggType;
    }

    public Integer getAggType() {
        return aggType;
    }

    public void setPeriodShift(boolean periodShift) {
        this.periodShift = periodShift;
    }

    public boolean getPeriodShift() {
        return periodShift;
    }

    public FormulaPojo getAttributePojo() {
        return attributePojo;
    }

    public void setAttributePojo(FormulaPojo attributePojo) {
        this.attributePojo = attributePojo;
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

    public String getShowNumberString() {
        return showNumberString;
    }

    public void setShowNumberString(String showNumberString) {
        this.showNumberString = showNumberString;
    }

    public FormulaPojo getChildFormulaPojo2() {
        return childFormulaPojo2;
    }

    public void setChildFormulaPojo2(FormulaPojo childFormulaPojo2) {
        this.childFormulaPojo2 = childFormulaPojo2;
    }

    public Integer getDimension2Index() {
        return dimension2Index;
    }

    public void setDimension2Index(Integer dimension2Index) {
        this.dimension2Index = dimension2Index;
    }

    public String getMainMemberNumberString() {
        return mainMemberNumberString;
    }

    public void setMainMemberNumberString(String mainMemberNumberString) {
        this.mainMemberNumberString = mainMemberNumberString;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }
}
