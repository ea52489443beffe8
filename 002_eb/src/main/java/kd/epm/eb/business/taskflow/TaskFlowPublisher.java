/*
 * Turns audits and unaudits of approval bills into task-flow events. For each bill row, it finds
 * the task processes that match the bill's task list ("source"), organization and template, then
 * finds the flows that have a node for those tasks. Events are grouped by flow, period, version
 * and data type, so bills that share these four values travel in one event. Each event carries
 * every bill id and task id gathered for it. Only after all bills are grouped is each event logged
 * and then sent.
 */
package kd.epm.eb.business.taskflow;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizflow.pojo.event.EbFlowEvent;
import kd.epm.eb.business.bizflow.util.BizFlowEventUtil;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;

/**
 * Tells the task flows that approval bills of their tasks were audited or unaudited: one event
 * (EbFlowEvent) per flow and period, version and data type, logged and sent to the flow consumer.
 */
public class TaskFlowPublisher {

    public static final String EVENT_AUDIT = "audit";

    public static final String EVENT_UNAUDIT = "unaudit";

    private TaskFlowPublisher() {
    }

    public static void publishMessageForAudit(Set<Long> approveBillIds) {
        publish(approveBillIds, EVENT_AUDIT);
    }

    public static void publishMessageForUnAudit(Set<Long> approveBillIds) {
        publish(approveBillIds, EVENT_UNAUDIT);
    }

    private static void publish(Set<Long> approveBillIds, String eventType) {
        // A null or empty set returns before any query, so nothing is logged or sent.
        if (CollectionUtils.isEmpty(approveBillIds)) {
            return;
        }
        // Keyed by the composite string built below; the map is filled over all bills before
        // anything is published.
        Map<String, EbFlowEvent> events = new HashMap<>(8);
        for (DynamicObject bill : QueryServiceHelper.query("eb_approvebill",
                "id,modelid,source,eborgid,dim_period,dim_version,dim_datatype,entryentity.tempid as tempid",
                new QFilter("id", "in", approveBillIds).toArray())) {
            // Processes are matched on the bill's task list, organization and template together; a
            // bill row with no matching process yields no tasks and therefore no flows.
            QFilter processFilter = new QFilter("task.tasklist", "=", bill.getLong("source"));
            processFilter.and("org", "=", bill.getLong("eborgid"));
            processFilter.and("template", "=", bill.getLong("tempid"));
            Set<Long> taskIds = new HashSet<>(4);
            QueryServiceHelper.query("eb_taskprocess", "task", processFilter.toArray())
                    .forEach(row -> taskIds.add(row.getLong("task")));
            for (Long flowId : TaskFlowServiceHelper.getFlowIds(taskIds)) {
                // Example: flow 7, period 101, version 202 and data type 303 give the key
                // "7!101!202!303".
                String key = flowId + "!" + bill.getLong("dim_period") + "!" + bill.getLong("dim_version") + "!"
                        + bill.getLong("dim_datatype");
                // Only the first bill for a key sets the model id and the dimension ids; later
                // bills with the same key only add their ids.
                EbFlowEvent event = events.computeIfAbsent(key, k -> {
                    EbFlowEvent newEvent = new EbFlowEvent();
                    newEvent.setMesId(GlobalIdUtil.genStringId());
                    newEvent.setFlowId(flowId);
                    newEvent.setEventType(eventType);
                    newEvent.setModelId(bill.getLong("modelid"));
                    newEvent.setYearId(bill.getLong("dim_period"));
                    newEvent.setVersionId(bill.getLong("dim_version"));
                    newEvent.setDataTypeId(bill.getLong("dim_datatype"));
                    return newEvent;
                });
                // Adds all task ids found for this bill row, including any that belong to other
                // flows.
                event.getTaskIds().addAll(taskIds);
                event.getBillIds().add(bill.getLong("id"));
            }
        }
        // Each event is logged before it is sent.
        for (EbFlowEvent event : events.values()) {
            BizFlowEventUtil.addEventLog(event);
            BizFlowEventUtil.sendMessage(event);
        }
    }
}
