/*
 * Holds the options that configure a member F7 selection, passed as one Serializable object. It
 * covers view display, permission checks, default range, filters, single or multiple selection,
 * the close callback, the model and dataset ids, variable mode, excluded members and several
 * display switches. Most members are plain getter and setter pairs that store and return values
 * unchanged. The exceptions are the variableType helpers, which encode single and multi variable
 * modes in one int, and addExcludeMemberId, which builds the exclusion set lazily. Fields left
 * unset keep their declared defaults; notably, several flags default to true.
 */
package kd.epm.eb.common.entity.memberF7;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.member.f7.InContainerF7Param;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.IDUtils;

public class RangeF7Param implements Serializable {
    private static final long serialVersionUID = 7870744708696346875L;

    /**
     * Defaults to true, unlike most flags here, so the view is shown unless a caller turns it off.
     */
    private boolean isShowView = true;

    private boolean isEnableView = false;

    private boolean isNeedPermCheck = false;

    private DimMembPermType permType = null;

    private RangeEnum defaultRange = null;

    private List<QFilter> qFilters = null;

    private boolean isSingleSelect = false;

    private CloseCallBack closeCallBack = null;

    /**
     * A boxed Long defaulting to 0L, so a caller may also set null; readers should not assume a
     * non-null value.
     */
    private Long bizModelId = 0L;

    private Long datasetId = 0L;

    private List<MemberCondition> con_list = null;

    private F7RangeTypeEnum rangeType = null;

    private String sign = null;

    private boolean openProperty = false;

    /**
     * Defaults to NORMAL rather than null, so getPattern returns a value even when never set.
     */
    private F7PatternEnum pattern = F7PatternEnum.NORMAL;

    private boolean isCheckFloat = false;

    private List<String> userRange = null;

    private FormShowParameter showParameter = null;

    private String memberInfo = null;

    /**
     * Held as a String, not a boolean, so the getter returns whatever text the caller stored, or
     * null.
     */
    private String isNeedVar=null;

    private boolean isNeedSysVar = false;

    private boolean isQueryDecompose = false;//查询窗口里是否增加分解通道

    private int variableType = 0; //分单选变量和多选变量，这里的1对应的是单选变量、2对应的是多选变量

    /**
     * Starts as an empty set, so getShowCustomProperties is non-null until setShowCustomProperties
     * replaces it, possibly with null.
     */
    private Set<String> showCustomProperties = new HashSet<>(2);

    /**
     * Independent of showDisable below: this one defaults to true, showDisable to false.
     */
    private boolean showDisableVisible = true;

    public void setShowDisableVisible(boolean showDisableVisible){
        this.showDisableVisible = showDisableVisible;
    }

    public boolean isShowDisableVisible(){
        return this.showDisableVisible;
    }


    private boolean showDisable = false;

    public void setShowDisable(boolean showDisable){
        this.showDisable = showDisable;
    }

    public boolean isShowDisable(){
        return this.showDisable;
    }

    public int getVariableType() {
        return variableType;
    }

    public void setVariableType(int variableType) {
        this.variableType = variableType;
    }

    /**
     * These two checks are exclusive: 0 (the default) makes both false.
     */
    public boolean isMultiVariable(){
        return this.variableType == 2;
    }

    public boolean isSingleVariable(){
        return this.variableType == 1;
    }

    private boolean lockRangeSelect = false;
    public void setLockRangeSelect(boolean lockRangeSelect){
        this.lockRangeSelect = lockRangeSelect;
    }

    public boolean isLockRangeSelect(){
        return this.lockRangeSelect;
    }

    private boolean switchViewBySelMem = true;

    public boolean isSwitchViewBySelMem() {
        return switchViewBySelMem;
    }

    public void setSwitchViewBySelMem(boolean switchViewBySelMem) {
        this.switchViewBySelMem = switchViewBySelMem;
    }

    /**
     * A Boolean, so null means no choice was made, as distinct from an explicit true or false.
     */
    private Boolean canSelectRootBoolean;

    public Boolean getCanSelectRootBoolean() {
        return canSelectRootBoolean;
    }

    /**
     * Returns this, unlike the other setters, so calls can be chained.
     */
    public RangeF7Param setCanSelectRootBoolean(Boolean canSelectRootBoolean) {
        this.canSelectRootBoolean = canSelectRootBoolean;
        return this;
    }

    /**
     * Passing false resets variableType to 0 whatever it was: setMultiVariable(true) followed by
     * setSingleVariable(false) leaves 0, which clears multi mode as well.
     */
    public void setSingleVariable(boolean singleVariable){
        if(singleVariable){
            this.variableType = 1;
        }else{
            this.variableType = 0;
        }
    }

    /**
     * Mirror of setSingleVariable: true sets 2, false sets 0, so the last call decides the mode.
     */
    public void setMultiVariable(boolean multiVariable){
        if(multiVariable){
            this.variableType = 2;
        }else{
            this.variableType = 0;
        }
    }

    /**
     * Returns the constant used for serialization compatibility.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public boolean isShowView() {
        return isShowView;
    }

    public void setShowView(boolean showView) {
        isShowView = showView;
    }

    public boolean isEnableView() {
        return isEnableView;
    }

    public void setEnableView(boolean enableView) {
        isEnableView = enableView;
    }

    public boolean isNeedPermCheck() {
        return isNeedPermCheck;
    }

    public void setNeedPermCheck(boolean needPermCheck) {
        isNeedPermCheck = needPermCheck;
    }

    public void setPermType(DimMembPermType permType){
        this.permType = permType;
    }

    public DimMembPermType getPermType() {
        return permType;
    }

    public RangeEnum getDefaultRange() {
        return defaultRange;
    }

    public void setDefaultRange(RangeEnum defaultRange) {
        this.defaultRange = defaultRange;
    }

    public List<QFilter> getqFilters() {
        return qFilters;
    }

    /**
     * Stores the caller's list reference itself, so later changes to that list are visible through
     * getqFilters.
     */
    public void setqFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public boolean isSingleSelect() {
        return isSingleSelect;
    }

