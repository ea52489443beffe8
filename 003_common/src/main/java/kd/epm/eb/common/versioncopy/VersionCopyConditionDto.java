/*
 * Carries member conditions for one dimension number and one view id in a version copy; it has
 * only getters, and the no-argument constructor leaves all three fields null.
 */
package kd.epm.eb.common.versioncopy;

import java.util.List;
import kd.epm.eb.common.dao.formula.MemberCondition;

public class VersionCopyConditionDto {

    private List<MemberCondition> conditions;
    private String dimNumber;
    private Long viewId;

    public VersionCopyConditionDto() {
    }

    public List<MemberCondition> getConditions() {
        return conditions;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public Long getViewId() {
        return viewId;
    }
}
