/*
 * Holds everything a rule expression needs while it is written out as MDX or as a shadow formula:
 * the rule, model cache, business model, main and calculation dimensions, left-side members,
 * right-side items and functions. The context is set through setters, which mostly accept any
 * value including null. functionVirtualMap and dimAttributeMap are final and are filled through
 * the getter and addDimAttribute. Boolean switches start false and periodShift starts null.
 */
package kd.epm.eb.olap.impl.execute.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;

/**
 * 规则表达式输出（mdx、影子公式）时的环境：当前规则、模型缓存、左侧成员、右侧项、函数，以及输出过程中收集的信息
 */
public class Environment {

    private RuleDto ruleDto;

    private IModelCacheHelper modelCache;

    /** 规则所在的数据集（业务模型）id */
    private Long bizModelId;

    private String mainDimNumber;

    /** 运算维度 */
    private String calcDimNumber;

    private Map<String, Set<String>> leftMembers = new HashMap<>(16);

    private Map<String, RuleRightItemDto> ruleRightItemDtoMap = new HashMap<>(16);

    private Map<String, RuleFunction> functionMap = new HashMap<>(16);

    /**
     * Like the other collections here, it starts empty but can be replaced by setFixDimension with
     * any set, null included.
     */
    private Set<String> fixDimension = new HashSet<>(16);

    /** 其他数据集的固定维度，按数据集id */
    private Map<Long, Set<String>> otherCubeFixDimension = new HashMap<>(16);

    /** 各数据集维度的默认成员，按数据集id、维度编码 */
    private Map<Long, Map<String, Member>> fillInDefaultMap = new HashMap<>(16);

    private Map<String, Long> analyzeViewMap = new HashMap<>(16);

    /** 维度编码 -> (真实成员编码 -> 函数虚拟成员编码) */
    private final Map<String, Map<String, String>> functionVirtualMap = new HashMap<>(16);

    /** 公式引用的维度属性：维度编码 -> 属性编码 */
    private final Map<String, Set<String>> dimAttributeMap = new HashMap<>(16);

    private boolean needLink;

    private boolean toNumber;

    private boolean condition;

    private boolean hasVirMember;

    private boolean hashJoin;

    /** PeriodShift 函数输出其参数时的期间偏移 */
    private Integer periodShift;

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    public void setRuleDto(RuleDto ruleDto) {
        this.ruleDto = ruleDto;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public void setModelCache(IModelCacheHelper modelCache) {
        this.modelCache = modelCache;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public String getMainDimNumber() {
        return mainDimNumber;
    }

    public void setMainDimNumber(String mainDimNumber) {
        this.mainDimNumber = mainDimNumber;
    }

    public String getCalcDimNumber() {
        return calcDimNumber;
    }

    public void setCalcDimNumber(String calcDimNumber) {
        this.calcDimNumber = calcDimNumber;
    }

    public Map<String, Set<String>> getLeftMembers() {
        return leftMembers;
    }

    public void setLeftMembers(Map<String, Set<String>> leftMembers) {
        this.leftMembers = leftMembers;
    }

    public Map<String, RuleRightItemDto> getRuleRightItemDtoMap() {
        return ruleRightItemDtoMap;
    }

    public void setRuleRightItemDtoMap(Map<String, RuleRightItemDto> ruleRightItemDtoMap) {
        this.ruleRightItemDtoMap = ruleRightItemDtoMap;
    }

    public Map<String, RuleFunction> getFunctionMap() {
        return functionMap;
    }

    public void setFunctionMap(Map<String, RuleFunction> functionMap) {
        this.functionMap = functionMap;
    }

    public Set<String> getFixDimension() {
        return fixDimension;
    }

    public void setFixDimension(Set<String> fixDimension) {
        this.fixDimension = fixDimension;
    }

    public Map<Long, Set<String>> getOtherCubeFixDimension() {
        return otherCubeFixDimension;
    }

    public void setOtherCubeFixDimension(Map<Long, Set<String>> otherCubeFixDimension) {
        this.otherCubeFixDimension = otherCubeFixDimension;
    }

    public Map<Long, Map<String, Member>> getFillInDefaultMap() {
        return fillInDefaultMap;
    }

    public void setFillInDefaultMap(Map<Long, Map<String, Member>> fillInDefaultMap) {
        this.fillInDefaultMap = fillInDefaultMap;
    }

    public Map<String, Long> getAnalyzeViewMap() {
        return analyzeViewMap;
    }

    public void setAnalyzeViewMap(Map<String, Long> analyzeViewMap) {
        // Never null through the setter: passing null installs a fresh empty map, so callers can
        // read it without a null check.
        this.analyzeViewMap = analyzeViewMap == null ? new HashMap<>(16) : analyzeViewMap;
    }

    public Map<String, Map<String, String>> getFunctionVirtualMap() {
        // Returned live: callers add to the outer and inner maps directly, and the outer map
        // itself is never replaced since the field is final.
        return functionVirtualMap;
    }

    public void addDimAttribute(String dimNumber, String attribute) {
        // Creates the attribute set for a dimension on first use; a repeated attribute is stored
        // once, and insertion order is not kept.
        dimAttributeMap.computeIfAbsent(dimNumber, k -> new HashSet<>(4)).add(attribute);
    }

    public Map<String, Set<String>> getDimAttributeMap() {
        return dimAttributeMap;
    }

    public boolean getNeedLink() {
        return needLink;
    }

    public void setNeedLink(boolean needLink) {
        this.needLink = needLink;
    }

    public boolean getToNumber() {
        return toNumber;
    }

    public void setToNumber(boolean toNumber) {
        this.toNumber = toNumber;
    }

    public boolean isCondition() {
        return condition;
    }

    public void setCondition(boolean condition) {
        this.condition = condition;
    }

    public boolean isHasVirMember() {
        return hasVirMember;
    }

    public void setHasVirMember(boolean hasVirMember) {
        this.hasVirMember = hasVirMember;
    }

    public boolean isHashJoin() {
        return hashJoin;
    }

    public void setHashJoin(boolean hashJoin) {
        this.hashJoin = hashJoin;
    }

    public Integer getPeriodShift() {
        return periodShift;
    }

    public void setPeriodShift(Integer periodShift) {
        // Null means no shift has been set; the value is boxed, so unboxing it while null would
        // throw.
        this.periodShift = periodShift;
    }
}
