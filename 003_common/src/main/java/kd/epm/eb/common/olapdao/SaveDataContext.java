/*
 * Immutable holder of the business event behind the current write. It is placed on the thread
 * through OlapContext so the data audit log can record which event caused the save.
 */
package kd.epm.eb.common.olapdao;

import java.io.Serializable;

import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;

/**
 * 写数上下文：本次写入的业务事件（用于数据审计日志）
 */
public class SaveDataContext implements Serializable {
    private static final long serialVersionUID = 1L;

    private final OlapDataAuditEventEnum event;

    public SaveDataContext(OlapDataAuditEventEnum event) {
        this.event = event;
    }

    public OlapDataAuditEventEnum getEvent() {
        return event;
    }
}
