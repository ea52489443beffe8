package kd.epm.eb.common.pojo;

public class CellRangeAddressPojo {

    private Object excelStylePojo;
    private int firstColInteger;
    private int firstRowInteger;
    private Object lastColInteger;
    private Object lastRowInteger;

    public CellRangeAddressPojo() {
    }

    public Object getExcelStylePojo() {
        return excelStylePojo;
    }

    public int getFirstColInteger() {
        return firstColInteger;
    }

    public int getFirstRowInteger() {
        return firstRowInteger;
    }

    public Object getLastColInteger() {
        return lastColInteger;
    }

    public Object getLastRowInteger() {
        return lastRowInteger;
    }
}
