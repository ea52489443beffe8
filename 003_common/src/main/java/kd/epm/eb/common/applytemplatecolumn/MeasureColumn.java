/*
 * A measure column; to the shared settings it adds dimension mappings, a column key and flags for
 * row dimension, aggregation, summary, summary display and before-submit.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.util.List;

public class MeasureColumn extends BaseColumn {

    /**
     * Null unless assigned, while the boolean flags below default to false.
     */
    private List<DataMapDimension> dataMapDimensions;
    private Object hcolumnkey;
    private boolean beforesubmitnolook;
    private boolean containRowDim;
    private boolean isaggregation;
    private boolean issummary;
    private boolean summaryDisplay;

    public MeasureColumn() {
    }

    public List<DataMapDimension> getDataMapDimensions() {
        return dataMapDimensions;
    }

    public Object getHcolumnkey() {
        return hcolumnkey;
    }

    public boolean isBeforesubmitnolook() {
        return beforesubmitnolook;
    }

    public boolean isContainRowDim() {
        return containRowDim;
    }

    public boolean isIsaggregation() {
        return isaggregation;
    }

    public boolean isIssummary() {
        return issummary;
    }

    public boolean isSummaryDisplay() {
        return summaryDisplay;
    }

}
