package kd.epm.eb.common.examine.request;

import java.util.List;

public class ExamineCheckAllChildRequest {

    private Long dataTypeId;
    private Long entityId;
    private Long entityViewId;
    private Long modelId;
    private Long periodId;
    private Object processType;
    private List<Object> reportIds;
    private Long taskListId;
    private Object templateIdSet;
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

    public Object getProcessType() {
        return processType;
    }

    public List<Object> getReportIds() {
        return reportIds;
    }

    public Long getTaskListId() {
        return taskListId;
    }

    public Object getTemplateIdSet() {
        return templateIdSet;
    }

    public Long getVersionId() {
        return versionId;
    }
}
