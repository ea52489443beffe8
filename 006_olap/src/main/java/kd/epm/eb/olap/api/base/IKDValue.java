/*
 * Cell value access. isString tells whether getString holds text; KDValue stores numbers as
 * BigDecimal.
 */
package kd.epm.eb.olap.api.base;

import java.math.BigDecimal;

/**
 * 多维数据单元的值：数值、文本或日期（OA 日期数）
 */
public interface IKDValue extends IKDBaseObject {

    Object getValue();

    boolean isString();

    String getString();

    /**
     * 数值形式，不能转为数值时为 null
     */
    BigDecimal getDecimal();
}
