/*
 * Handles the event messages of a task flow: it dispatches them to BizFlowMesConsumer on a shared
 * thread pool, records each new event in the eb_taskfloweventlog form, updates that record's
 * status by event key, and re-sends stored events that are not yet finished. A logged event's key
 * is its message id, and re-sent events are flagged so addEventLog does not log them again.
 * Logging and status updates run in their own transactions and only log their failures.
 */
package kd.epm.eb.business.bizflow.util;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.bizflow.BizFlowMesConsumer;
import kd.epm.eb.business.bizflow.pojo.event.EbFlowEvent;
import kd.epm.eb.business.bizflow.pojo.event.EventStatus;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.UserUtils;

public class BizFlowEventUtil {

    private static final Log log = LogFactory.getLog(BizFlowEventUtil.class);

    private static final String eventLogForm = "eb_taskfloweventlog";

    private static final String eventLogTable = "t_eb_taskfloweventlog";

    private static final String id_key = "id";

    private static final String flow_key = "taskflow";

    private static final String log_key = "eventinfo";

    private static final String eventKey_key = "eventkey";

    private static final String status_key = "status";

    private static final String modifier_key = "modifier";

    private static final String modifyDate_key = "modifydate";

    /**
     * Matches on feventkey, which addEventLog fills with the message id.
     */
    private static final String eventLogUpSql = "update t_eb_taskfloweventlog set fstatus = ?,fmodifydate = ?,fmodifier = ? where feventkey = ?";


    /**
     * 单机版
     */
    public static void sendMessage(EbFlowEvent mesEvent) {
        // A missing message id is generated here, so the log line and later processing always have
        // one.
        if (mesEvent.getMesId() == null) {
            mesEvent.setMesId(GlobalIdUtil.genStringId());
        }
        log.info("BizFlowEvent-sendMessage:" + mesEvent.getMesId());
        // Processing is asynchronous, so the caller returns before onMessage runs.
        EpmThreadPools.CommPools.execute(() -> BizFlowMesConsumer.getInstance().onMessage(mesEvent, null, false, null));
    }

    /**
     * 反序列化
     */
    public static EbFlowEvent readMessageObj(Object mesObj) {
        EbFlowEvent event = null;
        // Accepts a JSON string or an event object; unparsable JSON is logged and, like any other
        // input type, gives null.
        if (mesObj instanceof String) {
            try {
                event = SerializationUtils.fromJsonString((String) mesObj, EbFlowEvent.class);
            } catch (Exception e) {
                log.error(e);
            }
        } else if (mesObj instanceof EbFlowEvent) {
            event = (EbFlowEvent) mesObj;
        }
        return event;
    }

    /**
     * 记录event日志信息
     */
    public static void addEventLog(EbFlowEvent flowEvent) {
        // Events flagged as resent, as activateEvent does, are skipped so that a re-send adds no
        // second record.
        if (flowEvent == null || flowEvent.isResend()) {
            return;
        }
        try {
            Long flowId = flowEvent.getFlowId();
            String mesId = flowEvent.getMesId();
            DynamicObject newLog = BusinessDataServiceHelper.newDynamicObject(eventLogForm);
            newLog.set(id_key, GlobalIdUtil.genGlobalLongId());
            newLog.set(flow_key, flowId);
            newLog.set(status_key, EventStatus.START.name());
            newLog.set(eventKey_key, mesId);
            String logStr = SerializationUtils.toJsonString(flowEvent);
            // The full JSON goes to the _tag field, which activateEvent reads back; the plain
            // field keeps at most the first 200 characters, so a 350-character JSON is cut to 200.
            newLog.set(log_key + "_tag", logStr);
            if (logStr.length() > 200) {
                logStr = logStr.substring(0, 200);
            }
            newLog.set(log_key, logStr);
            // A new transaction commits the record independently of the caller's transaction; any
            // failure is only logged.
            try (TXHandle txHandle = TX.requiresNew("addEventLog")) {
                SaveServiceHelper.save(new DynamicObject[]{newLog});
            }
        } catch (Exception e) {
            log.error("addEventLog:" + flowEvent.getMesId(), e);
        }
    }

    /**
     * 更新event状态
     */
    public static void updateEventLogStatus(String eventKey, EventStatus status) {
        try {
            // Runs in its own transaction and stamps the current time and user; errors are logged,
            // not thrown.
            try (TXHandle txHandle = TX.requiresNew("updateEventLogStatus")) {
                CommonServiceHelper.executeEpmDB(eventLogUpSql, new Object[]{status.name(), TimeServiceHelper.now(), UserUtils.getUserId(), eventKey});
            }
        } catch (Exception e) {
            log.error("updateEventLogStatus:" + eventKey, e);
        }
    }

    public static void activateEvent(Collection<Long> eventLogIds) {
        // Only status and the full JSON are loaded. Records whose status is FINISH are skipped,
        // and all others are rebuilt from the JSON, flagged as resent and dispatched again.
        DynamicObject[] logObjs = BusinessDataServiceHelper.load(eventLogForm, "status,eventinfo_tag", new QFilter(id_key, "in", eventLogIds).toArray());
        for (DynamicObject logObj : logObjs) {
            String status = logObj.getString(status_key);
            if (!EventStatus.FINISH.name().equals(status)) {
                String logStr = logObj.getString(log_key + "_tag");
                EbFlowEvent ebFlowEvent = readMessageObj(logStr);
                if (ebFlowEvent != null) {
                    ebFlowEvent.setResend(true);
                    sendMessage(ebFlowEvent);
                }
            }
        }
    }
}
