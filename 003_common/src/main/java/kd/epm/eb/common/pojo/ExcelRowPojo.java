/*
 * Holds one sheet row, its index and its cells, both exposed through getters only.
 */
package kd.epm.eb.common.pojo;

import java.util.List;

public class ExcelRowPojo {

    private List<ExcelCellPojo> excelCellPojoList;
    /**
     * A nullable wrapper, unlike the int row of a cell.
     */
    private Integer rowInteger;

    public ExcelRowPojo() {
    }

    public List<ExcelCellPojo> getExcelCellPojoList() {
        return excelCellPojoList;
    }

    public Integer getRowInteger() {
        return rowInteger;
    }
}
