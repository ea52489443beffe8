package kd.epm.eb.common.cache.impl;

/**
 * A member of a view tree as read when data permissions move up to the views: besides the view
 * member, the id of the dimension member it stands for and whether the view added it (a member the
 * base view does not have).
 */
public class ViewUpMember extends ViewMember {
    private static final long serialVersionUID = 1L;

    /**
     * Null until set. getMemberId then falls back to the member's own id.
     */
    private Long memberId = null;
    /**
     * False unless set, so a member is taken as one the base view also has.
     */
    private boolean newMember = false;

    /** The dimension member's id; the member's own id when none was set. */
    public Long getMemberId() {
        return memberId != null ? memberId : getId();
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public boolean isNewMember() {
        return newMember;
    }

    public void setNewMember(boolean newMember) {
        this.newMember = newMember;
    }
}
