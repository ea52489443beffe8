/*
 * Checks approve-bill operations before they run and attaches per-bill error messages, so that
 * failing bills are blocked. validate passes five operate keys to doValidate. That method runs a
 * shared state check through CommitCheck and then one check specific to the key. Each later check
 * works only on bills that carry no error yet in the validation context, as returned by
 * getNoErrorDataEntities. A submit that comes from the approve list also runs an examine
 * cross-check. Non-blocking results from it are handed back through the operation option variable
 * "remindMes" rather than as errors.
 */
package kd.epm.eb.opplugin.ApproveBill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.epm.eb.business.approveBill.CommitCheck;
import kd.epm.eb.business.approveBill.RejectOnReportService;
import kd.epm.eb.business.approveBill.helper.ApproveBillSubmitHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.taskflow.TaskFlowServiceHelper;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.decompose.entity.AdjustParam;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.model.permission.MemberPermHelper;

public class ApproveBillValidator extends AbstractValidator {
    /**
     * Holds a copy of the custom parameters given at construction. Only "fromapprove" is read.
     * With the default constructor it stays empty, so isFromApproveList is false.
     */
    private Map<String, String> cusParams = new HashMap<>(16);

    public ApproveBillValidator() {
    }

    /**
     * putAll copies the entries, so later changes to the caller's map do not reach this validator;
     * a null map leaves it empty.
     */
    public ApproveBillValidator(Map<String, String> cusParams) {
        if (cusParams != null) {
            this.cusParams.putAll(cusParams);
        }
    }

    @Override
    public void validate() {
        // Lowercasing makes the match case-insensitive, for example "UnSubmit01" matches. Any key
        // not listed below gets no checks at all.
        String key = this.getOperateKey().toLowerCase(Locale.getDefault());
        switch (key) {
            case "unsubmit":
            case "unsubmit01":
            case "unaudit":
            case "delete":
            case "submit":
                doValidate(key);
                break;
            default:
                break;
        }
    }

    private void doValidate(String key) {
        ExtendedDataEntity[] dataEntities = this.getNoErrorDataEntities();

        //--  合法性校验：

        // 1、状态校验
        this.checkBillsValid(dataEntities, key, null);

        // The key-specific checks each fetch the error-free bills again. Bills that failed the
        // state check above are therefore skipped. "unsubmit" gets only the state check.
        if ("unsubmit01".equals(key)) {
            unsubmitValidate();
        } else if ("unaudit".equals(key)) {
            unauditValidate();
        } else if ("delete".equals(key)) {
            deleteValidate();
        } else if ("submit".equals(key)) {
            submitValidate();
        }
    }

