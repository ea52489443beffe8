package kd.epm.eb.business.approveBill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;

/**
 * 审批单状态校验：whether an approval bill (eb_approvebill) in its current status may take the
 * operation. Submit takes a saved or returned bill whose reports no other bill holds submitted
 * or audited; revoke (unsubmit01) and workflow reject (unsubmit) take a submitted bill; unaudit
 * an audited one; delete (also asked with no key) a bill that is neither submitted nor audited.
 * A failure goes into the operation result as one error of the bill.
 */
public class CommitCheck {

    private static final String ENTITY = "eb_approvebill";

    /**
     * Checks one bill against the operation key. A bill that can't be found gets an error for
     * every key. Each path adds at most one error.
     */
    public void canBillDoOperate(ApproveBillSubMitDim subMitDim, Long billId, OperationResult opResult, String key) {
        DynamicObject bill = QueryServiceHelper.queryOne(ENTITY, "id,billno,billstatus",
                new QFilter("id", "=", billId).toArray());
        if (bill == null) {
            addError(opResult, billId, ResManager.loadKDString("单据不存在或已被删除。", "CommitCheck_0", "epm-eb-business"));
            return;
        }
        String billNo = bill.getString("billno");
        String status = bill.getString("billstatus");
        // A null key is checked as delete, so a caller that passes no key gets the delete rule.
        String op = key == null ? "delete" : key;
        switch (op) {
            case "submit":
                if (!ApproveBillStatus.SAVE.getNumber().equals(status) && !ApproveBillStatus.REJECT.getNumber().equals(status)) {
                    addError(opResult, billId, ResManager.loadResFormat("单据“%1”不是暂存或退回状态，不能提交。", "CommitCheck_1", "epm-eb-business", billNo));
                    return;
                }
                // Other bills' hold on the reports is checked only after the status passes, so a
                // bill in the wrong status never costs the report queries.
                checkReportsFree(subMitDim, billId, billNo, opResult);
                break;
            case "unsubmit01":
            case "unsubmit":
                if (!ApproveBillStatus.SUBMIT.getNumber().equals(status)) {
                    addError(opResult, billId, ResManager.loadResFormat("单据“%1”不是已提交状态，不能撤销或驳回。", "CommitCheck_2", "epm-eb-business", billNo));
                }
                break;
            case "unaudit":
                if (!ApproveBillStatus.AUDIT.getNumber().equals(status)) {
                    addError(opResult, billId, ResManager.loadResFormat("单据“%1”不是已审核状态，不能反审核。", "CommitCheck_3", "epm-eb-business", billNo));
                }
                break;
            case "delete":
                if (ApproveBillStatus.SUBMIT.getNumber().equals(status) || ApproveBillStatus.AUDIT.getNumber().equals(status)) {
                    addError(opResult, billId, ResManager.loadResFormat("单据“%1”已提交或已审核，不能删除。", "CommitCheck_4", "epm-eb-business", billNo));
                }
                break;
            // Keys not listed here pass with no check.
            default:
                break;
        }
    }

    /**
     * A report of the bill (organization, template, period, data type, version) that another bill
     * holds submitted or audited can't be submitted again.
     */
    private void checkReportsFree(ApproveBillSubMitDim subMitDim, Long billId, String billNo, OperationResult opResult) {
        // With no submit dimension or no templates there is nothing to compare, and the submit is
        // allowed.
        if (subMitDim == null || subMitDim.getTempIds() == null) {
            return;
        }
        for (Long tempId : subMitDim.getTempIds()) {
            ReportProcess process = ReportProcessServiceImpl.getInstance().getReportProcess(subMitDim.getModelId(), tempId,
                    subMitDim.getOrgId(), subMitDim.getYearPeriodId(), subMitDim.getDataTypeId(), subMitDim.getVersionId());
            if (process == null) {
                continue;
            }
            // A report counts as held while its progress row is underway (submitted) or completed
            // (audited).
            boolean held = BgTaskStateEnum.UNDERWAY.getNumber().equals(process.getStatus())
                    || BgTaskStateEnum.COMPLETED.getNumber().equals(process.getStatus());
            Long holder = process.getApproveBillId();
            // A holder of null or 0 is a row linked to no bill. The bill's own link doesn't block
            // it, so a bill can be submitted again over its own reports.
            if (held && holder != null && holder != 0L && !holder.equals(billId)) {
                addError(opResult, billId, ResManager.loadResFormat("单据“%1”的报表已由其他单据提交或审核，不能提交。", "CommitCheck_5", "epm-eb-business", billNo));
                // Stop at the first blocked report, so the bill gets one error however many
                // reports are held.
                return;
            }
        }
    }

    private void addError(OperationResult opResult, Long billId, String message) {
        // The error is keyed by the bill id with row and sub-row 0, so it reports against the bill
        // as a whole.
        opResult.addErrorInfo(new ValidationErrorInfo("", billId, 0, 0, "CommitCheck",
                ResManager.loadKDString("状态校验", "CommitCheck_6", "epm-eb-business"), message, ErrorLevel.Error));
    }
}
