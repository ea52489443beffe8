/*
 * Operation plug-in for approval bills that hooks the platform's operation lifecycle and drives
 * the side effects of delete, submit, revoke, reject, audit and unaudit. Before the transaction,
 * beforeExecuteOperationTransaction checks delete, submit and check-on-rejection requests. It
 * cancels the operation or drops failing bills from the valid list, and records an error for each
 * dropped bill. For delete, the linked report process ids are stored as JSON in the operation
 * option's variables, and doDelete reads them back at transaction end. endOperationTransaction
 * dispatches on the lowercased key to one handler per operation. Each handler updates report
 * process state, bill status, referenced reports, opinions, split reject child bills and
 * workflows. After the transaction, audit refreshes the main approval status, and submit queues an
 * asynchronous trail update.
 */
package kd.epm.eb.opplugin.ApproveBill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.approveBill.ApproveBillServiceHelper;
import kd.epm.eb.business.approveBill.ApproveBillWF;
import kd.epm.eb.business.approveBill.ApproveOpinionServiceHelper;
import kd.epm.eb.business.approveBill.RejectOnReportService;
import kd.epm.eb.business.approveBill.helper.ApproveBillSubmitHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.decompose.service.DataDecomposeService;
import kd.epm.eb.business.report.reportupdate.ReportUpdateServiceHelper;
import kd.epm.eb.business.task.service.BgTaskDeployListService;
import kd.epm.eb.business.taskflow.TaskFlowPublisher;
import kd.epm.eb.common.approveBill.CentralBillRptSubmitHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.OperateKeyEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.task.ReportOperationEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessQuoteService;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.cache.Cache;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 审批单列表操作,如：提交、打回、反审核
 */
public class AuditOp extends AbstractOperationServicePlugIn {

    // 删除
    private static final String BTN_DELETE = "delete";
    // 撤销
    private static final String BTN_UNSUBMIT = "unsubmit01";
    // 工作流驳回
    private static final String BTN_UNSUBMIT_WF = "unsubmit";
    // 打回
    private static final String BTN_REJECT = "reject";
    // 提交
    private static final String BTN_SUBMIT = "submit";

    // 审核通过
    private static final String BTN_AUDITPASS = "auditpass";
    // 审核
    private static final String BTN_AUDIT = "audit";
    // 反审核
    private static final String BTN_UNAUDIT = "unaudit";

    // 单据状态字段
    private static final String CON_BILLSTATUS = "billstatus";
    // 审批单编号
    private static final String CON_BILLNO = "billno";

    private final static Log log = LogFactory.getLog(AuditOp.class);

