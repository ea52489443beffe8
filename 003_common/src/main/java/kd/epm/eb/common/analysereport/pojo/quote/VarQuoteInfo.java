/*
 * Gathers the ids of the dimension combinations and conditions that a variable quotes, as
 * FunctionStepData.selectQuote fills them. Each set keeps first-seen order and drops repeats, so
 * an id added twice is stored once.
 */
package kd.epm.eb.common.analysereport.pojo.quote;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What an analysis report variable quotes: dimension combinations and conditions.
 */
public class VarQuoteInfo {

    private final Set<Long> dimGroupIds = new LinkedHashSet<>(8);

    private final Set<Long> conditionIds = new LinkedHashSet<>(8);

    public void addDimGroupId(Long dimGroupId) {
        dimGroupIds.add(dimGroupId);
    }

    public void addConditionId(Long conditionId) {
        conditionIds.add(conditionId);
    }

    public Set<Long> getDimGroupIds() {
        return dimGroupIds;
    }

    public Set<Long> getConditionIds() {
        return conditionIds;
    }
}
