package kd.epm.eb.common.approveBill;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;

/**
 * Submit records of central (split) approval bills (eb_centralrptsubmit: one row per bill and
 * template whose reports the bill submitted).
 */
public class CentralBillRptSubmitHelper {

    public static final String ENTITY = "eb_centralrptsubmit";

    /**
     * Records the templates of the bill as submitted by it, replacing what was recorded before.
     */
    public static void buildSubmitRecord(ApproveBillInfo billInfo) {
        // Without an id no rows can be matched, so nothing is deleted or saved.
        if (billInfo == null || billInfo.getId() == null) {
            return;
        }
        // Old rows are deleted first so the saved rows match the bill's current templates; a bill
        // with no templates ends up with no rows.
        DeleteServiceHelper.delete(ENTITY, new QFilter("approvebill", "=", billInfo.getId()).toArray());
        List<DynamicObject> records = new ArrayList<>(billInfo.getTemplates().size());
        for (Long templateId : billInfo.getTemplates()) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            record.set("approvebill", billInfo.getId());
            record.set("template", templateId);
            records.add(record);
        }
        // Skips the save call when there is nothing to write.
        if (!records.isEmpty()) {
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
    }

    public static void delSubmitRecord(Set<Long> approveBillIds) {
        if (approveBillIds == null || approveBillIds.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete(ENTITY, new QFilter("approvebill", "in", approveBillIds).toArray());
    }
}
