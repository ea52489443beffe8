/*
 * Carries the fixed inputs of a range analysis (split dimension, rule, model cache, dimension
 * codes and dataset) together with a cache of ranges already worked out per member key. The inputs
 * are set once in the constructor, while the period-to-year map and the cache can change as
 * analysis runs.
 */
package kd.epm.eb.olap.impl.execute.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * 规则解析范围（analyzeRange）时的求值环境：切分维度、规则、模型缓存、数据集维度，以及按成员key收集的范围
 */
public class Evaluator {

    private final String partDimension;

    private final RuleDto ruleDto;

    private final IModelCacheHelper modelCache;

    private final String[] dimensionNum;

    private final Dataset dataSet;

    /** 预算期间编码 -> 所在年度编码 */
    private Map<String, String> bpMemberYearMap = new HashMap<>(16);

    /**
     * Member key to its analysed range; a stored range may itself be null.
     */
    private final Map<String, Map<String, Set<String>>> collect = new HashMap<>(16);

    public Evaluator(String partDimension, RuleDto ruleDto, IModelCacheHelper modelCache, String[] dimensionNum, Dataset dataSet) {
        this.partDimension = partDimension;
        this.ruleDto = ruleDto;
        this.modelCache = modelCache;
        this.dimensionNum = dimensionNum;
        this.dataSet = dataSet;
    }

    public String getPartDimension() {
        return partDimension;
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public String[] getDimensionNum() {
        return dimensionNum;
    }

    public Dataset getDataSet() {
        return dataSet;
    }

    public Map<String, String> getBpMemberYearMap() {
        return bpMemberYearMap;
    }

    public void setBpMemberYearMap(Map<String, String> bpMemberYearMap) {
        this.bpMemberYearMap = bpMemberYearMap;
    }

    /**
     * Uses containsKey, so a key cached with a null range still counts as collected and need not
     * be analysed again.
     */
    public boolean hasCollect(String memberKey) {
        return collect.containsKey(memberKey);
    }

    public Map<String, Set<String>> getCollect(String memberKey) {
        return collect.get(memberKey);
    }

    public void addCollect(String memberKey, Map<String, Set<String>> range) {
        collect.put(memberKey, range);
    }

    /**
     * Empties the cache so a later analysis starts fresh, while the constructor inputs stay.
     */
    public void clearCollect() {
        collect.clear();
    }
}
