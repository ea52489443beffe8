/*
 * Holds one row of a batch plan: a single left-hand formula and a list of right-hand formulas,
 * each a RuleBatchPlanFormulaPojo.
 */
package kd.epm.eb.common.rule.edit;

import java.util.List;

public class RuleBatchPlanRowPojo {

    private RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo;
    /**
     * Unlike the left side, the right side may hold several formulas.
     */
    private List<RuleBatchPlanFormulaPojo> rightRuleBatchPlanFormulaPojoList;

    public RuleBatchPlanRowPojo() {
    }

    public RuleBatchPlanFormulaPojo getLeftRuleBatchPlanFormulaPojo() {
        return leftRuleBatchPlanFormulaPojo;
    }

    public List<RuleBatchPlanFormulaPojo> getRightRuleBatchPlanFormulaPojoList() {
        return rightRuleBatchPlanFormulaPojoList;
    }

    public void setLeftRuleBatchPlanFormulaPojo(RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo) {
        this.leftRuleBatchPlanFormulaPojo = leftRuleBatchPlanFormulaPojo;
    }
}
