/*
 * Holds one rule range: its id, name and number, and the members in it, each a RuleRangMemberPojo.
 */
package kd.epm.eb.common.rule.edit;

import java.util.List;

public class RuleRangePojo {

    /**
     * Kept as a string and written only through setIdString.
     */
    private String idString;
    private String nameString;
    private String numberString;
    private List<RuleRangMemberPojo> ruleRangMemberPojoList;
    /**
     * Kept apart from ruleRangMemberPojoList and read through its own getter.
     */
    private List<RuleRangMemberPojo> removeRuleRangMemberPojoList;

    public RuleRangePojo() {
    }

    public String getNumberString() {
        return numberString;
    }

    public List<RuleRangMemberPojo> getRemoveRuleRangMemberPojoList() {
        return removeRuleRangMemberPojoList;
    }

    public List<RuleRangMemberPojo> getRuleRangMemberPojoList() {
        return ruleRangMemberPojoList;
    }

    public void setIdString(String idString) {
        this.idString = idString;
    }

    public void setNameString(String nameString) {
        this.nameString = nameString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    /**
     * Stores the caller's list itself, so later edits to it show through
     * getRuleRangMemberPojoList.
     */
    public void setRuleRangMemberPojoList(List<RuleRangMemberPojo> ruleRangMemberPojoList) {
        this.ruleRangMemberPojoList = ruleRangMemberPojoList;
    }
}
