package kd.epm.eb.common.examine.request;

import java.util.List;
import kd.epm.eb.common.enums.TriggerEventEnum;

public class SingleExamineCheckRequest {

    private Long executorId;
    private TriggerEventEnum triggerEvent;
    private Long modelId;
    private Object processTypeEnum;
    private ReportCheckRange reportCheckRange;
    private List<Object> varValues;

    public SingleExamineCheckRequest() {
    }

    public Long getExecutorId() {
        return executorId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Object getProcessTypeEnum() {
        return processTypeEnum;
    }

    public ReportCheckRange getReportCheckRange() {
        return reportCheckRange;
    }

    public TriggerEventEnum getTriggerEvent() {
        return triggerEvent;
    }

    public List<Object> getVarValues() {
        return varValues;
    }

    public void setExecutorId(Long executorId) {
        this.executorId = executorId;
    }

    public void setTriggerEvent(TriggerEventEnum triggerEvent) {
        this.triggerEvent = triggerEvent;
    }
}
