/*
 * Pairs a dimension number with the members chosen for it, forming one scope entry of a batch-plan
 * formula; both values are stored and returned as given.
 */
package kd.epm.eb.common.rule.edit;

import java.util.List;
import kd.epm.eb.common.pojo.MemberPojo;

public class RuleBatchPlanScopePojo {

    private String dimensionNumberString;
    /**
     * Kept by reference, not copied.
     */
    private List<MemberPojo> memberPojoList;

    public RuleBatchPlanScopePojo() {
    }

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }

    public List<MemberPojo> getMemberPojoList() {
        return memberPojoList;
    }

    public void setDimensionNumberString(String dimensionNumberString) {
        this.dimensionNumberString = dimensionNumberString;
    }

    public void setMemberPojoList(List<MemberPojo> memberPojoList) {
        this.memberPojoList = memberPojoList;
    }
}
