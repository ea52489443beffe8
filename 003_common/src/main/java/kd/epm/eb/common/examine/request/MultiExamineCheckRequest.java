/*
 * Bundles the input of one examine check run over several reports: who runs it, the model, the
 * trigger event, the process type, the variable values and one ReportCheckRange per report.
 * Because each entry carries its own template, approval bill and report process, a single request
 * can cover many reports at once. Every field starts null, and the setters store the given
 * references as they are.
 */
package kd.epm.eb.common.examine.request;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.examine.domain.ExamineDto;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.TriggerEventEnum;

public class MultiExamineCheckRequest {

    private Long executorId;
    /**
     * One entry per report to check. The getter returns this same list, so changes the caller
     * makes after setting it show up in the request.
     */
    private List<ReportCheckRange> reportCheckRangeList;
    /**
     * Two levels of string maps, outer key to inner key to value. The getter returns the map
     * itself.
     */
    private Map<String, Map<String, String>> varValues;
    private TriggerEventEnum triggerEvent;
    private Long modelId;
    /**
     * Kept apart from the trigger event, so both must be set for a consumer that reads both.
     */
    private ProcessTypeEnum processTypeEnum;
    private Map<Long, Set<ExamineDto>> templateMetricNullChcekExamineMap;

    public MultiExamineCheckRequest() {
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

    public List<ReportCheckRange> getReportCheckRangeList() {
        return reportCheckRangeList;
    }

    public Map<Long, Set<ExamineDto>> getTemplateMetricNullChcekExamineMap() {
        return templateMetricNullChcekExamineMap;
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

    public void setReportCheckRangeList(List<ReportCheckRange> reportCheckRangeList) {
        this.reportCheckRangeList = reportCheckRangeList;
    }

    public void setVarValues(Map<String, Map<String, String>> varValues) {
        this.varValues = varValues;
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
}
