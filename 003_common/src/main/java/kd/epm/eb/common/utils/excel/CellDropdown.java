/*
 * Serializable pair of a column index and the values that column's dropdown offers; the
 * no-argument constructor leaves the values null.
 */
package kd.epm.eb.common.utils.excel;

import java.io.Serializable;

/**
 * Excel 列下拉：列号与可选值
 */
public class CellDropdown implements Serializable {
    private static final long serialVersionUID = 1L;

    private int colIndex;
    private String[] values;

    public CellDropdown() {
    }

    public CellDropdown(int colIndex, String[] values) {
        this.colIndex = colIndex;
        // The array is kept as given, not copied.
        this.values = values;
    }

    public int getColIndex() {
        return colIndex;
    }

    public void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }

    public String[] getValues() {
        return values;
    }

    public void setValues(String[] values) {
        this.values = values;
    }
}
