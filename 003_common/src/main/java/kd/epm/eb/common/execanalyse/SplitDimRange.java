package kd.epm.eb.common.execanalyse;

import java.util.List;

public class SplitDimRange {

    private List<SplitMemberRange> memberRanges;

    public SplitDimRange() {
    }

    public List<SplitMemberRange> getMemberRanges() {
        return memberRanges;
    }
}
