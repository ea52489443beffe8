/*
 * Gathers everything written to one sheet as nullable fields with getters and setters, linking the
 * row, range address and styled range pojos.
 */
package kd.epm.eb.common.pojo;

import java.util.List;

/**
 * A sheet to write: its size, default row height, rows, merged ranges and styled ranges.
 */
public class SheetPojo {

    /**
     * The sheet's size as maximum row and column values; they stay null until set.
     */
    private Integer maxRowInteger;
    private Integer maxColInteger;
    /**
     * The default row height, separate from the per-row heights in the styled range list.
     */
    private Integer defaultRowHeight;
    /**
     * The rows, each holding its own cells.
     */
    private List<ExcelRowPojo> excelRowPojoList;
    /**
     * Ranges given by their bounds, each with an Excel style.
     */
    private List<CellRangeAddressPojo> cellRangeAddressPojoList;
    /**
     * Styled parts, each with a type that picks row height, column width or background range.
     */
    private List<CellRangePojo> cellRangePojoList;

    public Integer getMaxRowInteger() {
        return maxRowInteger;
    }

    public void setMaxRowInteger(Integer maxRowInteger) {
        this.maxRowInteger = maxRowInteger;
    }

    public Integer getMaxColInteger() {
        return maxColInteger;
    }

    public void setMaxColInteger(Integer maxColInteger) {
        this.maxColInteger = maxColInteger;
    }

    public Integer getDefaultRowHeight() {
        return defaultRowHeight;
    }

    public void setDefaultRowHeight(Integer defaultRowHeight) {
        this.defaultRowHeight = defaultRowHeight;
    }

    public List<ExcelRowPojo> getExcelRowPojoList() {
        return excelRowPojoList;
    }

    public void setExcelRowPojoList(List<ExcelRowPojo> excelRowPojoList) {
        this.excelRowPojoList = excelRowPojoList;
    }

    public List<CellRangeAddressPojo> getCellRangeAddressPojoList() {
        return cellRangeAddressPojoList;
    }

    public void setCellRangeAddressPojoList(List<CellRangeAddressPojo> cellRangeAddressPojoList) {
        this.cellRangeAddressPojoList = cellRangeAddressPojoList;
    }

    public List<CellRangePojo> getCellRangePojoList() {
        return cellRangePojoList;
    }

    public void setCellRangePojoList(List<CellRangePojo> cellRangePojoList) {
        this.cellRangePojoList = cellRangePojoList;
    }
}
