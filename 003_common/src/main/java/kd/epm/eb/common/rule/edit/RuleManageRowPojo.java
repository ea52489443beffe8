/*
 * Holds one row of the rule-management view: the main dimension's view (id and number), a
 * dimension number, rule ranges, individual rule ranges, formulas and a row id. Each getter
 * returns its field as stored, and lists are kept by reference rather than copied.
 */
package kd.epm.eb.common.rule.edit;

import java.util.List;

public class RuleManageRowPojo {

    /**
     * Id and number of the main dimension's view, both kept as strings.
     */
    private String mainDimViewIdString;
    private String mainDimViewNumberString;
    private List<RuleRangePojo> ruleRangePojoList;
    private String dimensionNumberString;
    private List<FormulaPojo> formulaPojoList;
    /**
     * Row id kept as a string; nothing here parses it as a number.
     */
    private String idString;
    private List<RuleRangePojo> individualRuleRangePojoList;

    public RuleManageRowPojo() {
    }

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }

    public List<FormulaPojo> getFormulaPojoList() {
        return formulaPojoList;
    }

    public String getIdString() {
        return idString;
    }

    public List<RuleRangePojo> getIndividualRuleRangePojoList() {
        return individualRuleRangePojoList;
    }

    public String getMainDimViewIdString() {
        return mainDimViewIdString;
    }

    public String getMainDimViewNumberString() {
        return mainDimViewNumberString;
    }

    public List<RuleRangePojo> getRuleRangePojoList() {
        return ruleRangePojoList;
    }

    public void setMainDimViewIdString(String mainDimViewIdString) {
        this.mainDimViewIdString = mainDimViewIdString;
    }

    public void setMainDimViewNumberString(String mainDimViewNumberString) {
        this.mainDimViewNumberString = mainDimViewNumberString;
    }

    /**
     * Stores the caller's list itself, so later edits to that list show through
     * getRuleRangePojoList.
     */
    public void setRuleRangePojoList(List<RuleRangePojo> ruleRangePojoList) {
        this.ruleRangePojoList = ruleRangePojoList;
    }

    public void setDimensionNumberString(String dimensionNumberString) {
        this.dimensionNumberString = dimensionNumberString;
    }

    public void setIdString(String idString) {
        this.idString = idString;
    }
}
