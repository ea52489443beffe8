package kd.epm.eb.common.decompose.entity;

/**
 * Conditions of a query of adjust and decompose records: values of the record and of its details.
 */
public class AdjustDecomposeQueryVO {

    /**
     * Both parts start null. The setters keep the given objects as they are, without copying.
     */
    private AdjustDecomposeRecord adjustDecomposeRecord;

    private AdjustDecomposeDetail adjustDecomposeDetail;

    public AdjustDecomposeRecord getAdjustDecomposeRecord() {
        return adjustDecomposeRecord;
    }

    public void setAdjustDecomposeRecord(AdjustDecomposeRecord adjustDecomposeRecord) {
        this.adjustDecomposeRecord = adjustDecomposeRecord;
    }

    public AdjustDecomposeDetail getAdjustDecomposeDetail() {
        return adjustDecomposeDetail;
    }

    public void setAdjustDecomposeDetail(AdjustDecomposeDetail adjustDecomposeDetail) {
        this.adjustDecomposeDetail = adjustDecomposeDetail;
    }
}
