/*
 * Describes a slice of members by start and end positions and an include flag. The no-argument
 * constructor leaves both positions at 0 and both flags false.
 */
package kd.epm.eb.common.execanalyse;

public class SplitMemberRange {

    private boolean include;

    private int end;
    private int start;
    private boolean containAll;

    public SplitMemberRange() {
    }

    public SplitMemberRange(int start, int end, boolean include) {
        this.start = start;
        this.end = end;
        this.include = include;
    }

    public int getEnd() {
        return end;
    }

    public int getStart() {
        return start;
    }

    public boolean isContainAll() {
        return containAll;
    }
}
