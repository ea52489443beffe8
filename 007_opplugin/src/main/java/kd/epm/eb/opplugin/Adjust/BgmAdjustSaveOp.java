/*
 * Keeps the submit value of each adjustment detail row equal to its adjustment amount during save.
 * The copy happens only when the reduce-bill control parameter is on for the bill's model and bill
 * type, and only while the bill is in the submitted state. onPreparePropertys loads the few fields
 * the transaction step reads, a validator runs, and then beginOperationTransaction copies the
 * values on the in-memory rows.
 */
package kd.epm.eb.opplugin.Adjust;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.epm.eb.business.adjust.validator.AdjustBillOpValidator;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;

public class BgmAdjustSaveOp  extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These keys are appended so that model, bill type, status and the two detail amounts are
        // present on the entities that beginOperationTransaction reads.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("model");
        fieldKeys.add("billtype");
        fieldKeys.add("billstatus");
        fieldKeys.add("adjdetailentity.adjustdata");
        fieldKeys.add("adjdetailentity.submitvalue");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The same validator class, with the same false argument, is registered by the submit
        // plugin.
        e.addValidator(new AdjustBillOpValidator(false));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        // Every bill of the batch is read here; an empty array changes nothing.
        for (DynamicObject adjustBill : dataEntities) {
            Long modelId = adjustBill.getLong("model.id");
            String billType = adjustBill.getString("billtype");
            // 启用扣减单据参数且单据已提交时，将调整数同步到提交值
            if (ControlParamsSettingUtil.isOpenReduceBill(modelId, billType)) {
                String billStatus = adjustBill.getString("billstatus");
                // Bills in any other status keep whatever submitvalue they already hold.
                if (AdjustBillStateEnum.SUBMIT.getShortNumber().equals(billStatus)) {
                    DynamicObjectCollection rowList = adjustBill.getDynamicObjectCollection("adjdetailentity");
                    for(DynamicObject row : rowList){
                        BigDecimal adjustValue = row.getBigDecimal("adjustdata");
                        // The value is copied as is, so an adjustdata of 1200.50 becomes a
                        // submitvalue of 1200.50, and an empty adjustdata empties submitvalue.
                        row.set("submitvalue", adjustValue);
                    }
                }
            }
        }

    }
}
