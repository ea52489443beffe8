package kd.epm.eb.common.cache.impl.perm;

/**
 * Whether a permission row covers a member combination: for its data permission (matchMembPerm)
 * and, for the other permissions that reach the members below, for those (matchGivePerm).
 */
public class ContainResult {

    private final boolean matchMembPerm;

    private final boolean matchGivePerm;

    /**
     * Both flags are fixed here, and a result never changes afterwards.
     */
    public ContainResult(boolean matchMembPerm, boolean matchGivePerm) {
        this.matchMembPerm = matchMembPerm;
        this.matchGivePerm = matchGivePerm;
    }

    public boolean isMatchMembPerm() {
        return matchMembPerm;
    }

    public boolean isMatchGivePerm() {
        return matchGivePerm;
    }
}
