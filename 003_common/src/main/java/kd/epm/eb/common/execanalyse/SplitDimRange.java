package kd.epm.eb.common.execanalyse;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of an execution analysis query: a member range per dimension, in dimension order.
 */
public class SplitDimRange {

    private final List<SplitMemberRange> memberRanges = new ArrayList<>(8);

    public void addMemberRange(SplitMemberRange memberRange) {
        memberRanges.add(memberRange);
    }

    /**
     * The index is the dimension position. An index out of range throws IndexOutOfBoundsException.
     */
    public SplitMemberRange getMemberRange(int index) {
        return memberRanges.get(index);
    }

    /**
     * A live list in dimension order.
     */
    public List<SplitMemberRange> getMemberRanges() {
        return memberRanges;
    }
}
