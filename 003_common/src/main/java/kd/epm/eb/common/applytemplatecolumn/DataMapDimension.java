/*
 * Maps a column to one dimension member by dimension number and member number, with dimension ids
 * and a flag marking a variable member; the long ids start at 0, never null.
 */
package kd.epm.eb.common.applytemplatecolumn;

public class DataMapDimension {

    private String dimNum;
    private String membNum;
    private long dimensionId;
    private long dimensionRememberId;
    private boolean var;

    public DataMapDimension() {
    }

    public String getDimNum() {
        return dimNum;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public long getDimensionRememberId() {
        return dimensionRememberId;
    }

    public String getMembNum() {
        return membNum;
    }

    public boolean isVar() {
        return var;
    }

    public void setDimNum(String dimNum) {
        this.dimNum = dimNum;
    }

    public void setMembNum(String membNum) {
        this.membNum = membNum;
    }
}
