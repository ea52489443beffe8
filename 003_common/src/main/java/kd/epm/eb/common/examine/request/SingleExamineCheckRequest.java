/*
 * Carries the input of an examine check on one report: the executor, the model, the trigger event,
 * the process type, the variable values and a single ReportCheckRange. It matches the
 * several-report request in shape, but with one range object in place of a list. Every field
 * starts null and is set through plain setters.
 */
package kd.epm.eb.common.examine.request;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.TriggerEventEnum;

public class SingleExamineCheckRequest {

    private Long executorId;
    private TriggerEventEnum triggerEvent;
    private Long modelId;
    private ProcessTypeEnum processTypeEnum;
    /**
     * Only one report per request. For several reports, the caller builds one request per report
     * or uses the list-based request instead.
     */
    private ReportCheckRange reportCheckRange;
    /**
     * Two levels of string maps, outer key to inner key to value, stored and returned by
     * reference.
     */
    private Map<String, Map<String, String>> varValues;

    public SingleExamineCheckRequest() {
    }

    public Long getExecutorId() {
        return executorId;
    }

    public Long getModelId() {
        return modelId;
    }

    public ProcessTypeEnum getProcessTypeEnum() {
        return processTypeEnum;
    }

    public ReportCheckRange getReportCheckRange() {
        return reportCheckRange;
    }

    public TriggerEventEnum getTriggerEvent() {
        return triggerEvent;
    }

    public Map<String, Map<String, String>> getVarValues() {
        return varValues;
    }

    public void setExecutorId(Long executorId) {
        this.executorId = executorId;
    }

    public void setTriggerEvent(TriggerEventEnum triggerEvent) {
        this.triggerEvent = triggerEvent;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setProcessTypeEnum(ProcessTypeEnum processTypeEnum) {
        this.processTypeEnum = processTypeEnum;
    }

    public void setReportCheckRange(ReportCheckRange reportCheckRange) {
        this.reportCheckRange = reportCheckRange;
    }

    public void setVarValues(Map<String, Map<String, String>> varValues) {
        this.varValues = varValues;
    }
}
