/*
 * Serializable holder for a set of dataset ids and a set of rule ids to show. Setters return this
 * so both can be filled in one chained call.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;
import java.util.Set;

public class ErpRuleContext implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 数据集ID集合
     */
    private Set<Long> datasetIdLongSet;

    /**
     * 展示的规则ID集合
     */
    private Set<Long> showRuleIdSet;

    public Set<Long> getDatasetIdLongSet() {
        return datasetIdLongSet;
    }

    public ErpRuleContext setDatasetIdLongSet(Set<Long> datasetIdLongSet) {
        this.datasetIdLongSet = datasetIdLongSet;
        return this;
    }

    public Set<Long> getShowRuleIdSet() {
        return showRuleIdSet;
    }

    public ErpRuleContext setShowRuleIdSet(Set<Long> showRuleIdSet) {
        this.showRuleIdSet = showRuleIdSet;
        return this;
    }
}
