/*
 * Carries shared state through the checking pass over a parsed rule expression. Setters load the
 * context before checking: model cache, dataset ids, main dimension, functions, formulas and
 * parent nodes. The add methods collect which dimensions and members each function key and member
 * key refers to. The collecting maps are final and filled only through those add methods or their
 * getters, while the context collections can be replaced wholesale through their setters.
 */
package kd.epm.eb.olap.impl.execute.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.olap.impl.execute.face.IExpress;

/**
 * 规则表达式解析前校验的环境：左侧数据集、函数、公式信息，以及校验过程中的父节点和收集到的引用
 */
public class CheckEnvironment {

    private IModelCacheHelper modelCache;

    /** 左侧（当前）数据集id */
    private Long dataSetId;

    /** 范围函数所引用成员所在的数据集id */
    private Long rangeDataSetId;

    private String mainDimNumber;

    /**
     * Starts empty rather than null, so lookups before setCurrentDataSetDimSet see no dimensions;
     * the setter may still store null.
     */
    private Set<String> currentDataSetDimSet = new HashSet<>(16);

    private Map<String, IRuleFunction> functionMap = new HashMap<>(16);

    private Map<String, FormulaPojo> formulaPojoMap = new HashMap<>(16);

    private IExpress parentExpress;

    private ToolEnum parentToolEnum;

    private ToolEnum spParentToolEnum;

    /**
     * The three flags start false and change only through their setters.
     */
    private boolean ifCondition;

    private boolean ifHasNotParam;

    private boolean yearOrMonth;

    /** 函数key -> 函数引用的维度 */
    private final Map<String, String> functionRefDimension = new HashMap<>(16);

    /** 成员key -> 引用的维度 */
    private final Map<String, Set<String>> memberRefDimension = new HashMap<>(16);

    /** 函数key -> 引用的成员key */
    private final Map<String, Set<String>> funKeyRefMemKeys = new HashMap<>(16);

    /**
     * Keeps member keys in the order first added, without duplicates.
     */
    private final Set<String> rightMemberKeys = new LinkedHashSet<>(16);

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public void setModelCache(IModelCacheHelper modelCache) {
        this.modelCache = modelCache;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public Long getRangeDataSetId() {
        return rangeDataSetId;
    }

    public void setRangeDataSetId(Long rangeDataSetId) {
        this.rangeDataSetId = rangeDataSetId;
    }

    public String getMainDimNumber() {
        return mainDimNumber;
    }

    public void setMainDimNumber(String mainDimNumber) {
        this.mainDimNumber = mainDimNumber;
    }

    public Set<String> getCurrentDataSetDimSet() {
        return currentDataSetDimSet;
    }

    public void setCurrentDataSetDimSet(Set<String> currentDataSetDimSet) {
        // Replaces the set rather than merging into it; the getter returns whatever was stored,
        // null included.
        this.currentDataSetDimSet = currentDataSetDimSet;
    }

    public Map<String, IRuleFunction> getFunctionMap() {
        return functionMap;
    }

    public void setFunctionMap(Map<String, IRuleFunction> functionMap) {
        this.functionMap = functionMap;
    }

    public Map<String, FormulaPojo> getFormulaPojoMap() {
        return formulaPojoMap;
    }

    public void setFormulaPojoMap(Map<String, FormulaPojo> formulaPojoMap) {
        this.formulaPojoMap = formulaPojoMap;
    }

    public IExpress getParentExpress() {
        return parentExpress;
    }

    public void setParentExpress(IExpress parentExpress) {
        this.parentExpress = parentExpress;
    }

    public ToolEnum getParentToolEnum() {
        return parentToolEnum;
    }

    public void setParentToolEnum(ToolEnum parentToolEnum) {
        this.parentToolEnum = parentToolEnum;
    }

    public ToolEnum getSpParentToolEnum() {
        return spParentToolEnum;
    }

    public void setSpParentToolEnum(ToolEnum spParentToolEnum) {
        this.spParentToolEnum = spParentToolEnum;
    }

    public boolean isIfCondition() {
        return ifCondition;
    }

    public void setIfCondition(boolean ifCondition) {
        this.ifCondition = ifCondition;
    }

    public boolean isIfHasNotParam() {
        return ifHasNotParam;
    }

    public void setIfHasNotParam(boolean ifHasNotParam) {
        this.ifHasNotParam = ifHasNotParam;
    }

    public boolean isYearOrMonth() {
        return yearOrMonth;
    }

    public void setYearOrMonth(boolean yearOrMonth) {
        this.yearOrMonth = yearOrMonth;
    }

    public void addFunRefDimension(String funKey, String dimNumber) {
        // One dimension per function key: a later call for the same key overwrites the earlier
        // dimension.
        functionRefDimension.put(funKey, dimNumber);
    }

    public Map<String, String> getFunctionRefDimension() {
        return functionRefDimension;
    }

    public void addMemberRefDimension(String memberKey, String dimNumber) {
        // Dimensions gather per member key in first-seen order; adding the same dimension twice
        // keeps one entry.
        memberRefDimension.computeIfAbsent(memberKey, k -> new LinkedHashSet<>(4)).add(dimNumber);
    }

    public Map<String, Set<String>> getMemberRefDimension() {
        return memberRefDimension;
    }

    public void addFunKeyRefMemKey(String funKey, String memberKey) {
        // Same grouping as addMemberRefDimension, here from a function key to the member keys it
        // uses.
        funKeyRefMemKeys.computeIfAbsent(funKey, k -> new LinkedHashSet<>(4)).add(memberKey);
    }

    public Map<String, Set<String>> getFunKeyRefMemKeys() {
        return funKeyRefMemKeys;
    }

    public void addRightMemberKeys(String memberKey) {
        rightMemberKeys.add(memberKey);
    }

    public Set<String> getRightMemberKeys() {
        return rightMemberKeys;
    }
}
