package kd.epm.eb.common.cache.impl.perm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 一条维度组合权限行：各维度的取值、权限值（DimMembPermType 位），及落在其内的后续行（下标）
 */
public class RowRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long rowId;
    private byte permVal;
    /**
     * Final, so rows get their values by adding to the list from getMemberRecords.
     */
    private final List<MemberRecord> memberRecords = new ArrayList<>(4);
    private List<Integer> refRowsIndex = new ArrayList<>(0);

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
        // Never null, so callers can iterate without a check.
        this.refRowsIndex = refRowsIndex == null ? new ArrayList<>(0) : refRowsIndex;
    }
}
