package kd.epm.eb.business.easupgrade.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataintegration.entity.IntegrationExecStatus;
import kd.epm.eb.common.orm.EbIntegrationLog;

/**
 * 数据集成日志（eb_integration_log）：每次执行（actionid）每个方案一条
 */
public class IntegrationLogHelper {
    private static final String ENTITY_NAME = "eb_integration_log";

    public static void markLogStatus(Long logId, IntegrationExecStatus status) {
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
            String field = column.length() > 1 && (column.charAt(0) == 'f' || column.charAt(0) == 'F') ? column.substring(1) : column;
            logObj.set(field, values[i]);
        }
        SaveServiceHelper.save(new DynamicObject[]{logObj});
    }

    /**
     * 方案处于该状态的第一条日志（id、执行、方案、状态），没有时为 null
     */
    public static EbIntegrationLog getFirstLogPj(Long schemeId, IntegrationExecStatus status, String... columns) {
        QFilter filter = new QFilter("integration", "=", schemeId);
        filter.and("status", "=", status.getVal());
        List<EbIntegrationLog> logs = queryLogPj(filter);
        return logs.isEmpty() ? null : logs.get(0);
    }

    /**
     * 这次执行的各方案日志
     */
    public static List<EbIntegrationLog> getLogPjByAction(Long actionId) {
        return queryLogPj(new QFilter("actionid", "=", actionId));
    }

    private static List<EbIntegrationLog> queryLogPj(QFilter filter) {
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_NAME, "id,actionid,integration,status", new QFilter[]{filter}, "id");
        List<EbIntegrationLog> logs = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            EbIntegrationLog log = new EbIntegrationLog();
            log.setIdLong(row.getLong("id"));
            log.setActionIdLong(row.getLong("actionid"));
            log.setIntegrationLong(row.getLong("integration"));
            log.setStatusStr(row.getString("status"));
            logs.add(log);
        }
        return logs;
    }

    /**
     * 这次执行的日志是否都已结束（没有等待中或执行中的）
     */
    public static boolean allInsDone(Long actionId) {
        QFilter filter = new QFilter("actionid", "=", actionId);
        filter.and("status", "in", new String[]{IntegrationExecStatus.WAIT.getVal(), IntegrationExecStatus.ING.getVal()});
        return !QueryServiceHelper.exists(ENTITY_NAME, new QFilter[]{filter});
    }
}
