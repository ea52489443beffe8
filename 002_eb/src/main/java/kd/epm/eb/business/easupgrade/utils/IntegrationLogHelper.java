/*
 * Reads and updates integration log records. The writers load a record by id, set its fields and
 * save it, and they do nothing for a null id or a missing record. The readers query by scheme and
 * status or by action, and allInsDone tells whether an action still has waiting or running
 * records.
 */
package kd.epm.eb.business.easupgrade.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataintegration.entity.IntegrationExecStatus;
import kd.epm.eb.common.orm.EbIntegrationLog;
import kd.epm.eb.common.utils.base.OrmBuilder;

/**
 * 数据集成日志（eb_integration_log）：每次执行（actionid）每个方案一条
 */
public class IntegrationLogHelper {
    private static final String ENTITY_NAME = "eb_integration_log";

    public static void markLogStatus(Long logId, IntegrationExecStatus status) {
        // Passing a null message leaves the stored message unchanged.
        markLogStatus(logId, null, status);
    }

    /**
     * 记下日志状态；message 不为空时一并记为日志信息
     */
    public static void markLogStatus(Long logId, String message, IntegrationExecStatus status) {
        if (logId == null) {
            return;
        }
        DynamicObject logObj = BusinessDataServiceHelper.loadSingle(logId, ENTITY_NAME);
        if (logObj == null) {
            return;
        }
        logObj.set("status", status.getVal());
        if (message != null) {
            logObj.set("message", message);
        }
        SaveServiceHelper.save(new DynamicObject[]{logObj});
    }

    /**
     * 更新日志的若干字段；字段以表列名给出（f + 字段标识，如 fdeletedatainfo）
     */
    public static void updateLogInfo(Long logId, String[] columns, Object[] values) {
        if (logId == null) {
            return;
        }
        DynamicObject logObj = BusinessDataServiceHelper.loadSingle(logId, ENTITY_NAME);
        if (logObj == null) {
            return;
        }
        for (int i = 0; i < columns.length; i++) {
            String column = columns[i];
            // A leading f or F is dropped only when the column is longer than one character:
            // fdeletedatainfo becomes deletedatainfo, while a lone f stays f. Values pair with
            // columns by index, so values needs at least as many entries.
            String field = column.length() > 1 && (column.charAt(0) == 'f' || column.charAt(0) == 'F') ? column.substring(1) : column;
            logObj.set(field, values[i]);
        }
        SaveServiceHelper.save(new DynamicObject[]{logObj});
    }

    /**
     * 方案处于该状态的第一条日志（只读出给定的列），没有时为 null
     */
    public static EbIntegrationLog getFirstLogPj(Long schemeId, IntegrationExecStatus status, String... columns) {
        // No order is set here, so the first log is simply the first one the query returns.
        List<EbIntegrationLog> logs = OrmBuilder.clazz(EbIntegrationLog.class).field(columns)
                .whereEqual(EbIntegrationLog.fintegration, schemeId)
                .whereEqual(EbIntegrationLog.fstatus, status.getVal()).toRowList();
        return logs.isEmpty() ? null : logs.get(0);
    }

    /**
     * 这次执行的各方案日志
     */
    public static List<EbIntegrationLog> getLogPjByAction(Long actionId) {
        return OrmBuilder.clazz(EbIntegrationLog.class).whereEqual(EbIntegrationLog.factionid, actionId).toRowList();
    }

    /**
     * 这次执行的日志是否都已结束（没有等待中或执行中的）
     */
    public static boolean allInsDone(Long actionId) {
        QFilter filter = new QFilter("actionid", "=", actionId);
        // An action with no logs at all also counts as done, because nothing matches.
        filter.and("status", "in", new String[]{IntegrationExecStatus.WAIT.getVal(), IntegrationExecStatus.ING.getVal()});
        return !QueryServiceHelper.exists(ENTITY_NAME, new QFilter[]{filter});
    }
}
