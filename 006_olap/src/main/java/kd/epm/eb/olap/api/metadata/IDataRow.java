/*
 * One analysis column. Its DataRowEnum type says whether it is a data column or a formula column.
 */
package kd.epm.eb.olap.api.metadata;

import java.util.Map;

import kd.epm.eb.olap.enums.DataRowEnum;

/**
 * 分析方案中的一列数据：列索引、类型、期间偏移、成员（元数据）和公式
 */
public interface IDataRow {

    String getIndex();

    DataRowEnum getDataRowType();

    /**
     * 期间偏移，如 "0"、"-1"、"-12"
     */
    String getLead();

    Map<String, ?> getMetas();

    String getExpression();
}
