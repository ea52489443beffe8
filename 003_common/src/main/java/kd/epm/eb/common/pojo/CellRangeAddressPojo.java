/*
 * Describes a cell range by its first and last row and column, plus an Excel style; the class
 * exposes getters only.
 */
package kd.epm.eb.common.pojo;

public class CellRangeAddressPojo {

    private ExcelStylePojo excelStylePojo;
    /**
     * The int bounds default to 0 when unset.
     */
    private int firstColInteger;
    private int firstRowInteger;
    private int lastColInteger;
    private int lastRowInteger;

    public CellRangeAddressPojo() {
    }

    public ExcelStylePojo getExcelStylePojo() {
        return excelStylePojo;
    }

    public int getFirstColInteger() {
        return firstColInteger;
    }

    public int getFirstRowInteger() {
        return firstRowInteger;
    }

    public int getLastColInteger() {
        return lastColInteger;
    }

    public int getLastRowInteger() {
        return lastRowInteger;
    }
}