    /**
     * 获取排除已经报错对应的实体对象
     */
    public ExtendedDataEntity[] getNoErrorDataEntities() {
        // When the context or its results are null, every entity is returned unfiltered. A null or
        // empty array is returned as it is.
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities != null && dataEntities.length > 0) {
            Set<Object> errorIds = new HashSet<>(16);

            ValidateContext validateContext = this.getValidateContext();
            if (validateContext != null && validateContext.getValidateResults() != null) {
                // Bills are excluded when their pk id equals a pk id already recorded with an
                // error by this or an earlier validator.
                errorIds.addAll(validateContext.getValidateResults().getErrorPkIds());
                List<ExtendedDataEntity> dataEntityList = new ArrayList<>(16);
                for (ExtendedDataEntity dataEntity : dataEntities) {

                    if (!errorIds.contains(dataEntity.getBillPkId())) {
                        dataEntityList.add(dataEntity);
                    }
                }
                dataEntities = dataEntityList.toArray(new ExtendedDataEntity[0]);
            }

        }
        return dataEntities;
    }

    /**
     * Returns true when at least one bill fails the state check. The flag passes unchanged through
     * checkExamine4Submit. If a one-element errorMsg array is given, the message goes into it
     * instead of onto the bill, so with several failures only the last one is kept.
     */
    public boolean checkBillsValid(ExtendedDataEntity[] dataEntities, String key, String[] errorMsg) {
        boolean flag = false;
        Map<String, ApproveBillSubMitDim> subMitDims = getSubMitDimsByBills(dataEntities);
        // When none of the selected bills can be queried, nothing is checked and no error is
        // added.
        if (subMitDims == null || subMitDims.size() == 0) {
            return false;
        }
        List<ExtendedDataEntity> noErrorObjs = new ArrayList<>(16);
        CommitCheck checkObj = new CommitCheck();
        Set<Object> errorIds = new HashSet<>(16);
        ValidateContext validateContext = this.getValidateContext();
        if (validateContext != null && validateContext.getValidateResults() != null) {
            errorIds.addAll(validateContext.getValidateResults().getErrorPkIds());
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (dataEntity == null) {
                continue;
            }
            // The submit dims are keyed by bill number. A number that matches nothing yields a
            // null dim, and canUndo treats that as a pass.
            String billNo = dataEntity.getBillNo();
            if (StringUtils.isEmpty(billNo)) {
                billNo = dataEntity.getDataEntity() != null ? dataEntity.getDataEntity().getString("billno") : "";
            }
            // The pk id is cast to Long here, so the bill's primary key must be a Long.
            OperationResult result = this.canUndo(subMitDims.get(billNo),
                    (Long) dataEntity.getBillPkId(), checkObj, key);
            if (result != null && !result.getAllErrorInfo().isEmpty()) {
                String allErrorInfo = result.getAllErrorInfo().toString();
                // Strips the list brackets, for example "[a, b]" becomes "a, b". Brackets inside a
                // message are removed as well.
                String errMsg = allErrorInfo.replace("[", "").replace("]", "");
                if (errorMsg != null && errorMsg.length == 1) {
                    errorMsg[0] = errMsg;
                } else {
                    this.addErrorMessage(dataEntity, errMsg);
                }
                flag = true;
            } else {
                // Only bills that pass here and had no earlier error go on to the examine check.
                // The error ids are a snapshot taken before this loop.
                if (!errorIds.contains(dataEntity.getBillPkId())) {
                    noErrorObjs.add(dataEntity);
                }
            }
        }
        // 提交检查的时候，需要排除掉已经错的单子，已错标记的，都不需要再进行校验了
        return checkExamine4Submit(flag, noErrorObjs, subMitDims);
    }

    /**
     * Runs only for a submit coming from the approve list with bills left to check. A bill whose
     * examine result blocks it gets an error. A bill whose failing results are all ignorable
     * produces a remind message instead. The incoming flag is returned unchanged.
     */
    private boolean checkExamine4Submit(boolean flag, List<ExtendedDataEntity> checkObjs,
                                        Map<String, ApproveBillSubMitDim> subMitDims) {
        // 因为删除，反审核，撤销都走这里的，所以必须是提交的时候，才进行勾稽检查，也就是从审批列表入口过来的
        if (isSubmit() && isFromApproveList() && checkObjs.size() > 0 && subMitDims.size() > 0) {
            // The three collections are indexed by bill id. They hold only bills whose "billno"
            // has a submit dim, so the other bills are not cross-checked.
            Map<Long, ApproveBillSubMitDim> _subMitDims = new HashMap<>(checkObjs.size());
            List<DynamicObject> billObjs = new ArrayList<>(checkObjs.size());
            Map<Long, ExtendedDataEntity> dataEntityMap = new HashMap<>(checkObjs.size());
            checkObjs.forEach(entity -> {
                Long billId = (Long) entity.getBillPkId();
                ApproveBillSubMitDim subMitDim = subMitDims.get(entity.getDataEntity().getString("billno"));
                if (subMitDim != null) {
                    _subMitDims.put(billId, subMitDim);
                    billObjs.add(entity.getDataEntity());
                    dataEntityMap.put((Long) entity.getBillPkId(), entity);
                }
            });

            // 通过选中的单据信息，查出关联的报表流程
            Map<Long, List<Long>> reportProcessIdsByBill = ApproveUtils.getInstance()
                    .getReportProcessIdsByBill(_subMitDims);

            //获取勾稽检查结果
            List<ExamineCheckReport> examineCheckReports = ApproveBillSubmitHelper.getInstance()
                    .batCheckExamine(billObjs, reportProcessIdsByBill);

            //存放错误单据
            Set<Long> errorBills = new HashSet<>(16);
            // Maps each bill id to the descriptions of its failing results. A bill can appear in
            // several reports, so the descriptions accumulate.
            Map<Long, List<String>> checkResult = new HashMap<>(16);
            for (ExamineCheckReport report : examineCheckReports) {
                Long approveBillId = report.getApproveBillId();
                ExamineCheckResultEnum examineCheckResultEnum = report.getExamineCheckResultEnum();
                // 只收集未通过或失效的检查结果
                if (examineCheckResultEnum == ExamineCheckResultEnum.NoPassIgnore
                        || examineCheckResultEnum == ExamineCheckResultEnum.NoPassCanAnnotation
                        || examineCheckResultEnum == ExamineCheckResultEnum.NoPass
                        || examineCheckResultEnum == ExamineCheckResultEnum.OverRange) {
                    //检查到的结果
                    checkResult.computeIfAbsent(approveBillId, key -> new ArrayList<>(16)).add(examineCheckResultEnum.getDescription().loadKDString());
                    // A NoPassIgnore description is still recorded, but it does not mark the bill.
                    // For a bill with results [NoPassIgnore, NoPass], both descriptions end up in
                    // one error. For a bill with only NoPassIgnore, they become a remind message.
                    if (examineCheckResultEnum != ExamineCheckResultEnum.NoPassIgnore) {
                        // 如果不是可忽略的，都认为需要单据出错
                        errorBills.add(approveBillId);
                    }
                }
            }

            // 合并单据的错误信息
            // 收集提醒信息
            List<String> remindMes = new ArrayList<>(16);
            checkResult.forEach((billId, errorInfo) -> {
                ExtendedDataEntity extendedData = dataEntityMap.get(billId);
                // Reports whose bill id is not among the checked bills are skipped.
                if (extendedData != null) {
                    String billNumber = extendedData.getDataEntity().getString("billno");
                    // errorInfo.toString inserts the descriptions in list form, for example "[d1,
                    // d2]", as the second argument.
                    String errorMes = ResManager.loadResFormat("单据“%1”勾稽检查%2", "ApproveBillValidator_1", "epm-eb-opplugin", billNumber, errorInfo.toString());

                    if (errorBills.contains(billId)) {
                        this.addErrorMessage(extendedData, errorMes);
                    } else {
                        remindMes.add(errorMes);
                    }
                }

            });

            // 收集完信息后，最后返回到前端
            if (remindMes.size() > 0) {
                // The remind messages are serialized as a JSON string array, and the variable is
                // set only when at least one exists.
                this.getOption().setVariableValue("remindMes", SerializationUtils.toJsonString(remindMes));
            }
        }
        return flag;
    }

    /**
     * 判断当前操作是否为提交
     */
    private boolean isSubmit() {
        // A null operate key counts as not being a submit, so no examine check runs.
        if (this.getOperateKey() == null) {
            return false;
        }
        String key = this.getOperateKey().toLowerCase(Locale.getDefault());
        return "submit".equals(key);
    }

    /**
     * 是否从审批列表入口过来的
     */
    private boolean isFromApproveList() {
        //是否从审批列表过来的
        return "true".equals(cusParams.get("fromapprove"));
    }

    private Set<Long> getSelBillIds(ExtendedDataEntity[] dataEntities) {
        // The pk is converted through toString and Long.valueOf, so it must print as a decimal
        // integer.
        Set<Long> returns = new HashSet<Long>(dataEntities.length * 2 + 1);
        if (dataEntities.length > 0) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                Long billId = Long.valueOf(dataEntity.getBillPkId().toString());
                returns.add(billId);
            }
        }
        return returns;
    }

    private Map<String, ApproveBillSubMitDim> getSubMitDimsByBills(ExtendedDataEntity[] dataEntities) {
        ApproveBillQuery queryObject = ApproveBillQuery.getInstance();
        // Loads the approve bills for the selected ids and turns each one into its submit
        // dimension.
        DynamicObject[] billInfos = queryObject.queryBillInfosByIds(getSelBillIds(dataEntities));
        if (billInfos == null || billInfos.length == 0) {
            return null;
        } else {
            Map<String, ApproveBillSubMitDim> returns = new HashMap<String, ApproveBillSubMitDim>(
                    billInfos.length);

            for (DynamicObject billInfo : billInfos) {
                // Entries are keyed by bill number. If two bills share a number, the later one
                // overwrites the earlier.
                returns.put(billInfo.getString("billno"),
                        queryObject.getApproveBillSubMitDim(billInfo));

            }
            return returns;
        }
    }

    /**
     * Returns an empty result, which counts as a pass, when no submit dim is known. Otherwise
     * CommitCheck records any reason the operation is not allowed into opResult.
     */
    private OperationResult canUndo(ApproveBillSubMitDim subMitDim,
                                    Long billId, CommitCheck checkObj, String key) {
        OperationResult opResult = new OperationResult();
        if (subMitDim == null) {
            return opResult;
        }
        checkObj.canBillDoOperate(subMitDim, billId, opResult, key);
        return opResult;
    }

    /**
     * 撤销校验：提交人、未处理完成的驳回报表、审批调整以及平台流程是否允许撤回
     */
    private void unsubmitValidate() {
        // Collects the ids of the bills checked here for the platform withdraw check that follows
        // the loop.
        Set<Long> pkIds = new HashSet<>(16);
        ExtendedDataEntity[] dataEntities = this.getNoErrorDataEntities();
        // The model id is read from the first bill of the whole batch, not the filtered one, and
        // is used for every bill.
        Long modelId = this.getDataEntities()[0].getDataEntity().getLong("modelid.id");
        // The user counts as a model manager when the model is in the user's limited model list.
        // Managers skip the submitter check.
        boolean isModelManage = MemberPermHelper.getLimitedModelListByUser().contains(modelId);
        Long currUser = UserUtils.getUserId();
        // 单据状态校验，已经在doValidate进行校验了，不用校验了
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // For a non-manager, each bill whose creator differs from the current user is blocked.
            // The loop still goes on, so one bill can collect several messages.
            if (!isModelManage) {
                Long submitUser = dataEntity.getDataEntity().getLong("createrid.id");
                if (!currUser.equals(submitUser)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("撤销失败，非体系管理员只允许撤销自己提交的单据，请联系管理员。", "AuditOp_07", "epm-eb-opplugin"));
                }
            }

            Long approveBillId = IDUtils.toLong(dataEntity.getBillPkId());
            pkIds.add(approveBillId);
            // Finds the report processes linked to this bill and blocks the revoke when any
            // rejected report among them is not fully dealt with. Their names are listed one per
            // line.
            Set<Long> reportProcessIds = ApproveUtils.getInstance().getApproveRefReportProcessIds(Collections.singleton(approveBillId));
            Set<String> notAllDealProcesses = ApproveUtils.getInstance().getNotAllDealProcesses(reportProcessIds, Collections.singleton(approveBillId));
            if (notAllDealProcesses.size() != 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("撤销失败，当前单据存在如下未处理完成的驳回报表：\r\n%s。", "AuditOp_05", "epm-eb-opplugin", String.join("\r\n", notAllDealProcesses)));
            }

            // 不允许撤销时，已被审批调整引用的单据不能撤销
            AdjustParam adjustParam = CommonUtils.getAdjustParam(modelId);
            // The adjustment parameter is per model. A bill is checked against decompose
            // adjustments only when that parameter forbids revoking.
            if (!adjustParam.isCanunsubmit()) {
                Map<Object, DynamicObject> adjustDatas = BusinessDataServiceHelper.loadFromCache("eb_decomposeadjust",
                        "eb_decomposeadjustsub.approvebill",
                        QFBuilder.newQFilter().add("model", "=", modelId)
                                .add("eb_decomposeadjustsub.approvebill", "=", approveBillId).toArray());
                if (!adjustDatas.isEmpty()) {
                    DynamicObjectCollection entryList = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
                    // The message names the template of the first entry, or the bill number when
                    // there are no entries.
                    String tmpName = entryList.size() > 0
                            ? entryList.get(0).getString("tempid.name")
                            : dataEntity.getDataEntity().getString("billno");
                    this.addMessage(dataEntity, "", ResManager.loadResFormat("以下报表“%s”已被审批调整，撤销失败。", "ApproveBillValidator_2", "epm-eb-opplugin", tmpName), ErrorLevel.Error);
                }
            }
        }
        //平台判断单据撤销
        DynamicObject[] approveBills = BusinessDataServiceHelper.load(pkIds.toArray(), EntityMetadataCache.getDataEntityType("eb_approvebill"));
        // The platform result is read only under the key "notWithdrawCause". A missing list means
        // no platform block.
        Map<String, List<String>> notInProcessAndWfCanUnSubmit = WorkflowServiceHelper.canWithdraw(approveBills);

        List<String> causes = notInProcessAndWfCanUnSubmit.get("notWithdrawCause");
        // <String"单据id",String"错误">
        Map<String, String> notWithdrawCause = new HashMap<>(16);
        if (causes != null) {
            for (String cause : causes) {
                // Platform causes are expected as "billId_message"; only the first underscore
                // separates the id, and a cause with no underscore is dropped.
                String[] arr = cause.split("_", 2);
                if (arr.length == 2) {
                    notWithdrawCause.put(arr[0], arr[1]);
                }
            }
        }

        if (!notWithdrawCause.isEmpty()) {
            //不能撤回的单据绑定tip。

            for (ExtendedDataEntity dataEntity : dataEntities) {
                Object pkValue = dataEntity.getBillPkId();
                // Causes are matched to bills by the pk id in string form, as parsed from the part
                // before the first underscore.
                String tip = notWithdrawCause.get(pkValue.toString());
                if (tip != null) {
                    this.addMessage(dataEntity, "", tip, ErrorLevel.Error);
                }
            }
        }

        // 没有可撤销的单据时，清除当前用户的撤销缓存
        Set<Object> errorIds = this.getValidateContext().getValidateResults().getErrorPkIds();
        // dataEntities was captured at the start, so the per-user revoke cache is cleared only
        // when errors exist and no bill had passed the earlier checks.
        if (CollectionUtils.isNotEmpty(errorIds) && dataEntities.length == 0) {
            Cache.get().remove("cache_bill_revoke_" + UserUtils.getUserId());
        }
    }

    /**
     * 反审核校验：驳回审批单不允许反审核，后置任务正在进行或已完成时不允许反审核
     */
    private void unauditValidate() {
        // Each error-free bill is checked separately, first for rejection and then against the
        // task flow. Both can add errors.
        ExtendedDataEntity[] dataEntities = this.getNoErrorDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Long approveBillId = IDUtils.toLong(dataEntity.getBillPkId());

            // Blocks the unaudit when the service returns any rejected bill numbers for this bill.
            // They are listed one per line.
            Set<String> rejectBillNos = RejectOnReportService.getInstance().getRejectBillNos(Collections.singleton(approveBillId));
            if (CollectionUtils.isNotEmpty(rejectBillNos)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("反审核失败，驳回审批单不允许反审核，单据如下：\r\n%s。", "AuditOp_04", "epm-eb-opplugin", String.join("\r\n", rejectBillNos)));
            }

            // When the task flow forbids the unaudit, the message lists the task processes that
            // share this bill's task pack id ("source_id"), its org and its templates.
            boolean canUnaudit = TaskFlowServiceHelper.canUnaudit(approveBillId);
            if (!canUnaudit) {
                DynamicObject approveBill = dataEntity.getDataEntity();
                Long taskPackId = approveBill.getLong("source_id");
                Long orgId = approveBill.getLong("eborgid.id");
                DynamicObjectCollection tempList = approveBill.getDynamicObjectCollection("entryentity");

                Set<Long> tempIds = new HashSet<>(tempList.size());
                for (DynamicObject temp : tempList) {
                    tempIds.add(temp.getLong("tempid.id"));
                }

                // The filter combines task list id, org and template set with AND.
                QFilter taskProcessFilter = new QFilter("task.tasklist.id", "=", taskPackId);
                taskProcessFilter.and("org", "=", orgId);
                taskProcessFilter.and("template", "in", tempIds);

                DynamicObjectCollection taskProcessList = QueryServiceHelper.query("eb_taskprocess",
                        "id,org.name,task.name",
                        taskProcessFilter.toArray());

                StringBuilder tips = new StringBuilder();
                tips.append(ResManager.loadKDString("反审核失败：以下任务的后置任务正在进行或已完成，请检查后置任务的状态。", "AuditOp_21", "epm-eb-opplugin"))
                        .append("\r\n");
                for (int i = 0; i < taskProcessList.size(); i++) {
                    DynamicObject taskProcess = taskProcessList.get(i);
                    String orgName = taskProcess.getString("org.name");
                    String taskName = taskProcess.getString("task.name");
                    // Numbers each task from 1, for example "1.组织：“A”，子任务:“B”。" followed by
                    // "\n\r". If no task process is found, the error still carries the header
                    // line.
                    tips.append(ResManager.loadResFormat("%1.组织：“%2”，子任务:“%3”。", "AuditOp_22", "epm-eb-opplugin", (i+1), orgName, taskName));
                    tips.append("\n\r");
                }
                this.addErrorMessage(dataEntity, tips.toString());
            }
        }
    }

    /**
     * 如果是被驳回的审批单，则不允许删除
     */
    private void deleteValidate() {
        // A bill is blocked from deletion whenever the reject service returns any bill numbers for
        // it.
        ExtendedDataEntity[] dataEntities = this.getNoErrorDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Long approveBillId = IDUtils.toLong(dataEntity.getBillPkId());
            Set<String> rejectBillNos = RejectOnReportService.getInstance().getRejectBillNos(Collections.singleton(approveBillId));
            if (CollectionUtils.isNotEmpty(rejectBillNos)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("删除失败，驳回审批单不允许删除，单据如下：\r\n%s。", "AuditOp_06", "epm-eb-opplugin", String.join("\r\n", rejectBillNos)));
            }
        }
    }

    /**
     * 提交校验：审批类型已删除或存在未处理完成的驳回报表时不允许提交
     */
    private void submitValidate() {
        // Both conditions are checked for every bill, so a bill can receive two errors.
        ExtendedDataEntity[] dataEntities = this.getNoErrorDataEntities();

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject approveBill = dataEntity.getDataEntity();
            String versionStatus = approveBill.getString("approvetype.versionstatus");
            if ("1".equals(versionStatus)) {
                // 如果审批类型已经删除，不允许提交
                this.addErrorMessage(dataEntity, ResManager.loadKDString("提交失败，审批单据关联的审批类型已经删除，请在编报列表完成报表提交。", "AuditOp_08", "epm-eb-opplugin"));
            }

            Long approveBillId = IDUtils.toLong(dataEntity.getBillPkId());

            // Blocks the submit while any report that must be modified for this bill remains. The
            // report names are listed one per line.
            Set<String> reportNames = ApproveUtils.getInstance().getMustModifyReportNamesForSubmitBill(Collections.singleton(approveBillId));
            if (CollectionUtils.isNotEmpty(reportNames)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("提交失败，单据存在未处理完成的驳回报表，报表如下：\r\n%s。", "AuditOp_09", "epm-eb-opplugin", String.join("\r\n", reportNames)));
            }
        }
    }
}
