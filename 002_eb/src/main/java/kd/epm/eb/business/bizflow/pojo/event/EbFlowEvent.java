package kd.epm.eb.business.bizflow.pojo.event;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * An event of a task flow: something happened to some of the flow's tasks (an approval bill of
 * them audited or unaudited) in a period, version and data type, so the state of the flow's nodes
 * has to follow. It is kept as JSON in the event log, so it is a plain bean.
 */
public class EbFlowEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This keys the event log record. When it is null, the consumer uses the message id.
     */
    private String mesId;

    private Long flowId;

    /**
     * The consumer only logs this flag.
     */
    private boolean resend;

    private String eventType;

    private Long modelId;

    /**
     * Model, year, version and data type, together with taskIds, set the scope of the node update.
     */
    private Long yearId;

    private Long versionId;

    private Long dataTypeId;

    /**
     * Both sets start empty rather than null, so an event built without tasks passes an empty set
     * unless a setter replaces it.
     */
    private Set<Long> taskIds = new HashSet<>(8);

    private Set<Long> billIds = new HashSet<>(8);

    public String getMesId() {
        return mesId;
    }

    public void setMesId(String mesId) {
        this.mesId = mesId;
    }

    public Long getFlowId() {
        return flowId;
    }

    public void setFlowId(Long flowId) {
        this.flowId = flowId;
    }

    public boolean isResend() {
        return resend;
    }

    public void setResend(boolean resend) {
        this.resend = resend;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getYearId() {
        return yearId;
    }

    public void setYearId(Long yearId) {
        this.yearId = yearId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public Set<Long> getTaskIds() {
        return taskIds;
    }

    public void setTaskIds(Set<Long> taskIds) {
        this.taskIds = taskIds;
    }

    public Set<Long> getBillIds() {
        return billIds;
    }

    public void setBillIds(Set<Long> billIds) {
        this.billIds = billIds;
    }
}
