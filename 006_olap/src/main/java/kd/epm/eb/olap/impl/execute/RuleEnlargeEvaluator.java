/*
 * Carries one rule's inputs (its RuleDto, model cache and dimension numbers) together with
 * results: two flags and two sets of dimension numbers. It holds no logic of its own; other code
 * reads and writes its state through the accessors. The set getters return the live sets, so
 * callers can add to them directly, and the setters replace them outright.
 */
package kd.epm.eb.olap.impl.execute;

import java.util.HashSet;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

public class RuleEnlargeEvaluator {
    private RuleDto ruleDto;
    private IModelCacheHelper modelCache;
    private Set<String> dimNumbers;

    /**
     * Both flags start false and change only through their setters.
     */
    private boolean ifConditionHasLarge = false;
    private boolean ifHasLarge = false;
    /**
     * Starts as an empty HashSet with an initial capacity of 16. It is never null unless a caller
     * passes null to the setter.
     */
    private Set<String> ifEnlargeDimNumbers = new HashSet<>(16);
    private Set<String> mulDivEnlargeDimNumbers = new HashSet<>(16);

    /**
     * The dimension numbers set is stored as given, with no copy, so later changes by the caller
     * are visible here.
     */
    public RuleEnlargeEvaluator(RuleDto ruleDto, Set<String> dimNumbers, IModelCacheHelper modelCache) {
        this.ruleDto = ruleDto;
        this.modelCache = modelCache;
        this.dimNumbers = dimNumbers;
    }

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

    public Set<String> getDimNumbers() {
        return dimNumbers;
    }

    public void setDimNumbers(Set<String> dimNumbers) {
        this.dimNumbers = dimNumbers;
    }

    public boolean isIfConditionHasLarge() {
        return ifConditionHasLarge;
    }

    public void setIfConditionHasLarge(boolean ifConditionHasLarge) {
        this.ifConditionHasLarge = ifConditionHasLarge;
    }

    public boolean isIfHasLarge() {
        return ifHasLarge;
    }

    public void setIfHasLarge(boolean ifHasLarge) {
        this.ifHasLarge = ifHasLarge;
    }

    /**
     * Returns the field itself, not a copy; additions made through it change this evaluator's
     * state.
     */
    public Set<String> getIfEnlargeDimNumbers() {
        return ifEnlargeDimNumbers;
    }

    public void setIfEnlargeDimNumbers(Set<String> ifEnlargeDimNumbers) {
        this.ifEnlargeDimNumbers = ifEnlargeDimNumbers;
    }

    public Set<String> getMulDivEnlargeDimNumbers() {
        return mulDivEnlargeDimNumbers;
    }

    public void setMulDivEnlargeDimNumbers(Set<String> mulDivEnlargeDimNumbers) {
        this.mulDivEnlargeDimNumbers = mulDivEnlargeDimNumbers;
    }
}
