/*
 * Holds one row as a plain object array plus a column-name-to-position map, so an expression can
 * look a column up by name and read the array at that index; the inherited data model stays null
 * unless set.
 */
package kd.epm.eb.common.formula;

import java.util.HashMap;
import java.util.Map;

/** Context over a plain row array, with column names mapped to indexes (no form page behind it). */
public class ExpressionContextNoPage extends ExpressionContext {

    private Object[] rowData;
    private Map<String, Integer> columnIndex = new HashMap<>(16);

    public ExpressionContextNoPage() {
    }

    public ExpressionContextNoPage(Object[] rowData, Map<String, Integer> columnIndex) {
        this.rowData = rowData;
        // Goes through the setter so a null map becomes an empty one, which keeps getColumnIndex
        // from ever returning null; rowData itself may still be null.
        setColumnIndex(columnIndex);
    }

    public Object[] getRowData() {
        return rowData;
    }

    public void setRowData(Object[] rowData) {
        this.rowData = rowData;
    }

    public Map<String, Integer> getColumnIndex() {
        return columnIndex;
    }

    public void setColumnIndex(Map<String, Integer> columnIndex) {
        // The given map is kept, not copied, so later changes by the caller show through here.
        this.columnIndex = columnIndex == null ? new HashMap<>(16) : columnIndex;
    }
}
