package kd.epm.eb.common.cache.impl.perm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One row of a user's permission on a dimension group: its members, one per dimension, the
 * permission bits, and the indexes of the later rows that refine it.
 */
public class RowRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long rowId;
    private byte permVal;
    private final List<MemberRecord> memberRecords = new ArrayList<>(4);
    private List<Integer> refRowsIndex;

    public Long getRowId() {
        return rowId;
    }

    public void setRowId(Long rowId) {
        this.rowId = rowId;
    }

    public byte getPermVal() {
        return permVal;
    }

    public void setPermVal(byte permVal) {
        this.permVal = permVal;
    }

    public List<MemberRecord> getMemberRecords() {
        return memberRecords;
    }

    public List<Integer> getRefRowsIndex() {
        return refRowsIndex;
    }

    public void setRefRowsIndex(List<Integer> refRowsIndex) {
        this.refRowsIndex = refRowsIndex;
    }
}
