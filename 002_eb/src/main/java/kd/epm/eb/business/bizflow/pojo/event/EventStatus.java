package kd.epm.eb.business.bizflow.pojo.event;

/**
 * Status of a task flow event in its log (eb_taskfloweventlog): START when it is sent, FINISH once
 * the consumer has handled it, ERROR when handling failed (it can then be sent again).
 */
public enum EventStatus {
    START,
    FINISH,
    /**
     * On ERROR the consumer also skips acknowledging the message.
     */
    ERROR
}
