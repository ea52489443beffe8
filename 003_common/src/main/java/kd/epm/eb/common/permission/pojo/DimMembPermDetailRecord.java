/*
 * One detail row of a member permission record, holding its main record id, entry id, member or
 * property value id, view id, permission value and two sequence numbers. getValues turns it into
 * the parameter array of the detail insert, and cloneObj gives an independent copy so a record can
 * be changed without touching the original.
 */
package kd.epm.eb.common.permission.pojo;

import java.io.Serializable;

/**
 * One member of one row of a member permission record (t_eb_membpermrecorddetail).
 */
public class DimMembPermDetailRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private long mainId;
    private long entryId;
    private Long memberId;
    private Long viewId;
    private byte permVal;
    private int seq;
    private boolean member;
    private int memberSeq;

    public DimMembPermDetailRecord(long mainId, long entryId, Long memberId, Long viewId, byte permVal, int seq,
                                   boolean member, int memberSeq) {
        this.mainId = mainId;
        this.entryId = entryId;
        this.memberId = memberId;
        this.viewId = viewId;
        this.permVal = permVal;
        this.seq = seq;
        this.member = member;
        this.memberSeq = memberSeq;
    }

    /**
     * Copies every field; the Long fields are immutable, so sharing them is enough.
     */
    public DimMembPermDetailRecord cloneObj() {
        return new DimMembPermDetailRecord(mainId, entryId, memberId, viewId, permVal, seq, member, memberSeq);
    }

    /**
     * The values in the order of the detail insert: fid, fentryid, fmemberid, fpermval, fseq,
     * fmembtype ("1" for a property value, "0" for a member), fmembseq, fviewid.
     */
    public Object[] getValues() {
        // permVal is widened to int keeping its sign, so (byte) -1 gives -1; member true gives
        // "0", false "1"; a null view id gives 0L.
        return new Object[] {mainId, entryId, memberId, (int) permVal, seq, member ? "0" : "1", memberSeq, viewId == null ? 0L : viewId};
    }

    public long getMainId() {
        return mainId;
    }

    public void setMainId(long mainId) {
        this.mainId = mainId;
    }

    /**
     * The primitive entryId is boxed here; entryId and member have no setters, so they stay as
     * constructed.
     */
    public Long getEntryId() {
        return entryId;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public byte getPermVal() {
        return permVal;
    }

    public void setPermVal(byte permVal) {
        this.permVal = permVal;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public boolean isMember() {
        return member;
    }

    public int getMemberSeq() {
        return memberSeq;
    }

    public void setMemberSeq(int memberSeq) {
        this.memberSeq = memberSeq;
    }
}
