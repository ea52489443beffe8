/*
 * Passes one float-table entry between steps. It records where the entry belongs (unit, table,
 * formula scheme and formula code), the target cell as row and column, the dbf file name of the
 * journal or check table, the float dimension members and an error hint. It does not implement
 * Serializable, so it can be handed over in-process but not through Java serialization.
 */
package kd.epm.eb.business.rpa.model;

import java.util.List;

/**
 * ClassName: DBFModel
 * @Description: 简群浮动表临时模型，用于数据传递使用
 */
public class DBFModel  {

    /**
     * 单位
     */
    private String orgNumber;

    /**
     * 表编码
     */
    private String tableNumber;

    /**
     * 公式方案
     */
    private String formulaScheme;

    /**
     * 公式编码
     */
    private String formulaNumber;

    /**
     * 目标行
     */
    private int row;

    /**
     * 目标列
     */
    private int column;

    /**
     * 序时簿或者核对表的dbf文件名称
     */
    private String floatDbfFileName;

    /**
     * 浮动维成员
     */
    private List<String> floatMembers;


    /**
     * Free-text error hint with no default; it stays null until setErrorHint is called.
     */
    private String  errorHint;

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getTableNumber() {
        return tableNumber;
    }

    public void setTableNumber(String tableNumber) {
        this.tableNumber = tableNumber;
    }

    public String getFormulaScheme() {
        return formulaScheme;
    }

    public void setFormulaScheme(String formulaScheme) {
        this.formulaScheme = formulaScheme;
    }

    public String getFormulaNumber() {
        return formulaNumber;
    }

    public void setFormulaNumber(String formulaNumber) {
        this.formulaNumber = formulaNumber;
    }

    /**
     * row and column are primitive ints, so an unset target reads as 0 rather than null.
     */
    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public String getFloatDbfFileName() {
        return floatDbfFileName;
    }

    public void setFloatDbfFileName(String floatDbfFileName) {
        this.floatDbfFileName = floatDbfFileName;
    }

    /**
     * Returns the stored list itself, so changes made through it show up in this model.
     */
    public List<String> getFloatMembers() {
        return floatMembers;
    }

    public void setFloatMembers(List<String> floatMembers) {
        this.floatMembers = floatMembers;
    }

    public String getErrorHint() {
        return errorHint;
    }

    public void setErrorHint(String errorHint) {
        this.errorHint = errorHint;
    }
}
