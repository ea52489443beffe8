/*
 * Handles un-auditing of adjustment bills, but only when the ADJUST_BILL_UNAUDIT parameter allows
 * it. If the parameter is false, beforeExecuteOperationTransaction cancels the whole batch with a
 * message. If the operation proceeds, endOperationTransaction converts each bill into an
 * AdjustBill and writes it to OLAP through the OVERALL adjust bill service. onPreparePropertys
 * loads the header fields and the detail dimensions and amounts that the conversion reads from
 * each entity.
 */
package kd.epm.eb.opplugin.Adjust;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.epm.eb.business.adjust.AdjustBillConvertor;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.adjust.service.IAdjustBillService;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.adjust.AdjustBillEnum;
import kd.epm.eb.common.utils.param.BgParamUtils;

public class BgmUnAuditOp  extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only adjdetailentity fields are loaded here; no entryentity keys are requested.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("billtype");
        fieldKeys.add("model");
        fieldKeys.add("bizmodel");
        fieldKeys.add("datatype");
        fieldKeys.add("version");
        fieldKeys.add("changetype");
        fieldKeys.add("currency");

        fieldKeys.add("adjdetailentity.budgetperiod");
        fieldKeys.add("adjdetailentity.entity");
        fieldKeys.add("adjdetailentity.account");
        fieldKeys.add("adjdetailentity.metric");
        fieldKeys.add("adjdetailentity.adjustdata");
        fieldKeys.add("adjdetailentity.submitvalue");
        fieldKeys.add("adjdetailentity.finaldata");
        fieldKeys.add("adjdetailentity.groupnum");
        fieldKeys.add("adjdetailentity.customdim1");
        fieldKeys.add("adjdetailentity.customdim2");
        fieldKeys.add("adjdetailentity.customdim3");
        fieldKeys.add("adjdetailentity.customdim4");
        fieldKeys.add("adjdetailentity.customdim5");
        fieldKeys.add("adjdetailentity.customdim6");
        fieldKeys.add("adjdetailentity.customdim7");
        fieldKeys.add("adjdetailentity.customdim8");
        fieldKeys.add("adjdetailentity.customdim9");
        fieldKeys.add("adjdetailentity.customdim10");
        fieldKeys.add("adjdetailentity.customdim11");
        fieldKeys.add("adjdetailentity.customdim12");
        fieldKeys.add("adjdetailentity.customdim13");
        fieldKeys.add("adjdetailentity.customdim14");
        fieldKeys.add("adjdetailentity.customdim15");
        fieldKeys.add("adjdetailentity.customdim16");
        fieldKeys.add("adjdetailentity.customdim17");
        fieldKeys.add("adjdetailentity.customdim18");
        fieldKeys.add("adjdetailentity.customdim19");
        fieldKeys.add("adjdetailentity.customdim20");
        fieldKeys.add("adjdetailentity.customdim21");
        fieldKeys.add("adjdetailentity.customdim22");
        fieldKeys.add("adjdetailentity.customdim23");
        fieldKeys.add("adjdetailentity.customdim24");
        fieldKeys.add("adjdetailentity.customdim25");
        fieldKeys.add("adjdetailentity.customdim26");
        fieldKeys.add("adjdetailentity.customdim27");
        fieldKeys.add("adjdetailentity.customdim28");
        fieldKeys.add("adjdetailentity.customdim29");
        fieldKeys.add("adjdetailentity.customdim30");
        fieldKeys.add("adjdetailentity.customdim31");
        fieldKeys.add("adjdetailentity.customdim32");
        fieldKeys.add("adjdetailentity.customdim33");
        fieldKeys.add("adjdetailentity.customdim34");
        fieldKeys.add("adjdetailentity.customdim35");
        fieldKeys.add("adjdetailentity.customdim36");
        fieldKeys.add("adjdetailentity.customdim37");
        fieldKeys.add("adjdetailentity.customdim38");
        fieldKeys.add("adjdetailentity.customdim39");
        fieldKeys.add("adjdetailentity.customdim40");
        fieldKeys.add("adjdetailentity.customdim41");
        fieldKeys.add("adjdetailentity.customdim42");
        fieldKeys.add("adjdetailentity.customdim43");
        fieldKeys.add("adjdetailentity.customdim44");
        fieldKeys.add("adjdetailentity.customdim45");
        fieldKeys.add("adjdetailentity.customdim46");
        fieldKeys.add("adjdetailentity.customdim47");
        fieldKeys.add("adjdetailentity.customdim48");
        fieldKeys.add("adjdetailentity.customdim49");
        fieldKeys.add("adjdetailentity.customdim50");

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        // The parameter is read once per operation, so the check passes or cancels every bill in
        // the batch together.
        boolean canUnAudit = BgParamUtils.loadBooleanParam("ADJUST_BILL_UNAUDIT");
        if (!canUnAudit) {
            // Text is loaded through ResManager under key BgmAuditOp_5, with the Chinese string as
            // the fallback.
            e.setCancelMessage(ResManager.loadResFormat("审核通过的单据不允许反审核。", "BgmAuditOp_5", "epm-eb-opplugin"));
            e.setCancel(true);
        }

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        IAdjustBillService adjustBillService;

        // One service instance is fetched before the loop, and OVERALL is used for every bill
        // whatever its billtype.
        adjustBillService = AdjustHelper.getInstance(AdjustBillEnum.OVERALL);
        // Bills are written one at a time, so an exception on one bill stops the loop and the
        // bills after it are not written.
        for(DynamicObject adjustBill : dataEntities){
            // The true flag is passed for every bill in this plugin.
            AdjustBill adjustBillObj = AdjustBillConvertor.dynamic2AdjustBill(adjustBill, true);
            adjustBillService.saveBudgetData2Olap(adjustBillObj, false);
        }
    }
}