    /**
     * Returns the approval bill entity key; the queries in this class pass the same key as a
     * literal instead of calling this method.
     */
    protected String getFormId() {
        return "eb_approvebill";
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("modelid");
        e.getFieldKeys().add("rptprocesstype");
        e.getFieldKeys().add("source");
        e.getFieldKeys().add("eborgid");
        e.getFieldKeys().add("dim_period");
        e.getFieldKeys().add("dim_datatype");
        e.getFieldKeys().add("dim_version");
        e.getFieldKeys().add("entryentity.tempid");
        e.getFieldKeys().add("createrid");
        e.getFieldKeys().add("approvetype.versionstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e){
        // The validator gets the option's variable map; checkRejection builds a separate instance
        // without it for the check-on-rejection key.
        e.addValidator(new ApproveBillValidator(getOption().getVariables()));
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        log.info(StringUtils.join("submitReport_endOperationTransaction!",e.getOperationKey().toLowerCase()));
        // Ids are read from every data entity of the end event, not from the validated list;
        // duplicate ids collapse in the set.
        Set<Long> selBillIds = getSelBillIds(e);
        // The key is lowercased before matching and all constants are lowercase, so mixed-case
        // keys still reach a handler. "unsubmit" runs the reject handler, "unsubmit01" runs the
        // revoke handler, and BTN_REJECT is not a case here; it is only used as the opinion key.
        // Unknown keys do nothing.
        switch (e.getOperationKey().toLowerCase()) {
            case BTN_DELETE: {
                doDelete(selBillIds);
                break;
            }
            case BTN_UNSUBMIT: {
                doUnsubmit(selBillIds);
                break;
            }
            case BTN_UNSUBMIT_WF: {
                doReject(selBillIds);
                break;
            }
            case BTN_UNAUDIT: {
                doUnAudit(selBillIds);
                break;
            }
            case BTN_SUBMIT: {
                doSubmit(selBillIds);
                break;
            }
            // Both audit keys share one handler.
            case BTN_AUDITPASS:
            case BTN_AUDIT: {
                doAudit(selBillIds);
                break;
            }
            default:
                break;
        }
        log.info("submitReport_endOperationTransaction_end");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e){
        // Runs after the operation's transaction. Audit recomputes the main bill's approval status
        // for the selected bills, and submit schedules the trail and opinion update.
        Set<Long> selBillIds = getSelBillIds(e);
        switch (e.getOperationKey().toLowerCase()) {
            // 审批树分支移动更新汇总审批状态
            case BTN_AUDITPASS:
            case BTN_AUDIT: {
                ApproveUtils.getInstance().updateMainApproveStatus(selBillIds);
                break;
            }
            // 审批树分支提交更新审批轨迹
            case BTN_SUBMIT:{
                updateForAfterSubmit(selBillIds);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 反审核
     *
     * @param selBillIds  审批单id
     */
    private void doUnAudit(Set<Long> selBillIds){
        // 关联审批意见
        ApproveOpinionServiceHelper.saveApproveOpinionForOp(selBillIds, BTN_UNAUDIT, ResManager.getLocaleString("反审核", "AuditOp_23", "epm-eb-opplugin"));
        // 拆分发布调整单调整回退
        rejectAdjust(selBillIds);
        // 表头状态设置为未提交
        ApproveBillSubmitHelper.getInstance().updateRptProcess(selBillIds, BgTaskStateEnum.TEMPSAVE, getOption(), getOperationResult());
        // 单据状态 设置为“保存”
        ApproveBillSubmitHelper.getInstance().updateBillStatus(selBillIds, ApproveBillStatus.SAVE.getNumber());
        // 更新引用报表实例状态
        ReportUpdateServiceHelper.updateReportsByApproveBill(selBillIds, OperateKeyEnum.UNAUDIT.getCode());
        // Sized to the selection; receives only the bills that are not central bills.
        Set<Long> billIds = new HashSet<>(selBillIds.size());
        // For each selected bill, central bills get their submit record rebuilt and the rest are
        // kept for the split bill type update.
        Map<Long, ApproveBillInfo> billInfoMap = ApproveBillHelper.queryBill(selBillIds);
        for (Map.Entry<Long, ApproveBillInfo> entry : billInfoMap.entrySet()) {
            ApproveBillInfo billInfo = entry.getValue();
            if (billInfo.isCentralBill()) {
                CentralBillRptSubmitHelper.buildSubmitRecord(billInfo);
            } else {
                billIds.add(entry.getKey());
            }
        }
        // 删除已有的拆分打回单
        delRefChildBills(selBillIds);
        // Only non-central bills reach this call.
        ApproveUtils.getInstance().updateApproveSplitBillType(billIds);
        // 废弃关联的拆分打回单
        RejectOnReportService.getInstance().discardRefRejectBills(selBillIds);
        // 发布反审核消息
        TaskFlowPublisher.publishMessageForUnAudit(selBillIds);
    }

    private void rejectAdjust(Set<Long> selBillIds) {
        // Wraps the adjustment rollback so every failure leaves as a KDBizException, after logging
        // the original. Only the unaudit path uses this wrapper; doReject and doUnsubmit call
        // DataDecomposeService directly, so their errors propagate unchanged.
        try {
            // 拆分发布调整单调整回退
            DataDecomposeService.getInstance().rejectAdjust(selBillIds);
        } catch (Exception e) {
            log.error(e);
            String message = e.getMessage();
            // A message carrying the save-command code has its localized save-failed prefix
            // stripped. The remainder is then appended under the locked-summary-data hint, for
            // example "…unlock and retry.\n<rest of message>".
            if (message != null && message.contains("#SaveCommandExecutor1100")) {
                // 保存失败，
                message = message.replace(ResManager.loadKDString("保存失败，", "AuditOp_33", "epm-eb-opplugin"), "");
                throw new KDBizException(ResManager.loadResFormat("反审核失败，报表审批调整的汇总数据已锁定，请在数据锁定方案中解锁后重试。\n%1", "AuditOp_32", "epm-eb-opplugin", message));
            }
            // The member-metadata code is handled the same way: the delete-member prefix is
            // stripped and the same lock hint is used.
            if (message != null && message.contains("#MemberMetadataCommand2100")) {
                // 删除成员失败，
                message = message.replace(ResManager.loadKDString("删除成员失败，", "AuditOp_34", "epm-eb-opplugin"), "");
                throw new KDBizException(ResManager.loadResFormat("反审核失败，报表审批调整的汇总数据已锁定，请在数据锁定方案中解锁后重试。\n%1", "AuditOp_32", "epm-eb-opplugin", message));
            }
            // Any other failure is rethrown with its raw message, which may be null.
            throw new KDBizException(message);
        }
    }

    /**
     * 审核通过
     *
     * @param selBillIds 审批单id
     */
    private void doAudit(Set<Long> selBillIds){
        // Bills are split by split bill type: central reject bills go to rejectBillIds, all others
        // to billIds.
        Set<Long> billIds = new HashSet<>(16);
        Set<Long> rejectBillIds = new HashSet<>(16);
        // 过滤中央设置统一打回的打回单
        QFilter qFilter = new QFilter("id", "in", selBillIds);
        // Ids missing from the query result fall into neither set and get only the status update
        // and message below.
        DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill", "id,splitbilltype",
                qFilter.toArray());
        for (DynamicObject approveBill : approveBills) {
            Long billId = approveBill.getLong("id");
            String billType = approveBill.getString("splitbilltype");
            // Example: selection {1, 2} where bill 2 has the Reject split type gives rejectBillIds
            // {2} and billIds {1}. Only bill 1 has its report process and reports updated, while
            // both bills get AUDIT status.
            if (CentralBillType.Reject.getNumber().equals(billType)) {
                rejectBillIds.add(billId);
            } else {
                billIds.add(billId);
            }
        }
        // 中央设置统一打回的打回单自行审核
        RejectOnReportService.getInstance().auditSelfRejectBill(rejectBillIds);
        // 表头状态设置为 已审批
        ApproveBillSubmitHelper.getInstance().updateRptProcess(billIds, BgTaskStateEnum.COMPLETED, getOption(), getOperationResult());
        // 更新引用报表的状态
        ReportUpdateServiceHelper.updateReportsByApproveBill(billIds, OperateKeyEnum.AUDIT.getCode());
        // 单据状态 设置为“审核”
        ApproveBillSubmitHelper.getInstance().updateBillStatus(selBillIds, ApproveBillStatus.AUDIT.getNumber());
        // 发布审核消息
        TaskFlowPublisher.publishMessageForAudit(selBillIds);
    }

    /**
     * 删除动作
     *
     * @param selBillIds 审批单id
     */
    private void doDelete(Set<Long> selBillIds){
        // 获取业务单据引用id
        Set<Long> savedProcessIds = getSavedObj("refAllProcessIds", HashSet.class);
        // 删除引用的审批单信息
        ReportProcessUtil.deleteApproveBill(savedProcessIds);
        // 获取业务单据引用id
        Set<Long> reportProcessIds = getSavedObj("refProcessIds", HashSet.class);
        // 删除审批记录
        ApproveUtils.getInstance().deleteRefApproveDesc(reportProcessIds);
        // 更新引用填报状态
        ApproveUtils.getInstance().updateRejectBillStatus(selBillIds, reportProcessIds);
        // 删除已有的拆分打回单
        delRefChildBills(selBillIds);
        // 删除审批打回意见
        ApproveUtils.getInstance().deleteRejectOpinions(selBillIds);
        // 删除审批关联的打回单
        RejectOnReportService.getInstance().deleteRefRejectBills(selBillIds);
        // 终止工作流
        ApproveBillServiceHelper.stopWorkflow(selBillIds);
    }

    /**
     * 提交动作
     *
     * @param approveBillIdSet 单据id
     */
    private void doSubmit(Set<Long> approveBillIdSet){
        // All submit work is skipped when the option or its variables are null, or when
        // "loopSubmit" is "true".
        OperateOption option = getOption();
        if (option != null){
            Map<String, String> variables = option.getVariables();
            if (variables != null){
                String loopSubmit = variables.get("loopSubmit");
                // Any failure in these steps is logged and replaced by a RuntimeException with a
                // generic localized message, without the original exception as its cause.
                try{
                    if (!StringUtils.equals(loopSubmit, "true")){
                        // Steps run in order: report process state UNDERWAY, linked reports, bill
                        // status, central submit record removal, then the asynchronous workflow
                        // stop.
                        log.info("submit one approveBill.");
                        // 更新单据的任务执行情况
                        ApproveBillSubmitHelper.getInstance().updateRptProcess(approveBillIdSet, BgTaskStateEnum.UNDERWAY, getOption(), getOperationResult());
                        // 更新引用填报实例的状态
                        ReportUpdateServiceHelper.updateReportsByApproveBill(approveBillIdSet, OperateKeyEnum.SUBMIT.getCode());
                        // 单据状态 设置为“提交”
                        ApproveBillSubmitHelper.getInstance().updateBillStatus(approveBillIdSet, "B");
                        // 删除中央单据的提交记录
                        CentralBillRptSubmitHelper.delSubmitRecord(approveBillIdSet);
                        // 异步终止旧单据的工作流
                        EpmThreadPools.CommPools.execute(() -> ApproveBillServiceHelper.stopWorkFlowForOldBills(approveBillIdSet));
                    }
                }catch (Exception ex){
                    log.error("doSubmit error: "+ex);
                    throw new RuntimeException(ResManager.loadKDString("提交单据发生异常，请联系管理员。", "AuditOp_01", "epm-eb-opplugin", new Object[0]));
                }
            }

        }
    }

    /**
     * 打回审核动作
     *
     * @param canDoBills 审批单id
     */
    private void doReject(Set<Long> canDoBills){
        // 获取打回缓存标识
        String revokeFlag = Cache.get().get("cache_bill_revoke_" +UserUtils.getUserId());
        // 打回缓存标识存在时不再处理
        if (StringUtils.isNotEmpty(revokeFlag)) {
            // A non-empty per-user revoke flag in the cache skips the whole reject handling.
            // doUnsubmit removes this flag for the current user.
            log.info("doRevoke:" + canDoBills);
            return;
        }
        // 关联审批意见
        ApproveOpinionServiceHelper.saveApproveOpinionForOp(canDoBills, BTN_REJECT, ResManager.getLocaleString("驳回", "AuditOp_25", "epm-eb-opplugin"));
        // 拆分发布调整单调整回退
        DataDecomposeService.getInstance().rejectAdjust(canDoBills);
        // 单据状态 设置为“退回”
        ApproveBillSubmitHelper.getInstance().updateBillStatus(canDoBills, ApproveBillStatus.REJECT.getNumber());
        // 表头状态设置为 未完成
        ApproveBillSubmitHelper.getInstance().updateRptProcess(canDoBills, BgTaskStateEnum.INCOMPLETE, getOption(), getOperationResult());
        // 更新引用填报实例的状态
        ReportUpdateServiceHelper.updateReportsByApproveBill(canDoBills, OperateKeyEnum.REJECT.getCode());
        // 依据参数处理关联拆分打回单
        RejectOnReportService.getInstance().discardRefRejectBills(canDoBills);

        // 维护审批树分支状态为退回
        for (Long billId : canDoBills) {
            // Called once per bill with a null second argument, so the main approval tree is
            // updated bill by bill.
            ApproveUtils.getInstance().checkAndRejectMainBill(billId, null);
        }

        log.info("doReject:" + canDoBills);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Unlike endOperationTransaction, the key is not lowercased here, so a case only matches
        // an exact key.
        switch (e.getOperationKey()){
            case "checkonrejection":
                checkRejection(e);
                break;
            case BTN_DELETE:
                b4ExeDelete(e);
                break;
            case BTN_SUBMIT:
                // 审批单发起的提交需校验引用报表和前置任务
                if (getOption().containsVariable("fromApprove")) {
                    checkProcessStatus(e);
                    checkPreTask(e);
                }
                break;
            default:
                break;
        }
    }


    private void checkPreTask(BeforeOperationArgs e) {
        // Skips all work when an earlier check already cancelled the operation.
        if(e.isCancel()) {
            return;
        }

        // 获取到单据
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // 组装单据参数
        Set<Long> billIds = Arrays.stream(dataEntities).map(r -> r.getLong("id")).collect(Collectors.toSet());
        // Only bills whose rptprocesstype is "1" are reloaded and checked; the others pass this
        // check.
        QFilter taskBillQFilter = new QFilter("id", "in", billIds).and("rptprocesstype", "=", "1");
        // 获取所有的填报任务业务单据
        String selectProperties = "modelid,source,billno,rptprocesstype,eborgid,dim_datatype,dim_period,dim_version,entryentity.tempid";
        // Loaded fully, with entry rows, because checkPreTaskMonitor reads the template ids from
        // "entryentity".
        DynamicObject[] load = BusinessDataServiceHelper.load("eb_approvebill", selectProperties,
                taskBillQFilter.toArray());
        if (load == null || load.length == 0) {
            return;
        }

        for (DynamicObject object : load) {
            // Stops at the first bill that fails, so the cancel message names only that bill.
            if (checkPreTaskMonitor(e, object)) return;
        }

    }

    /**
     * Returns true and cancels the operation when the task monitor reports a message for this
     * bill; returns false when no matching task process rows exist or the monitor returns an empty
     * message.
     */
    private boolean checkPreTaskMonitor(BeforeOperationArgs e, DynamicObject object) {
        // 判断监控状态，取到组织/版本/年度/任务下所有的子任务
        Long ebOrgId = object.getLong("eborgid.id");
        // The bill's source is read as the task package id and is used both in the filter and to
        // look up the organization view.
        Long taskPackageId = object.getLong("source_id");
        Set<Long> templateIds = object.getDynamicObjectCollection("entryentity")
                .stream()
                .map(r -> r.getLong("tempid.id"))
                .collect(Collectors.toSet());
        // Task process rows must match the bill's organization, any of its entry templates, and
        // the period, version and data type of the bill's task list within the same package.
        QFilter qFilter = new QFilter("org", "=", ebOrgId);
        // 校验模板
        qFilter.and("template", "in", templateIds);
        // 年份
        qFilter.and("task.tasklist.year", "in",
                object.getLong("dim_period.id"));
        // 版本
        qFilter.and("task.tasklist.version", "in",
                object.getLong("dim_version.id"));
        // 数据类型
        qFilter.and("task.tasklist.datatype", "in",
                object.getLong("dim_datatype.id"));
        // 任务包
        qFilter.and("task.tasklist", "=", taskPackageId);

        // Each returned row contributes its task id; the set of these sub-tasks is what the
        // monitor checks for the SUBMIT operation.
        DynamicObjectCollection taskProcess = QueryServiceHelper.query("eb_taskprocess",
                "task", qFilter.toArray());
        if (CollectionUtils.isNotEmpty(taskProcess)) {
            Long orgViewId = BgTaskDeployListService.getInstance().getTaskListOrgViewId(taskPackageId);
            Set<Long> subTaskIds = taskProcess.stream()
                    .map(r -> r.getLong("task"))
                    .collect(Collectors.toSet());
            // 判断任务包监控状态
            String checkInfo = BgTaskDeployListService.getInstance()
                    .checkTaskMonitor(object.getLong("modelid_id"),
                            subTaskIds, ReportOperationEnum.SUBMIT, ebOrgId, orgViewId);
            if (StringUtils.isNotEmpty(checkInfo)) {
                e.setCancel(true);
                // The cancel message combines the bill number with the monitor's text.
                e.setCancelMessage(ResManager.loadResFormat("提交单据“%1”失败，%2", "AuditOp_03", "epm-eb-opplugin",
                        object.getString("billno"), checkInfo));
                return true;
            }
        }
        return false;
    }

    private void checkProcessStatus(BeforeOperationArgs e) {
        // Ids come from the validated list, so bills rejected by validators are not checked here.
        Set<Long> selBillIds = getSelBillIds(e);
        if (CollectionUtils.isEmpty(selBillIds)) {
            return;
        }
        Map<Long, Set<Long>> approveBillWithProcessIdMap = new HashMap<>(16);
        // 获取审批单关联报表id
        for (Long selBillId : selBillIds) {
            // One lookup per bill, so each map entry holds only that bill's own report process
            // ids. Bills with no referenced process are left out of the map.
            Map<Long, ReportProcess> approveRefReportProcessInfo = ApproveUtils.getInstance()
                    .getApproveRefReportProcessInfo(Collections.singleton(selBillId));
            if (!approveRefReportProcessInfo.isEmpty()) {
                approveBillWithProcessIdMap.put(selBillId, approveRefReportProcessInfo.keySet());
            }
        }
        // With no bill holding a reference, the operation is cancelled; the method still continues
        // below with an empty map.
        if (approveBillWithProcessIdMap.isEmpty()) {
            // 引用已被删除，不允许提交
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("所选单据引用的报表实例已不存在，不可提交。",
                    "AuditOp_18", "epm-eb-opplugin", new Object[0]));
        }

        // 根据方案和任务进行区分
        QFilter qFilter = new QFilter("id", "in", approveBillWithProcessIdMap.keySet());
        String fields = "id,source.id,modelid.id";
        // Maps each bill to its source id, which may point to either a report scheme or a task
        // list.
        DynamicObjectCollection approveBillSource = QueryServiceHelper.query("eb_approvebill", fields, new QFilter[]{qFilter});
        Map<Long, Long> approveBySourceMap = new HashMap<>(approveBillSource.size());
        for (DynamicObject dynamicObject : approveBillSource) {
            approveBySourceMap.put(dynamicObject.getLong("id"), dynamicObject.getLong("source.id"));
        }

        // 获取引用方案
        QFilter sourceFilter = new QFilter("id", "in", approveBySourceMap.values());
        // Both entity loads use the same id filter on the source ids. A source's type is decided
        // by which entity holds that id.
        Map<Object, DynamicObject> scheme = BusinessDataServiceHelper.loadFromCache("eb_rptscheme", "id", sourceFilter.toArray());
        // 引用任务
        Map<Object, DynamicObject> taskList = BusinessDataServiceHelper.loadFromCache("eb_tasklist", "id", sourceFilter.toArray());
        Set<Long> hasProcessApproveSet = new HashSet<>(16);
        // 按模型区分
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities.length < 1) {
            return;
        }
        // The model is taken from the first data entity only and applied to every bill in the
        // loop.
        long model = getModel(dataEntities[0]);
        for (Map.Entry<Long, Set<Long>> entity : approveBillWithProcessIdMap.entrySet()) {
            // 获取引用的单据方案/任务
            Long sourceId = approveBySourceMap.get(entity.getKey());
            // A source found only in task lists is TASK, and one found in schemes is REPORT. A
            // source found in both ends as REPORT because that test runs last, and one found in
            // neither passes a null type.
            ProcessTypeEnum processTypeEnum = null;
            if (!taskList.isEmpty() && taskList.containsKey(sourceId)) {
                // 引用任务
                processTypeEnum = ProcessTypeEnum.TASK;
            }
            if (!scheme.isEmpty() && scheme.containsKey(sourceId)) {
                // 引用方案
                processTypeEnum = ProcessTypeEnum.REPORT;
            }
            // Bills with a valid process quote go into hasProcessApproveSet; every other bill
            // fails the check.
            boolean hasQuote =  ReportProcessQuoteService.getInstance()
                    .checkSchemeOrTaskHasProcessQuote(entity.getValue(), processTypeEnum, model, sourceId);
            if (hasQuote) {
                hasProcessApproveSet.add(entity.getKey());
            }
        }
        // 没有单据引用有效的报表实例时取消提交
        if (CollectionUtils.isEmpty(hasProcessApproveSet)) {
            // 引用已被删除，不允许提交
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("所选单据引用的报表实例已不存在，不可提交。",
                    "AuditOp_18", "epm-eb-opplugin", new Object[0]));
        }

        // Rebuilds the valid list so that only bills that passed remain. Each removed bill gets a
        // header error through addErrMessage, and later steps of the operation see only the
        // passing bills.
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        List<ExtendedDataEntity> passEntity = new ArrayList<>(validExtDataEntities.size());
        for (ExtendedDataEntity validExtDataEntity : validExtDataEntities) {
            if (hasProcessApproveSet.contains(validExtDataEntity.getBillPkId())) {
                passEntity.add(validExtDataEntity);
                continue;
            }
            // 校验不通过设置错误
            String message = ResManager.loadKDString("所选单据引用的报表实例已不存在，不可提交。",
                    "AuditOp_18", "epm-eb-opplugin", new Object[0]);
            String title = ResManager.loadKDString("引用实例校验",
                    "AuditOp_19", "epm-eb-opplugin", new Object[0]);
            addErrMessage(validExtDataEntity, message, title);
        }

        e.getValidExtDataEntities().clear();
        e.getValidExtDataEntities().addAll(passEntity);

    }

