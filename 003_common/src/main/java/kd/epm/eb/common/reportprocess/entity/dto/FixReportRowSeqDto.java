/*
 * Serializable mutable holder of five settings: two strings, two Integers and a boolean. Plain
 * getters and setters store and return each value unchanged, with no checks or defaults.
 */
package kd.epm.eb.common.reportprocess.entity.dto;

public class FixReportRowSeqDto implements java.io.Serializable {

    /**
     * The fixed version id keeps serialized instances readable across builds while the field set
     * stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private String seqPrefix;
    private String seqSuffix;
    /**
     * This field and seqstart are boxed, so they read null until set and a caller that unboxes
     * them must handle that; the boolean below reads false until set.
     */
    private Integer seqcol;
    private Integer seqstart;
    private boolean totalRowNeedSeq;

    public FixReportRowSeqDto() {
    }

    public String getSeqPrefix() {
        return seqPrefix;
    }

    public String getSeqSuffix() {
        return seqSuffix;
    }

    public Integer getSeqcol() {
        return seqcol;
    }

    public Integer getSeqstart() {
        return seqstart;
    }

    public boolean isTotalRowNeedSeq() {
        return totalRowNeedSeq;
    }

    public void setSeqPrefix(String seqPrefix) {
        this.seqPrefix = seqPrefix;
    }

    public void setSeqSuffix(String seqSuffix) {
        this.seqSuffix = seqSuffix;
    }

    public void setSeqcol(Integer seqcol) {
        this.seqcol = seqcol;
    }

    public void setSeqstart(Integer seqstart) {
        this.seqstart = seqstart;
    }

    public void setTotalRowNeedSeq(boolean totalRowNeedSeq) {
        this.totalRowNeedSeq = totalRowNeedSeq;
    }
}
