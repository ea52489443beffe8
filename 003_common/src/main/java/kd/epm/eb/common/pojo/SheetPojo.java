package kd.epm.eb.common.pojo;

import java.util.List;

public class SheetPojo {

    private List<CellRangeAddressPojo> cellRangeAddressPojoList;
    private List<CellRangePojo> cellRangePojoList;
    private Object defaultRowHeight;
    private List<ExcelRowPojo> excelRowPojoList;
    private Object maxColInteger;
    private Object maxRowInteger;

    public SheetPojo() {
    }

    public List<CellRangeAddressPojo> getCellRangeAddressPojoList() {
        return cellRangeAddressPojoList;
    }

    public List<CellRangePojo> getCellRangePojoList() {
        return cellRangePojoList;
    }

    public Object getDefaultRowHeight() {
        return defaultRowHeight;
    }

    public List<ExcelRowPojo> getExcelRowPojoList() {
        return excelRowPojoList;
    }

    public Object getMaxColInteger() {
        return maxColInteger;
    }

    public Object getMaxRowInteger() {
        return maxRowInteger;
    }
}
