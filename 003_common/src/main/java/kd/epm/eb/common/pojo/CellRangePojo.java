/*
 * Carries the style data for one part of a sheet as plain getter and setter pairs. Fields outside
 * the part's kind can stay null, since all of them are wrapper types or strings.
 */
package kd.epm.eb.common.pojo;

/**
 * A styled part of a sheet: a row height, a column width, or a range with a background color;
 * the type says which.
 */
public class CellRangePojo {

    /**
     * Decides which of the field groups below is meaningful for this part.
     */
    private String typeString;
    /**
     * The row index and height go together for a row height part.
     */
    private Integer rowIndexInteger;
    private Integer heightInteger;
    /**
     * The column index and width go together for a column width part.
     */
    private Integer columnIndexInteger;
    private Integer widthInteger;
    /**
     * The first and last row and column bound the area that the background color applies to in a
     * range part.
     */
    private Integer firstRowInteger;
    private Integer lastRowInteger;
    private Integer firstColInteger;
    private Integer lastColInteger;
    /**
     * The background color is kept as text, and is used only with the range bounds.
     */
    private String backgroundColorString;

    public String getTypeString() {
        return typeString;
    }

    public void setTypeString(String typeString) {
        this.typeString = typeString;
    }

    public Integer getRowIndexInteger() {
        return rowIndexInteger;
    }

    public void setRowIndexInteger(Integer rowIndexInteger) {
        this.rowIndexInteger = rowIndexInteger;
    }

    public Integer getHeightInteger() {
        return heightInteger;
    }

    public void setHeightInteger(Integer heightInteger) {
        this.heightInteger = heightInteger;
    }

    public Integer getColumnIndexInteger() {
        return columnIndexInteger;
    }

    public void setColumnIndexInteger(Integer columnIndexInteger) {
        this.columnIndexInteger = columnIndexInteger;
    }

    public Integer getWidthInteger() {
        return widthInteger;
    }

    public void setWidthInteger(Integer widthInteger) {
        this.widthInteger = widthInteger;
    }

    public Integer getFirstRowInteger() {
        return firstRowInteger;
    }

    public void setFirstRowInteger(Integer firstRowInteger) {
        this.firstRowInteger = firstRowInteger;
    }

    public Integer getLastRowInteger() {
        return lastRowInteger;
    }

    public void setLastRowInteger(Integer lastRowInteger) {
        this.lastRowInteger = lastRowInteger;
    }

    public Integer getFirstColInteger() {
        return firstColInteger;
    }

    public void setFirstColInteger(Integer firstColInteger) {
        this.firstColInteger = firstColInteger;
    }

    public Integer getLastColInteger() {
        return lastColInteger;
    }

    public void setLastColInteger(Integer lastColInteger) {
        this.lastColInteger = lastColInteger;
    }

    public String getBackgroundColorString() {
        return backgroundColorString;
    }

    public void setBackgroundColorString(String backgroundColorString) {
        this.backgroundColorString = backgroundColorString;
    }
}