    private long getModel(DynamicObject dataEntity) {
        // Returns 0 when the entity or its "modelid" reference is null, otherwise the referenced
        // model's id.
        Long modelId = 0L;
        if (dataEntity == null) {
            return modelId;
        }
        DynamicObject billEntity = dataEntity;
        DynamicObject modelid = billEntity.getDynamicObject("modelid");
        if (modelid == null) {
            return modelId;
        }
        return modelid.getLong("id");
    }

    private void b4ExeDelete(BeforeOperationArgs e) {
        // Returns early when no bill passed validation or the event has no data entities.
        Set<Long> selBillIds = getSelBillIds(e);
        // 不存在则不需要删除
        if (CollectionUtils.isEmpty(selBillIds)) {
            return;
        }
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities.length < 1) {
            return;
        }
        // The model of the first bill decides the model-manager check for the whole batch.
        long model = getModel(dataEntities[0]);
        Long userId = UserUtils.getUserId();
        // 全模型管理员判断是否是全模型管理员，如果yes，则无校验，删除后更新引用实例的状态
        boolean modelManager = ModelServiceHelper.isModelManager(model);
        // Maps bill id to creator id for the creator comparison in delivaryCreateValidate.
        Map<Long, Long> approveAndCreateMap = ApproveUtils.getInstance().queryApproveBillCreateId(selBillIds);
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        List<ExtendedDataEntity> passEntity = new ArrayList<>(16);
        for (ExtendedDataEntity dataEntity : validExtDataEntities) {
            // 创建人是否是当前用户
            if (delivaryCreateValidate(dataEntity, approveAndCreateMap, userId, modelManager, e)) {
                passEntity.add(dataEntity);
            }
        }
        // Cancels only when no bill passes. If some pass, the operation continues with those
        // bills, and the others carry their own error entries.
        if (CollectionUtils.isEmpty(passEntity)) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("仅创建人和体系管理员可以删除单据。",
                    "AuditOp_16", "epm-eb-opplugin", new Object[0]));
        }
        // The valid list is replaced, so the ids taken next cover only the bills that passed.
        e.getValidExtDataEntities().clear();
        e.getValidExtDataEntities().addAll(passEntity);
        selBillIds = getSelBillIds(e);
        // 获取审批单关联的报表实例id
        Set<Long> approveReportProcessIds = ApproveUtils.getInstance().getApproveReportProcessIds(selBillIds);
        // 判断填报实例能否删除
        deleteValidate(e, approveReportProcessIds);

        // 保存审批单关联的全部报表实例id
        saveRefObject(approveReportProcessIds, "refAllProcessIds");
        // 获取业务单据引用id，执行删除时更新引用实例的状态
        Set<Long> reportProcessIds = ApproveUtils.getInstance().getApproveRefReportProcessIds(selBillIds);
        saveRefObject(reportProcessIds, "refProcessIds");
    }

    private boolean delivaryCreateValidate(ExtendedDataEntity dataEntity, Map<Long, Long> approveAndCreateMap, Long currentUser, boolean modelManage, BeforeOperationArgs e) {
        // 全模型管理员或创建人可删除
        if (modelManage) {
            return true;
        }
        // 判断创建人是否为登录用户
        Long approveCreate = approveAndCreateMap.get(IDUtils.toLong(dataEntity.getBillPkId()));
        if (approveCreate.equals(currentUser)) {
            return true;
        }
        // A failing bill gets a header error and is left out of the caller's pass list.
        String message = ResManager.loadKDString("仅创建人和体系管理员可以删除单据。",
                "AuditOp_16", "epm-eb-opplugin", new Object[0]);
        String title = ResManager.loadKDString("创建人检查",
                "AuditOp_17", "epm-eb-opplugin", new Object[0]);
        addErrMessage(dataEntity, message, title);
        return false;
    }

    /**
     * 校验错误信息，返回到单据头中
     *
     * @param dataEntity 业务单据体
     * @param errMsg     错误信息
     * @param title      title
     */
    private void addErrMessage(ExtendedDataEntity dataEntity, String errMsg, String title) {
        // Row index 0 and the entity's data index attach the error to the bill header at that
        // bill's position in the batch. The error is added to this plug-in's operation result.
        Object pkId = dataEntity.getDataEntity().getPkValue();
        int dataIndex = dataEntity.getDataEntityIndex();
        int rowIndex = 0;
        ErrorLevel errorLevel = ErrorLevel.Error;
        ValidationErrorInfo errInfo = new ValidationErrorInfo("", pkId, dataIndex, rowIndex, "BeforeExecuteOperationTransactionSample", title, errMsg, errorLevel);
        this.operationResult.addErrorInfo(errInfo);
    }

    /**
     * 将数据序列化保存到操作参数中
     */
    private void saveRefObject(Object object, String variableKey) {
        // Serialises to a JSON string, because the option's variables hold strings. The same
        // option object is read back in the end-of-transaction event.
        getOption().setVariableValue(variableKey, SerializationUtils.toJsonString(object));
    }

    /**
     * 获取保存在操作参数中的数据
     */
    private <T> T getSavedObj(String variableKey, Class<?> valueType) {
        // A missing key reads as "". The method then returns a fresh instance of valueType, for
        // example an empty HashSet for HashSet.class. Otherwise the JSON is parsed into that type,
        // and the caller's assignment supplies the unchecked cast.
        String refProcessIds = getOption().getVariableValue(variableKey, "");
        if (StringUtils.isEmpty(refProcessIds)) {
            return (T) TypesContainer.createInstance(valueType);
        }
        return (T) SerializationUtils.fromJsonString(refProcessIds, valueType);
    }

    /**
     * 删除前校验，填报中、已填报状态进行校验，若是则不能删除，给出错误提示。 其他情况能删除。
     */
    private void deleteValidate(BeforeOperationArgs e, Set<Long> approveReportProcessIds) {
        // Works on the current valid list; an empty list or an empty process id set means nothing
        // to check.
        List<ExtendedDataEntity> dynamicObjects = e.getValidExtDataEntities();
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return;
        }
        Set<Long> approvebillIds = new HashSet<>(16);
        Map<Long, String> approvebillNames = new HashMap<>(16);
        // Bill numbers are kept by id so that the cancel message can name the blocking bills.
        for (ExtendedDataEntity dynamicObject : dynamicObjects) {
            approvebillIds.add(IDUtils.toLong(dynamicObject.getBillPkId()));
            approvebillNames.put(IDUtils.toLong(dynamicObject.getBillPkId()), dynamicObject.getBillNo());
        }
        if (CollectionUtils.isNotEmpty(approvebillIds)) {
            if (CollectionUtils.isEmpty(approveReportProcessIds)) {
                return;
            }
            QFilter qFilter = new QFilter("id", "in", approveReportProcessIds);
            DynamicObjectCollection reportProcess = QueryServiceHelper.query("eb_reportprocess",
                    "status,approvebill", qFilter.toArray());

            if (CollectionUtils.isNotEmpty(reportProcess)) {
                StringBuilder sb = new StringBuilder();
                Set<Long> errApprovebillIds = new HashSet<>(16);
                // Only processes in UNDERWAY or COMPLETED state block deletion; any such process
                // cancels the operation.
                for (DynamicObject process : reportProcess) {
                    if (!StringUtils.equals(BgTaskStateEnum.UNDERWAY.getNumber(), process.getString("status"))
                            && !StringUtils.equals(BgTaskStateEnum.COMPLETED.getNumber(), process.getString("status"))) {
                        continue;
                    }
                    // 取消删除动作
                    e.setCancel(true);
                    // 去重
                    if (errApprovebillIds.add(process.getLong("approvebill"))) {
                        sb.append(approvebillNames.get(process.getLong("approvebill"))).append("，");
                    }

                }
                if (StringUtils.isNotEmpty(sb.toString())) {
                    // subSequence drops the trailing separator, so "A，B，" becomes "A，B" in the
                    // message.
                    e.setCancelMessage(ResManager.loadResFormat("审批单“%1”，存在状态为已提交或已审批的报表，请检查。",
                            "AuditOp_15", "epm-eb-opplugin", sb.toString().subSequence(0, sb.length() - 1)));
                }

            }
        }
    }

    private void checkRejection(BeforeOperationArgs e){
        DynamicObject[] dynamicObjects = e.getDataEntities();
        if (dynamicObjects == null || dynamicObjects.length==0){
            return;
        }
        // Wraps each data entity with its array position, since the validator works on extended
        // entities rather than raw objects.
        ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[dynamicObjects.length];
        for (int i=0;i<dynamicObjects.length;i++) {
            dataEntities[i] = new ExtendedDataEntity(dynamicObjects[i],i,i);
        }
        // One-element array used as an out parameter for the validator's message; a true result
        // means a bill failed, and the operation is cancelled with that message.
        String[] errMsg = new String[1];
        boolean illegal = new ApproveBillValidator().checkBillsValid(dataEntities,null,errMsg);
        if (illegal){
            e.setCancel(true);
            e.setCancelMessage(errMsg[0]);
        }
    }

    /**
     * 撤销动作
     * @param canDoBills 审批单id
     */
    private void doUnsubmit(Set<Long> canDoBills) {
        // 清除当前用户的撤销打回缓存标识
        Cache.get().remove("cache_bill_revoke_" + UserUtils.getUserId());
        // 关联审批意见
        ApproveOpinionServiceHelper.saveApproveOpinionForOp(canDoBills, BTN_UNSUBMIT, ResManager.getLocaleString("撤销", "AuditOp_28", "epm-eb-opplugin"));
        // Read before the shared steps, but only consulted after them: with no variables, the
        // method stops once status, process and reports are updated.
        Map<String, String> variables = getOption().getVariables();
        // 拆分发布调整单调整回退
        DataDecomposeService.getInstance().rejectAdjust(canDoBills);
        // 表头状态设置为 未提交
        ApproveBillSubmitHelper.getInstance().updateRptProcess(canDoBills, BgTaskStateEnum.TEMPSAVE, getOption(), getOperationResult());
        // 单据状态 设置为“保存”
        ApproveBillSubmitHelper.getInstance().updateBillStatus(canDoBills, ApproveBillStatus.SAVE.getNumber());
        // 更新引用填报实例的状态
        ReportUpdateServiceHelper.updateReportsByApproveBill(canDoBills, OperateKeyEnum.REVOKE.getCode());
        if (variables == null || variables.size() == 0) {
            return;
        }
        // Whether bills are deleted is decided per bill from its own approval records; bills that
        // have approval records are kept.
        if (checkCanDeleteApproveBill(variables, canDoBills)) {
            // 过滤中央设置统一打回的打回单
            QFilter qFilter = new QFilter("id", "in", canDoBills);
            DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill", "id,splitbilltype",
                    qFilter.toArray());
            for (DynamicObject approveBill : approveBills) {
                Long billId = approveBill.getLong("id");
                String billType = approveBill.getString("splitbilltype");
                // Central reject bills are removed from canDoBills itself, which is the set built
                // in endOperationTransaction. The central record rebuild and child bill deletion
                // at the end therefore skip them.
                if (CentralBillType.Reject.getNumber().equals(billType)) {
                    canDoBills.remove(billId);
                }
            }
            // When only central reject bills were selected, the method returns here and also skips
            // the central record rebuild and the child bill deletion.
            if (canDoBills.isEmpty()) {
                return;
            }
            // 有审批记录的单据保留，仅删除关联信息
            ApproveBillWF approveBillWF = new ApproveBillWF();
            // Example: remaining bills {1, 2}, where only bill 1 has an approval record, give
            // keptBills {1} and delBills {2}. Bill 1 only loses its related organization info,
            // while bill 2 is deleted with its references.
            Set<Long> keptBills = canDoBills.stream()
                    .filter(id -> approveBillWF.hasApproveRecord(IDUtils.toLong(id)))
                    .collect(Collectors.toSet());
            if (!keptBills.isEmpty()) {
                ApproveUtils.getInstance().deleteRelBailOrg(keptBills);
            }
            Set<Long> delBills = new HashSet<>(canDoBills);
            delBills.removeAll(keptBills);
            if (!delBills.isEmpty()) {
                // 获取业务单据引用id，执行删除时更新引用实例的状态
                Set<Long> reportProcessIds = ApproveUtils.getInstance().getApproveRefReportProcessIds(delBills);
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("eb_approvebill"),
                        delBills.toArray());
                // 删除审批记录
                ApproveUtils.getInstance().deleteRefApproveDesc(reportProcessIds);
                // 更新引用填报状态
                ApproveUtils.getInstance().updateRejectBillStatus(delBills, reportProcessIds);
                // 删除审批关联的打回单
                RejectOnReportService.getInstance().deleteRefRejectBills(delBills);
                // 终止工作流
                ApproveBillServiceHelper.stopWorkflow(delBills);
            }
        } else {
            // 删除关联信息
            ApproveUtils.getInstance().deleteRelBailOrg(canDoBills);
        }
        // 中央单据重建提交记录
        Map<Long, ApproveBillInfo> billInfoMap = ApproveBillHelper.queryBill(canDoBills);
        for (Map.Entry<Long, ApproveBillInfo> entry : billInfoMap.entrySet()) {
            ApproveBillInfo billInfo = entry.getValue();
            if (billInfo.isCentralBill()) {
                CentralBillRptSubmitHelper.buildSubmitRecord(billInfo);
            }
        }
        // 删除已有的拆分打回单
        delRefChildBills(canDoBills);
    }

    /**
     * 判断是否满足审批意见表和审批单删除的需求 条件：1）单据是从报表触发 2）审批单没有审批记录
     *
     * @return 是否能删除审批单
     */
    private boolean checkCanDeleteApproveBill(Map<String, String> variables, Set<Long> canDoBills) {
        // True only when the "fromreport" key exists, its value equals "fromreport", and any bill
        // lacks an approval record. One bill without a record is enough, and doUnsubmit then
        // decides per bill what to delete.
        boolean containsKey = variables.containsKey("fromreport");
        // 是否从报表列表触发
        return containsKey && "fromreport".equals(getOption().getVariableValue("fromreport"))
                // 是否存在审批记录
                && canDoBills.stream().anyMatch(id -> !new ApproveBillWF().hasApproveRecord(IDUtils.toLong(id)));
    }

    /**
     * 过滤验证通过的单据
     * @param e 操作前事件参数
     * @return 审批单id
     */
    private Set<Long> getSelBillIds(BeforeOperationArgs e) {
        // Uses the valid list, so bills that failed validation are excluded; an empty list gives
        // an empty set.
        List<ExtendedDataEntity> dataEntities = e.getValidExtDataEntities();
        Set<Long> returns = new HashSet<>(dataEntities.size());
        if(CollectionUtils.isNotEmpty(dataEntities)){
            for(ExtendedDataEntity dataEntity : dataEntities){
                Long billId = IDUtils.toLong(dataEntity.getBillPkId());
                returns.add(billId);
            }
        }
        return returns;
    }

    /**
     * 获取操作单据的id
     * @param e 事务结束事件参数
     * @return 审批单id
     */
    private Set<Long> getSelBillIds(EndOperationTransactionArgs e) {
        // The end event exposes raw data entities, so ids are read from their "id" field.
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<Long> returns = new HashSet<>(dataEntities.length);
        if(dataEntities.length>0){
            for(DynamicObject dataEntity : dataEntities){
                Long billId = dataEntity.getLong("id");
                returns.add(billId);
            }
        }
        return returns;
    }

    /**
     * 获取操作单据的id
     * @param e 操作后事件参数
     * @return 审批单id
     */
    private Set<Long> getSelBillIds(AfterOperationArgs e) {
        // Same extraction as the end event variant, for the after-operation event.
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<Long> returns = new HashSet<>(dataEntities.length);
        if(dataEntities.length>0){
            for(DynamicObject dataEntity : dataEntities){
                Long billId = dataEntity.getLong("id");
                returns.add(billId);
            }
        }
        return returns;
    }

    /**
     * 删除已有的拆分打回单
     * @param billIds 审批单id
     */
    private void delRefChildBills(Set<Long> billIds){
        // Nothing happens when the given bills have no sub bills.
        Set<Long> subApproveBillIdLists = ApproveBillHelper.getSubApproveBillIdLists(billIds);
        if(subApproveBillIdLists.size()>0){
            // 获取业务单据关联id
            Set<Long> reportProcessIds = ApproveUtils.getInstance().getApproveRefReportProcessIds(billIds);
            // 更新引用填报状态
            ApproveUtils.getInstance().updateRejectBillStatus(billIds, reportProcessIds);
            // 删除前终止审批流
            ApproveUtils.getInstance().stopBillFlowInstance(subApproveBillIdLists);
            // 删除下级单据
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("eb_approvebill"),
                    subApproveBillIdLists.toArray());
        }
    }

    /**
     * 提交后在新事务中异步更新审批轨迹类型和审批意见
     */
    private void updateForAfterSubmit(Set<Long> selBillIds){
        // 异步执行
        EpmThreadPools.CommPools.execute(()-> {
            // Runs on a pool thread in its own new transaction, after the submit transaction. A
            // failure rolls back only this work, and the KDBizException is raised on the pool
            // thread rather than to the caller.
            try(TXHandle th = TX.requiresNew()){
                try{
                    // 更新审批单轨迹类型
                    ApproveUtils.getInstance().saveApproveBillAuditType(selBillIds);
                    // 关联审批意见
                    ApproveOpinionServiceHelper.saveApproveOpinionForOp(selBillIds, BTN_SUBMIT, ResManager.getLocaleString("提交", "AuditOp_24", "epm-eb-opplugin"));
                }catch (Exception e){
                    th.markRollback();
                    throw new KDBizException(e.getMessage());
                }
            }
        });
    }

}
