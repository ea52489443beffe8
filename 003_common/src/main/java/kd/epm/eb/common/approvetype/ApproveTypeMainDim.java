/*
 * A mutable bean for one main dimension member of an approval type: its id, name, number and a
 * scope value.
 */
package kd.epm.eb.common.approvetype;

public class ApproveTypeMainDim {

    private Long memberId;
    private String memberName;
    private String memberNumber;
    /**
     * Primitive int, so an unset scope reads as 0 rather than null.
     */
    private int scope;

    public ApproveTypeMainDim() {
    }

    public String getMemberName() {
        return memberName;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public int getScope() {
        return scope;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }
}
