package kd.epm.eb.common.permission.membPerm;

/**
 * A member (or a property value when member is false) to check permission on, by id or by number.
 */
public class MemberItem {

    private final boolean member;
    private final Long memberId;
    private final String memberNum;

    /**
     * Without a number the item is looked up by id only.
     */
    public MemberItem(boolean member, Long memberId) {
        this(member, memberId, null);
    }

    public MemberItem(boolean member, Long memberId, String memberNum) {
        this.member = member;
        this.memberId = memberId;
        this.memberNum = memberNum;
    }

    public boolean isMember() {
        return member;
    }

    public Long getMemberId() {
        return memberId;
    }

    public String getMemberNum() {
        return memberNum;
    }

    /**
     * A number given with the item is used before its id.
     */
    public boolean isNumberFirst() {
        // A null or empty number means the id is used.
        return memberNum != null && !memberNum.isEmpty();
    }

    public Long getViewId() {
        return null;
    }
}