    public void setSingleSelect(boolean singleSelect) {
        isSingleSelect = singleSelect;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Long getDatasetId() {
        return this.datasetId;
    }

    public List<MemberCondition> getCon_list() {
        return con_list;
    }

    public void setCon_list(List<MemberCondition> con_list) {
        this.con_list = con_list;
    }

    public F7RangeTypeEnum getRangeType() {
        return rangeType;
    }

    public void setRangeType(F7RangeTypeEnum rangeType) {
        this.rangeType = rangeType;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public boolean isOpenProperty() {
        return openProperty;
    }

    public void setOpenProperty(boolean openProperty) {
        this.openProperty = openProperty;
    }

    public F7PatternEnum getPattern() {
        return pattern;
    }

    public void setPattern(F7PatternEnum pattern) {
        this.pattern = pattern;
    }

    public List<String> getUserRange() {
        return userRange;
    }

    public void setUserRange(List<String> userRange) {
        this.userRange = userRange;
    }

    public FormShowParameter getShowParameter() {
        return showParameter;
    }

    public void setShowParameter(FormShowParameter showParameter) {
        this.showParameter = showParameter;
    }

    public String getMemberInfo() {
        return memberInfo;
    }

    public void setMemberInfo(String memberInfo) {
        this.memberInfo = memberInfo;
    }

    public String getIsNeedVar() {
        return isNeedVar;
    }

    public void setIsNeedVar(String isNeedVar) {
        this.isNeedVar = isNeedVar;
    }

    public boolean isCheckFloat() {
        return isCheckFloat;
    }

    public void setCheckFloat(boolean checkFloat) {
        isCheckFloat = checkFloat;
    }

    public boolean isQueryDecompose() {
        return isQueryDecompose;
    }

    public void setQueryDecompose(boolean queryDecompose) {
        isQueryDecompose = queryDecompose;
    }

    // must selected
    private boolean mustSelected = true;
    /**
     * Defaults to true, so a selection is required unless this is set to false.
     */
    public void setMustSelected(boolean mustSelected){
        this.mustSelected = mustSelected;
    }

    public boolean isMustSelected(){
        return mustSelected;
    }

    // show level
    private boolean showLevel = false;

    public void setShowLevel(boolean showLevel){
        this.showLevel = showLevel;
    }

    public boolean isShowLevel(){
        return showLevel;
    }

    // show exclude
    private boolean showExclude = false;

    public void setShowExclude(boolean showExclude){
        this.showExclude = showExclude;
    }

    public boolean isShowExclude(){
        return showExclude;
    }

    /**
     * Null until set or until the first accepted addExcludeMemberId call, so readers must handle
     * null.
     */
    private Set<Long> excludeMemberIds = null;

    public void setExcludeMemberIds(Set<Long> excludeMemberIds) {
        this.excludeMemberIds = excludeMemberIds;
    }

    public Set<Long> getExcludeMemberIds() {
        return excludeMemberIds;
    }

    /**
     * Ids that IDUtils.isNull rejects are ignored. Otherwise the set is created on first use and
     * the id added; duplicates collapse because it is a HashSet.
     */
    public void addExcludeMemberId(Long memberId) {
        if (IDUtils.isNull(memberId)) {
            return;
        }
        if (excludeMemberIds == null) {
            excludeMemberIds = new HashSet<>();
        }
        excludeMemberIds.add(memberId);
    }

    /**
     * Defaults to true, so the budget period root stays selectable unless disabled.
     */
    private boolean canSelectBudgetPeriodRoot = true;

    public void setCanSelectBudgetPeriodRoot(boolean canSelectBudgetPeriodRoot) {
        this.canSelectBudgetPeriodRoot = canSelectBudgetPeriodRoot;
    }

    public boolean isCanSelectBudgetPeriodRoot() {
        return canSelectBudgetPeriodRoot;
    }

    private InContainerF7Param inContainerF7Param;

    public InContainerF7Param getInContainerF7Param() {
        return inContainerF7Param;
    }

    public void setInContainerF7Param(InContainerF7Param inContainerF7Param) {
        this.inContainerF7Param = inContainerF7Param;
    }
    public Set<String> getShowCustomProperties() {
        return showCustomProperties;
    }

    /**
     * Replaces the set reference rather than copying entries, so the caller's set is shared from
     * then on.
     */
    public void setShowCustomProperties(Set<String> showCustomProperties) {
        this.showCustomProperties = showCustomProperties;
    }

    public boolean isNeedSysVar() {
        return isNeedSysVar;
    }

    public void setNeedSysVar(boolean needSysVar) {
        isNeedSysVar = needSysVar;
    }

    /**
     * Defaults to false, as does hideBudgetOccupation below; both only take effect when a caller
     * sets them.
     */
    private boolean showNotEnable = false;

    public boolean isShowNotEnable() {
        return showNotEnable;
    }

    public void setShowNotEnable(boolean showNotEnable) {
        this.showNotEnable = showNotEnable;
    }

    private boolean hideBudgetOccupation = false;

    public void setHideBudgetOccupation(boolean hideBudgetOccupation) {
        this.hideBudgetOccupation = hideBudgetOccupation;
    }

    public boolean isHideBudgetOccupation() {
        return hideBudgetOccupation;
    }
}
