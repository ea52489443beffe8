/*
 * Serializable, mutable description of one right-hand item of a rule formula: the member key, the
 * aggregation type, the period shift settings and the member ranges found for it per dimension.
 * formulaMemberList and refMemberMap start as empty collections, and every other reference field
 * is null until set. setYearOffsetVar is the only setter that converts its argument.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 规则右侧的一项（公式中的 MBR:[memberKey]）：引用的维度成员、汇总方式、期间偏移，以及分析出的引用成员范围
 */
public class RuleRightItemDto implements Serializable {

    /**
     * Explicit serial version, so Java serialization does not derive one from the class shape.
     */
    private static final long serialVersionUID = 1L;

    private String memberKey;

    /** 汇总方式，见 AggType 的序号 */
    private int aggType;

    /** 是否期间偏移 */
    private boolean periodshift;

    /**
     * Created empty with room for 8 entries so a no-argument instance can be filled by adding to
     * it; the five-argument constructor replaces it.
     */
    private List<FormulaMemberDto> formulaMemberList = new ArrayList<>(8);

    /** 维度编码 -> 引用的成员编码 */
    private Map<String, Set<String>> refMemberMap = new HashMap<>(8);

    /** 按左侧范围过滤后的引用成员 */
    private Map<String, Set<String>> filterRefMemberMap;

    /** 成员所在数据集（按科目） */
    private Long dataSetId;

    private String dataType;

    /**
     * Boxed so that "not set" is null rather than 0; nothing here keeps it in step with
     * periodshift.
     */
    private Integer periodOffset;

    private boolean yearOffsetVar;

    private String definePeriod;

    /** 引用本项的函数key */
    private String refFunctionKey;

    private Map<String, Long> refFunctionDimView;

    private List<String> functionRefDimList;

    private List<String> skipDimList;

    private boolean loop;

    private String yvLeftYearBp;

    private boolean yvRelationHasMem;

    /**
     * Leaves both collections empty and every other reference field null.
     */
    public RuleRightItemDto() {
    }

    /**
     * Keeps the passed list and map themselves rather than copies, so later changes by the caller
     * show in this item, and a null argument stays null.
     */
    public RuleRightItemDto(String memberKey, int aggType, boolean periodshift, List<FormulaMemberDto> formulaMemberList, Map<String, Set<String>> refMemberMap) {
        this.memberKey = memberKey;
        this.aggType = aggType;
        this.periodshift = periodshift;
        this.formulaMemberList = formulaMemberList;
        this.refMemberMap = refMemberMap;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public int getAggType() {
        return aggType;
    }

    public void setAggType(int aggType) {
        this.aggType = aggType;
    }

    public boolean isPeriodshift() {
        return periodshift;
    }

    public void setPeriodshift(boolean periodshift) {
        this.periodshift = periodshift;
    }

    public List<FormulaMemberDto> getFormulaMemberList() {
        return formulaMemberList;
    }

    public void setFormulaMemberList(List<FormulaMemberDto> formulaMemberList) {
        this.formulaMemberList = formulaMemberList;
    }

    /**
     * Returns the live map, so adding to it changes this item.
     */
    public Map<String, Set<String>> getRefMemberMap() {
        return refMemberMap;
    }

    public void setRefMemberMap(Map<String, Set<String>> refMemberMap) {
        this.refMemberMap = refMemberMap;
    }

    /**
     * Null until setFilterRefMemberMap is called, unlike refMemberMap, so readers must handle a
     * missing map.
     */
    public Map<String, Set<String>> getFilterRefMemberMap() {
        return filterRefMemberMap;
    }

    public void setFilterRefMemberMap(Map<String, Set<String>> filterRefMemberMap) {
        this.filterRefMemberMap = filterRefMemberMap;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public Integer getPeriodOffset() {
        return periodOffset;
    }

    public void setPeriodOffset(Integer periodOffset) {
        this.periodOffset = periodOffset;
    }

    public boolean isYearOffsetVar() {
        return yearOffsetVar;
    }

    /**
     * Accepts a Boolean but stores a primitive: null and FALSE both become false, so
     * isYearOffsetVar never needs a null check.
     */
    public void setYearOffsetVar(Boolean yearOffsetVar) {
        this.yearOffsetVar = Boolean.TRUE.equals(yearOffsetVar);
    }

    public String getDefinePeriod() {
        return definePeriod;
    }

    public void setDefinePeriod(String definePeriod) {
        this.definePeriod = definePeriod;
    }

    public String getRefFunctionKey() {
        return refFunctionKey;
    }

    public void setRefFunctionKey(String refFunctionKey) {
        this.refFunctionKey = refFunctionKey;
    }

    public Map<String, Long> getRefFunctionDimView() {
        return refFunctionDimView;
    }

    public void setRefFunctionDimView(Map<String, Long> refFunctionDimView) {
        this.refFunctionDimView = refFunctionDimView;
    }

    public List<String> getFunctionRefDimList() {
        return functionRefDimList;
    }

    public void setFunctionRefDimList(List<String> functionRefDimList) {
        this.functionRefDimList = functionRefDimList;
    }

    public List<String> getSkipDimList() {
        return skipDimList;
    }

    public void setSkipDimList(List<String> skipDimList) {
        this.skipDimList = skipDimList;
    }

    public boolean isLoop() {
        return loop;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public String getYvLeftYearBp() {
        return yvLeftYearBp;
    }

    public void setYvLeftYearBp(String yvLeftYearBp) {
        this.yvLeftYearBp = yvLeftYearBp;
    }

    public boolean isYvRelationHasMem() {
        return yvRelationHasMem;
    }

    public void setYvRelationHasMem(boolean yvRelationHasMem) {
        this.yvRelationHasMem = yvRelationHasMem;
    }
}
