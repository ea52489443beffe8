/*
 * Bundles the model, entity, entity view, period, version and data-type ids that place a check
 * over all children, together with the task list, the process type, the report ids and the
 * template ids it covers. Each getter returns the stored reference as it is, so callers share the
 * list and the set rather than getting copies.
 */
package kd.epm.eb.common.examine.request;

import java.util.List;
import java.util.Set;

public class ExamineCheckAllChildRequest {

    private Long dataTypeId;
    private Long entityId;
    private Long entityViewId;
    private Long modelId;
    private Long periodId;
    /**
     * A boxed Integer, so a process type that was never given is null rather than 0, and unboxing
     * it then throws.
     */
    private Integer processType;
    private List<Long> reportIds;
    private Long taskListId;
    private Set<Long> templateIdSet;
    private Long versionId;

    public ExamineCheckAllChildRequest() {
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public Long getEntityId() {
        return entityId;
    }

    public Long getEntityViewId() {
        return entityViewId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Integer getProcessType() {
        return processType;
    }

    public List<Long> getReportIds() {
        return reportIds;
    }

    public Long getTaskListId() {
        return taskListId;
    }

    public Set<Long> getTemplateIdSet() {
        return templateIdSet;
    }

    public Long getVersionId() {
        return versionId;
    }
}
