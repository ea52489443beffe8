/*
 * IDataRow.getDataRowType returns one of these two constants.
 */
package kd.epm.eb.olap.enums;

/**
 * 分析列的类型：数据列或公式列
 */
public enum DataRowEnum {
    DATA,
    EXPRESSION
}
