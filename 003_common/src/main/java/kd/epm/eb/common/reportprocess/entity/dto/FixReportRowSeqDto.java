package kd.epm.eb.common.reportprocess.entity.dto;

public class FixReportRowSeqDto {

    private String seqPrefix;
    private String seqSuffix;
    private int seqcol;
    private int seqstart;
    private boolean totalRowNeedSeq;

    public FixReportRowSeqDto() {
    }

    public String getSeqPrefix() {
        return seqPrefix;
    }

    public String getSeqSuffix() {
        return seqSuffix;
    }

    public int getSeqcol() {
        return seqcol;
    }

    public int getSeqstart() {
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

    public void setSeqcol(int seqcol) {
        this.seqcol = seqcol;
    }

    public void setSeqstart(int seqstart) {
        this.seqstart = seqstart;
    }

    public void setTotalRowNeedSeq(boolean totalRowNeedSeq) {
        this.totalRowNeedSeq = totalRowNeedSeq;
    }
}
