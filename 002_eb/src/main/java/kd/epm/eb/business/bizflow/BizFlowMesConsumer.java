package kd.epm.eb.business.bizflow;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.bizflow.pojo.event.EbFlowEvent;
import kd.epm.eb.business.bizflow.pojo.event.EventStatus;
import kd.epm.eb.business.bizflow.util.BizFlowEventUtil;
import kd.epm.eb.business.taskflow.TaskFlowServiceHelper;

/**
 * Handles the task flow events (EbFlowEvent, as the object or its JSON): the nodes of the event's
 * tasks take the state of their reports, and the event's log record is marked FINISH, or ERROR
 * when that failed.
 */
public class BizFlowMesConsumer {

    private static final Log log = LogFactory.getLog(BizFlowMesConsumer.class);

    private static final BizFlowMesConsumer INSTANCE = new BizFlowMesConsumer();

    public static BizFlowMesConsumer getInstance() {
        return INSTANCE;
    }

    private BizFlowMesConsumer() {
    }

    /**
     * @param message   the event or its JSON
     * @param messageId the id of the message when the event carries none
     * @param resend    the message is delivered again
     * @param acker     run once the message is handled (may be null)
     */
    public void onMessage(Object message, String messageId, boolean resend, Runnable acker) {
        EbFlowEvent event = BizFlowEventUtil.readMessageObj(message);
        // An unreadable message is only logged. It is not acknowledged, and no log status is
        // written.
        if (event == null) {
            log.error("BizFlowMesConsumer: unreadable message " + messageId);
            return;
        }
        // The event's own id keys its log record; the message id is only the fallback.
        String eventKey = event.getMesId() != null ? event.getMesId() : messageId;
        // The resend flag is only logged and does not change how the event is handled.
        log.info("BizFlowMesConsumer-onMessage:" + eventKey + ", resend=" + (resend || event.isResend()));
        try {
            TaskFlowServiceHelper.executeTaskFlowNodeUpdate(event.getTaskIds(), event.getModelId(),
                    event.getYearId(), event.getVersionId(), event.getDataTypeId());
            BizFlowEventUtil.updateEventLogStatus(eventKey, EventStatus.FINISH);
        } catch (RuntimeException e) {
            log.error("BizFlowMesConsumer-onMessage:" + eventKey, e);
            BizFlowEventUtil.updateEventLogStatus(eventKey, EventStatus.ERROR);
            // Returning skips the acker, so a failed event is left unacknowledged.
            return;
        }
        // The acker runs only after FINISH has been written.
        if (acker != null) {
            acker.run();
        }
    }
}
