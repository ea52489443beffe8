/*
 * Holds one formula of a batch plan as a list of scope entries, each naming a dimension and its
 * members.
 */
package kd.epm.eb.common.rule.edit;

import java.util.List;

public class RuleBatchPlanFormulaPojo {

    private List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList;

    public RuleBatchPlanFormulaPojo() {
    }

    public List<RuleBatchPlanScopePojo> getRuleBatchPlanScopePojoList() {
        return ruleBatchPlanScopePojoList;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show here.
     */
    public void setRuleBatchPlanScopePojoList(List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList) {
        this.ruleBatchPlanScopePojoList = ruleBatchPlanScopePojoList;
    }
}
