/*
 * Callback that runs a calculation on the given OLAP connection before the query uses that same
 * connection.
 */
package kd.epm.eb.common.olapdao;

import kd.bos.olap.dataSources.OlapConnection;

/**
 * 在查询之前、于同一连接上执行的计算（例如规则脚本）
 */
public interface ICalcRuleInvoke {

    void invoke(OlapConnection conn);
}
