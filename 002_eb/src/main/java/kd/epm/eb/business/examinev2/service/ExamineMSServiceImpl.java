/*
 * Builds one ExamineCheckAction from a model id, a trigger event and process type passed as text,
 * an executor, one report check range and the rules to run, then runs it and returns its report.
 * The range supplies the dataset, template, report process, approval bill, check ranges and
 * dimension relations. The template id -> number map is loaded again from ExamineServiceImpl on
 * every call.
 */
package kd.epm.eb.business.examinev2.service;

import java.util.List;

import kd.epm.eb.business.examinev2.check.ExamineCheckAction;
import kd.epm.eb.business.examinev2.domain.ExamineBo;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.TriggerEventEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.request.ReportCheckRange;

/**
 * 审核检查的执行服务（微服务 "ExamineMSService"，由 ExamineCheckServiceImpl 经服务调用）：
 * 按报表检查范围与审核规则执行一次审核检查，返回检查报告
 */
public class ExamineMSServiceImpl {

    /**
     * @param triggerEvent     触发事件编码（TriggerEventEnum.getNumber()）
     * @param processTypeIndex 流程类型序号（ProcessTypeEnum.getIndex()）
     * @param pageSize         单页范围大小（体系参数 BG045）
     */
    public ExamineCheckReport check(Long modelId, String triggerEvent, String processTypeIndex, Long executorId,
                                    ReportCheckRange reportCheckRange, List<ExamineBo> examineBos, int pageSize) {
        ExamineCheckAction action = new ExamineCheckAction();
        action.setModelId(modelId);
        action.setDatasetId(reportCheckRange.getDatasetId());
        // All events are scanned by number; a number matching no event leaves the target event
        // unset.
        for (TriggerEventEnum event : TriggerEventEnum.values()) {
            if (event.getNumber().equals(triggerEvent)) {
                action.setTargetEvent(event);
            }
        }
        // The index arrives as text and is parsed with Integer.valueOf, so a non-numeric value
        // throws NumberFormatException; null keeps the process type null.
        action.setProcessTypeEnum(processTypeIndex == null ? null : ProcessTypeEnum.getProcessTypeByIndex(Integer.valueOf(processTypeIndex)));
        action.setExecutorId(executorId);
        action.setTemplateId(reportCheckRange.getTemplateId());
        action.setReportProcessId(reportCheckRange.getReportProcessId());
        action.setApproveBillId(reportCheckRange.getApproveBillId());
        action.setCheckRangeList(reportCheckRange.getCheckRangeList());
        action.setExamineBoList(examineBos);
        action.setTemplateIdToNumMap(ExamineServiceImpl.getInstance().getTemplateInfoMap(modelId));
        // Cartesian and page dims are set only when present, so a null never overwrites what the
        // action already holds.
        if (reportCheckRange.getCartesian() != null) {
            action.setCartesian(reportCheckRange.getCartesian());
        }
        action.setBizModelId(reportCheckRange.getBizModelId());
        action.setCurrPeriodId(reportCheckRange.getCurrPeriodId());
        action.setDimRelMap(reportCheckRange.getDimRelMap());
        action.setDimRelList(reportCheckRange.getDimRelList());
        if (reportCheckRange.getPageDims() != null) {
            action.setPageDims(reportCheckRange.getPageDims());
        }
        // A page size of zero or less leaves the action's page size untouched.
        if (pageSize > 0) {
            action.setPageSize(pageSize);
        }
        return action.doExamineCheck();
    }
}
