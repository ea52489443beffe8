package kd.epm.eb.business.adjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;

/**
 * 调整、调剂单的提交与反提交。
 * When the "reduce bill" parameter is on for the bill type, a submitted bill occupies the budget
 * that its reductions take: submit writes the occupation and keeps each row's adjustment in its
 * submit value; unsubmit writes the reverse of the submit values back and clears them.
 */
public class AdjustOp extends AbstractAdjust {

    /**
     * Stateless singleton; get() always returns this instance.
     */
    private static final AdjustOp INSTANCE = new AdjustOp();

    private static final String BILL_ENTITY = "bgm_adjustbill";

    public static AdjustOp get() {
        return INSTANCE;
    }

    private AdjustOp() {
    }

    public void submit(DynamicObject[] adjusts) {
        verify(adjusts, true);
        List<DynamicObject> occupyBills = new ArrayList<>(adjusts.length);
        for (DynamicObject adjust : adjusts) {
            if (isReduceBill(adjust)) {
                for (DynamicObject row : adjust.getDynamicObjectCollection(AdjustHelper.ADJ_DETAIL_ENTITY)) {
                    // The amount is kept as the submit value so that unsubmit reverses exactly
                    // what submit occupied.
                    row.set("submitvalue", row.getBigDecimal(getValueField(true)));
                }
                occupyBills.add(adjust);
            }
        }
        // Bills with the reduce-bill parameter off are not written to the cube.
        if (!occupyBills.isEmpty()) {
            submitByBgm(occupyBills.toArray(new DynamicObject[0]), true);
        }
    }

    public void unSubmit(DynamicObject[] adjusts) {
        if (adjusts == null || adjusts.length == 0) {
            return;
        }
        List<Object> billIds = new ArrayList<>(adjusts.length);
        for (DynamicObject adjust : adjusts) {
            billIds.add(adjust.getPkValue());
        }
        // Only bills stored as submitted or in audit hold an occupation to give back.
        Map<Long, String> billStatus = queryBillStatus(billIds, BILL_ENTITY);
        List<DynamicObject> releaseBills = new ArrayList<>(adjusts.length);
        for (DynamicObject adjust : adjusts) {
            // A bill whose stored status is not found gets null here and is not released.
            String status = billStatus.get(adjust.getLong("id"));
            boolean occupied = AdjustBillStateEnum.SUBMIT.getShortNumber().equals(status)
                    || AdjustBillStateEnum.AUDITING.getShortNumber().equals(status);
            if (isReduceBill(adjust) && occupied) {
                releaseBills.add(adjust);
            }
        }
        if (releaseBills.isEmpty()) {
            return;
        }
        // The release must run before the loop below clears the rows. Clearing first would leave
        // zeros to reverse and strand the occupation.
        submitByBgm(releaseBills.toArray(new DynamicObject[0]), false);
        for (DynamicObject adjust : releaseBills) {
            DynamicObjectCollection rows = adjust.getDynamicObjectCollection(AdjustHelper.ADJ_DETAIL_ENTITY);
            for (DynamicObject row : rows) {
                row.set(getValueField(false), BigDecimal.ZERO);
            }
        }
    }

    private boolean isReduceBill(DynamicObject adjust) {
        return ControlParamsSettingUtil.isOpenReduceBill(adjust.getLong("model.id"), adjust.getString("billtype"));
    }
}
