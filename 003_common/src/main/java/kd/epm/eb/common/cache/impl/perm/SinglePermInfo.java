package kd.epm.eb.common.cache.impl.perm;

import java.util.BitSet;
import java.util.HashSet;
import java.util.Set;

/**
 * One permission type of a user on one dimension: the members granted (by their global sequence)
 * and the property values granted (by id).
 */
public class SinglePermInfo {

    private final BitSet memberPermVal;

    private final Set<Long> permPropIds;

    public SinglePermInfo(BitSet memberPermVal) {
        // Starts with an empty, writable set that callers fill through getPermPropIds.
        this(memberPermVal, new HashSet<>(4));
    }

    public SinglePermInfo(BitSet memberPermVal, Set<Long> permPropIds) {
        // Both are kept as passed, and the BitSet is not copied.
        this.memberPermVal = memberPermVal;
        this.permPropIds = permPropIds;
    }

    public BitSet getMemberPermVal() {
        return memberPermVal;
    }

    public Set<Long> getPermPropIds() {
        return permPropIds;
    }
}
