/*
 * Collects the examine results for one report check, together with the context of the run. Result
 * entries come in through addExamineCheckResultForExamine, which also keeps the report's overall
 * result up to date. The other fields are set one by one through setters. Unlike most classes
 * here, this one is not Serializable.
 */
package kd.epm.eb.common.examine.domain.report;

import java.util.List;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.TriggerEventEnum;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.request.CheckRange;

public class ExamineCheckReport {

    private Long approveBillId;
    private List<CheckRange> checkRangeList;
    private Long datasetId;
    private ExamineCheckResultEnum examineCheckResultEnum;
    private Long executorId;
    private Long modelId;
    private ProcessTypeEnum processTypeEnum;
    private Long reportProcessId;
    private TriggerEventEnum targetEvent;
    private Long templateId;
    /**
     * Starts empty with capacity 8. The getter returns this live list, so an item added through
     * the getter bypasses the update of the overall result.
     */
    private List<ExamineCheckResultForExamine> examineCheckResultForExamineList = new java.util.ArrayList<>(8);

    public ExamineCheckReport() {
    }

    public Long getApproveBillId() {
        return approveBillId;
    }

    public ExamineCheckResultEnum getExamineCheckResultEnum() {
        return examineCheckResultEnum;
    }

    public List<ExamineCheckResultForExamine> getExamineCheckResultForExamineList() {
        return examineCheckResultForExamineList;
    }

    public Long getModelId() {
        return modelId;
    }

    public ProcessTypeEnum getProcessTypeEnum() {
        return processTypeEnum;
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }

    public void setCheckRangeList(List<CheckRange> checkRangeList) {
        this.checkRangeList = checkRangeList;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public void setExamineCheckResultEnum(ExamineCheckResultEnum examineCheckResultEnum) {
        this.examineCheckResultEnum = examineCheckResultEnum;
    }

    public void setExecutorId(Long executorId) {
        this.executorId = executorId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setProcessTypeEnum(ProcessTypeEnum processTypeEnum) {
        this.processTypeEnum = processTypeEnum;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public void setTargetEvent(TriggerEventEnum targetEvent) {
        this.targetEvent = targetEvent;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    /**
     * Adds the result of one examine; the report takes the worst examine result (a report not
     * examined yet takes the first result as it is).
     */
    public void addExamineCheckResultForExamine(ExamineCheckResultForExamine examineCheckResultForExamine) {
        // Every entry is recorded, even one whose result is null.
        examineCheckResultForExamineList.add(examineCheckResultForExamine);
        ExamineCheckResultEnum result = examineCheckResultForExamine.getExamineCheckResultEnum();
        // The stored result is replaced when it is still null, when it is NoExamine, or when
        // worse(current, new) is true. So with no result yet, the first entry's result A is taken
        // as it is. A later result B replaces A only if worse(A, B) returns true.
        if (examineCheckResultEnum == null || examineCheckResultEnum == ExamineCheckResultEnum.NoExamine
                || ExamineCheckResultEnum.worse(examineCheckResultEnum, result)) {
            // A null result never overwrites the stored one, so a report whose entries all have
            // null results keeps a null result.
            if (result != null) {
                examineCheckResultEnum = result;
            }
        }
    }

    public List<CheckRange> getCheckRangeList() {
        return checkRangeList;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public Long getExecutorId() {
        return executorId;
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public TriggerEventEnum getTargetEvent() {
        return targetEvent;
    }

    public Long getTemplateId() {
        return templateId;
    }
}
