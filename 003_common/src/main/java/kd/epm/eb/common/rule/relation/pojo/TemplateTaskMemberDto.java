/*
 * Holds a dimension view id, a member number and a system-variable flag, with value equality over
 * all three fields so instances can act as keys in hash-based sets and maps.
 */
package kd.epm.eb.common.rule.relation.pojo;

import java.util.Objects;

public class TemplateTaskMemberDto {

    private Long viewId;

    private String memberNumber;

    /**
     * Defaults to false, and the two-argument constructor leaves it unset, so callers mark system
     * variables through the setter.
     */
    private boolean sysVar = false;

    public TemplateTaskMemberDto() {
    }

    public TemplateTaskMemberDto(Long viewId, String memberNumber) {
        this.viewId = viewId;
        this.memberNumber = memberNumber;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public boolean isSysVar() {
        return sysVar;
    }

    public void setSysVar(boolean sysVar) {
        this.sysVar = sysVar;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TemplateTaskMemberDto that = (TemplateTaskMemberDto) o;
        // Same view and number with differing sysVar flags are unequal, and hashCode hashes the
        // same three fields to stay consistent.
        return sysVar == that.sysVar && Objects.equals(viewId, that.viewId) && Objects.equals(memberNumber,
            that.memberNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(viewId, memberNumber, sysVar);
    }
}
