/*
 * A single-method predicate over one row of field values; each implementation decides what it
 * tests.
 */
package kd.epm.eb.business.analyzeReport.execute;

import java.util.Map;

/**
 * 条件执行器：判断一行数据（字段标识 -> 值）是否满足条件
 */
public interface ConditionExecutor {

    boolean execute(Map<String, Object> rowData);
}
