/*
 * Holds one Excel cell's column, row, text value and style. The row can be set but not read back
 * here, and the style can be read but not set.
 */
package kd.epm.eb.common.pojo;

public class ExcelCellPojo {

    private int colInteger;
    private int rowInteger;
    private String valueString;
    private ExcelStylePojo excelStylePojo;

    public ExcelCellPojo() {
    }

    public int getColInteger() {
        return colInteger;
    }

    public ExcelStylePojo getExcelStylePojo() {
        return excelStylePojo;
    }

    public String getValueString() {
        return valueString;
    }

    public void setColInteger(int colInteger) {
        this.colInteger = colInteger;
    }

    public void setRowInteger(int rowInteger) {
        this.rowInteger = rowInteger;
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }
}
