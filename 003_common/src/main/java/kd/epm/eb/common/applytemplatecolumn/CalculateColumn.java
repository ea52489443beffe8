/*
 * A column whose values come from a formula; to the shared column settings it adds the formula
 * text, the dimension mappings of its data, a column key and flags for summary and before-submit.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.util.List;

public class CalculateColumn extends BaseColumn {

    private List<DataMapDimension> dataMapDimensions;
    private String formula;
    private Object hcolumnkey;
    private boolean beforesubmitnolook;
    private boolean issummary;

    public CalculateColumn() {
    }

    public List<DataMapDimension> getDataMapDimensions() {
        return dataMapDimensions;
    }

    public String getFormula() {
        return formula;
    }

    public Object getHcolumnkey() {
        return hcolumnkey;
    }

    public boolean isBeforesubmitnolook() {
        return beforesubmitnolook;
    }

    public boolean isIssummary() {
        return issummary;
    }

}
