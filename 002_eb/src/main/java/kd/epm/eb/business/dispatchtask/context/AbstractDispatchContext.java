/*
 * Holds the state every dispatch job shares: the model, business model and task package ids plus
 * the org view, year, version and data type ids, and two abstract hooks. Subclasses are serialized
 * into the job params, so their fields must stay serializable; the task package id also keys the
 * lock taken in AbstractDispatchTask.
 */
package kd.epm.eb.business.dispatchtask.context;

import java.io.Serializable;
import java.util.Set;

public abstract class AbstractDispatchContext implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long modelId;
    private Long bizModelId;
    private Long taskPackageId;

    private Long orgViewId;
    private Long yearId;
    private Long versionId;
    private Long dataTypeId;


    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getTaskPackageId() {
        return taskPackageId;
    }

    public void setTaskPackageId(Long taskPackageId) {
        this.taskPackageId = taskPackageId;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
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

    /**
     * Fully qualified name of the task class to run; DispatchTaskHelper.getJobFormInfo sets it on
     * the job.
     */
    public abstract String getTaskClassName();

    /**
     * Ids whose report flow nodes AbstractDispatchTask.afterExecute updates once the task body has
     * finished.
     */
    public abstract Set<Long> getDispatchTaskIds();
}
