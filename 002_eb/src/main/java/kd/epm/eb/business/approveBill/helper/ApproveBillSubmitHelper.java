package kd.epm.eb.business.approveBill.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineCheckServiceImpl;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.TriggerEventEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.request.MultiExamineCheckRequest;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.common.examine.request.ReportCheckRangeRequest;
import kd.epm.eb.common.examine.request.SchemeOrTaskReqeust;
import kd.epm.eb.common.reportprocess.entity.request.UpdateRptProcessStatusRequest;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.UserUtils;

/**
 * Submit, audit, unaudit and reject of approval bills (eb_approvebill): the status of the bill and
 * of the report progress rows (t_eb_reportprocess) of its organization, templates, period, data
 * type and version, and the examine check of the bill's reports.
 */
public class ApproveBillSubmitHelper {

    private static final Log log = LogFactory.getLog(ApproveBillSubmitHelper.class);

    private static final String ENTITY = "eb_approvebill";

    /**
     * Stateless, so one shared instance serves every caller.
     */
    private static final ApproveBillSubmitHelper INSTANCE = new ApproveBillSubmitHelper();

    public static ApproveBillSubmitHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Puts the report progress rows of each bill into the given state. Central bills keep the
     * status of their rows (the progress service skips them).
     */
    public void updateRptProcess(Set<Long> billIds, BgTaskStateEnum stateEnum, OperateOption option,
                                 OperationResult operationResult) {
        // The bill's own report rows go from submitted to audited in ReportUpdateServiceHelper (the
        // next step of an audit), which requires them still submitted.
        if (billIds == null || billIds.isEmpty() || stateEnum == BgTaskStateEnum.COMPLETED) {
            // With no bills there are no rows to update.
            return;
        }
        ApproveBillQuery query = ApproveBillQuery.getInstance();
        // Ids that match no bill produce no request.
        DynamicObject[] bills = query.queryBillInfosByIds(billIds);
        List<UpdateRptProcessStatusRequest> requests = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            ApproveBillSubMitDim dim = query.getApproveBillSubMitDim(bill);
            // A bill with no templates has no report rows, so no request is built for it.
            if (dim.getTempIds() == null || dim.getTempIds().isEmpty()) {
                continue;
            }
            requests.add(new UpdateRptProcessStatusRequest(dim.getModelId(), dim.getViewId(), dim.getTempIds(),
                    dim.getOrgId(), dim.getYearPeriodId(), dim.getDataTypeId(), dim.getVersionId(),
                    bill.getLong("id"), stateEnum));
        }
        log.info("updateRptProcess bills:" + billIds + ", state:" + stateEnum.getNumber());
        // All bills go to the progress service in one call.
        ReportProcessServiceImpl.getInstance().updateReportProcessStatus(requests);
    }

    /**
     * Sets the bill status (ApproveBillStatus number) of the bills.
     */
    public void updateBillStatus(Collection<Long> billIds, String status) {
        if (billIds == null || billIds.isEmpty()) {
            // Null or empty ids change nothing.
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(ENTITY, "id,billstatus",
                new QFilter[]{new QFilter("id", "in", billIds)});
        for (DynamicObject bill : bills) {
            bill.set("billstatus", status);
        }
        SaveServiceHelper.save(bills);
    }

    /**
     * Runs the examine check (trigger: budget table submit) on the report progress rows of each
     * bill and gives back the reports of all bills.
     */
    public List<ExamineCheckReport> batCheckExamine(List<DynamicObject> billObjs,
                                                    Map<Long, List<Long>> reportProcessIdsByBill) {
        List<ExamineCheckReport> reports = new ArrayList<>(16);
        if (billObjs == null || reportProcessIdsByBill == null) {
            // A null list or map gives an empty result. Bills absent from the map are skipped at
            // the next step.
            return reports;
        }
        Integer processType = Integer.valueOf(ProcessTypeEnum.REPORT.getIndex());
        for (DynamicObject bill : billObjs) {
            List<Long> reportProcessIds = reportProcessIdsByBill.get(bill.getLong("id"));
            if (reportProcessIds == null || reportProcessIds.isEmpty()) {
                continue;
            }
            Object model = bill.get("modelid");
            // The model field is read either as a referenced object or as a plain id. Both cases
            // yield the model id.
            Long modelId = model instanceof DynamicObject ? ((DynamicObject) model).getLong("id") : (Long) model;

            ReportCheckRangeRequest rangeRequest = new ReportCheckRangeRequest();
            rangeRequest.setModel(modelId);
            SchemeOrTaskReqeust schemeOrTask = new SchemeOrTaskReqeust();
            // The request gets its own copy of the row ids, not the caller's list.
            schemeOrTask.setReportProcessId(new ArrayList<>(reportProcessIds));
            schemeOrTask.setReportProcessType(processType);
            List<SchemeOrTaskReqeust> reportList = new ArrayList<>(1);
            reportList.add(schemeOrTask);
            rangeRequest.setReportList(reportList);
            List<ReportCheckRange> ranges = ExamineCheckServiceImpl.getInstance().getReportCheckRange(rangeRequest);
            if (ranges == null || ranges.isEmpty()) {
                // A bill whose reports have no check range runs no examine check.
                continue;
            }

            MultiExamineCheckRequest request = new MultiExamineCheckRequest();
            // The check runs as the current user.
            request.setExecutorId(UserUtils.getUserId());
            request.setModelId(modelId);
            request.setTriggerEvent(TriggerEventEnum.BUDGET_TABLE_SUBMIT);
            request.setProcessTypeEnum(ProcessTypeEnum.REPORT);
            request.setReportCheckRangeList(ranges);
            // Reports from every bill are collected into one list in bill order.
            reports.addAll(ExamineCheckServiceImpl.getInstance().multiCheck(request));
        }
        return reports;
    }
}
