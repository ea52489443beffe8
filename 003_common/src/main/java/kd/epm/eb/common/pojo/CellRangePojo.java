package kd.epm.eb.common.pojo;

public class CellRangePojo {

    private String backgroundColorString;
    private Object columnIndexInteger;
    private int firstColInteger;
    private int firstRowInteger;
    private Object heightInteger;
    private Object lastColInteger;
    private Object lastRowInteger;
    private Object rowIndexInteger;
    private String typeString;
    private Object widthInteger;

    public CellRangePojo() {
    }

    public String getBackgroundColorString() {
        return backgroundColorString;
    }

    public Object getColumnIndexInteger() {
        return columnIndexInteger;
    }

    public int getFirstColInteger() {
        return firstColInteger;
    }

    public int getFirstRowInteger() {
        return firstRowInteger;
    }

    public Object getHeightInteger() {
        return heightInteger;
    }

    public Object getLastColInteger() {
        return lastColInteger;
    }

    public Object getLastRowInteger() {
        return lastRowInteger;
    }

    public Object getRowIndexInteger() {
        return rowIndexInteger;
    }

    public String getTypeString() {
        return typeString;
    }

    public Object getWidthInteger() {
        return widthInteger;
    }
}
