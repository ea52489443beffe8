/*
 * A data column whose cells are addressed by dimension members. To the shared settings it adds a
 * formula with a switch for calculating it, dimension mappings, a column key and flags for row
 * dimension, aggregation, summary, summary display and before-submit.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.util.List;

public class DimensionDataColumn extends BaseColumn {

    private String formula;
    private boolean openCalFormula;
    private boolean beforesubmitnolook;
    /**
     * These flags start false until their setters run.
     */
    private boolean containRowDim;
    private Object hcolumnkey;
    private boolean isaggregation;
    private boolean issummary;
    private boolean summaryDisplay;
    /**
     * setDataMapDimensions keeps the caller's list itself, so later changes to that list show
     * here; the field is null before it is set.
     */
    private List<DataMapDimension> dataMapDimensions;

    public DimensionDataColumn() {
    }

    public List<DataMapDimension> getDataMapDimensions() {
        return dataMapDimensions;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public void setOpenCalFormula(boolean openCalFormula) {
        this.openCalFormula = openCalFormula;
    }

    public void setBeforesubmitnolook(boolean beforesubmitnolook) {
        this.beforesubmitnolook = beforesubmitnolook;
    }

    public void setContainRowDim(boolean containRowDim) {
        this.containRowDim = containRowDim;
    }

    public void setHcolumnkey(Object hcolumnkey) {
        this.hcolumnkey = hcolumnkey;
    }

    public void setIsaggregation(boolean isaggregation) {
        this.isaggregation = isaggregation;
    }

    public void setIssummary(boolean issummary) {
        this.issummary = issummary;
    }

    public void setSummaryDisplay(boolean summaryDisplay) {
        this.summaryDisplay = summaryDisplay;
    }


    public void setDataMapDimensions(List<DataMapDimension> dataMapDimensions) {
        this.dataMapDimensions = dataMapDimensions;
    }
}
