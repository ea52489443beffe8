/*
 * Wraps the string values of one spreadsheet row together with its row index, and looks values up
 * either by position or by a Column's matched spreadsheet index.
 */
package kd.epm.eb.business.billimpexp;

import org.jetbrains.annotations.NotNull;

public class ExcelRow {

    private final int rowIndex;

    private final String[] values;

    public ExcelRow(int rowIndex, @NotNull String[] values) {
        this.rowIndex = rowIndex;
        this.values = values;
    }

    public int getRowIndex() {
        return this.rowIndex;
    }

    public String[] getValues() {
        return this.values;
    }

    public String getValue(Column colum) {
        return getValue(colum.getExcelColIndex());
    }

    public String getValue(int columnIndex) {
        // Out-of-range indexes, including the -1 of an unmatched column, yield "" instead of
        // throwing.
        if (columnIndex < 0 || columnIndex >= values.length) {
            return "";
        }
        return values[columnIndex];
    }
}
