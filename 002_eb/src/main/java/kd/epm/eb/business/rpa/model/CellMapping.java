/*
 * Pairs a position in a jq table with a report cell.
 */
package kd.epm.eb.business.rpa.model;

/**
 * ClassName: CellMapping 单元格映射
 * value 为简群表格位置 "[行,列]"，ebCell 为报表单元格 "行#列"（从0开始）
 */
public class CellMapping {
    private String value;
    /**
     * For example, "2#3" is the third row and fourth column, since both count from 0.
     */
    private String ebCell;

    public CellMapping() {
    }

    public CellMapping(String value, String ebCell) {
        this.value = value;
        this.ebCell = ebCell;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getEbCell() {
        return ebCell;
    }

    public void setEbCell(String ebCell) {
        this.ebCell = ebCell;
    }
}
