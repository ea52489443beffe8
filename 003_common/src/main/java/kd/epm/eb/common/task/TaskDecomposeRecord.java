/*
 * Mutable record of one task decomposition: the organization it targets and that organization's
 * long number, the root organization of the decomposition, the parent decomposition, the sub task,
 * the org view, the executors and supervisors, the manager, the model, the last modifier and time,
 * and the status. Every field starts null and is filled through setters. The two sets are kept by
 * reference, so changes a caller makes to the set it passed in show through the getter.
 */
package kd.epm.eb.common.task;

import java.util.Date;
import java.util.Set;
import kd.epm.eb.common.enums.task.TaskDecomposeStatus;

public class TaskDecomposeRecord {

    private String decomposeOrgLongNumber;
    /**
     * Root of the decomposition, with its number in decomposeRootOrgNumber; it can differ from
     * orgId, the organization this record targets.
     */
    private Long decomposeRootOrgId;
    private String decomposeRootOrgNumber;
    /**
     * Executor ids; the set passed to setExecutors is stored as is, not copied.
     */
    private Set<Long> executors;
    private Long id;
    private Long managerId;
    private Long modelId;
    private Long modifier;
    private Date modifyDate;
    private Long orgId;
    private Long orgViewId;
    /**
     * Id of the decomposition this record came from; null until setParentDecomposeId is called.
     */
    private Long parentDecomposeId;
    private Long subTaskId;
    /**
     * Supervisor ids; stored by reference like executors.
     */
    private Set<Long> supervisors;
    /**
     * Null until setStatus is called.
     */
    private TaskDecomposeStatus status;

    public TaskDecomposeRecord() {
    }

    public String getDecomposeOrgLongNumber() {
        return decomposeOrgLongNumber;
    }

    public Long getDecomposeRootOrgId() {
        return decomposeRootOrgId;
    }

    public Set<Long> getExecutors() {
        return executors;
    }

    public Long getId() {
        return id;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }

    public Long getSubTaskId() {
        return subTaskId;
    }

    public Set<Long> getSupervisors() {
        return supervisors;
    }

    public void setDecomposeOrgLongNumber(String decomposeOrgLongNumber) {
        this.decomposeOrgLongNumber = decomposeOrgLongNumber;
    }

    public void setDecomposeRootOrgId(Long decomposeRootOrgId) {
        this.decomposeRootOrgId = decomposeRootOrgId;
    }

    public void setDecomposeRootOrgNumber(String decomposeRootOrgNumber) {
        this.decomposeRootOrgNumber = decomposeRootOrgNumber;
    }

    public void setExecutors(Set<Long> executors) {
        this.executors = executors;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setManagerId(Long managerId) {
        this.managerId = managerId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public void setParentDecomposeId(Long parentDecomposeId) {
        this.parentDecomposeId = parentDecomposeId;
    }

    public void setSubTaskId(Long subTaskId) {
        this.subTaskId = subTaskId;
    }

    public void setSupervisors(Set<Long> supervisors) {
        this.supervisors = supervisors;
    }

    public void setStatus(TaskDecomposeStatus status) {
        this.status = status;
    }
}
