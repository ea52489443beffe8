/*
 * Loads approval bills by id, turns one loaded bill into an ApproveBillSubMitDim, and reads a
 * report progress status with plain SQL. getApproveBillSubMitDim expects a bill loaded by
 * queryBillInfosByIds, since it reads the fields that load selects. idOf turns each reference,
 * number or text into a Long id.
 */
package kd.epm.eb.common.approveBill;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;

/**
 * Reads approval bills (eb_approvebill) and the progress of their reports.
 */
public class ApproveBillQuery {

    /**
     * One shared instance, created when the class loads; the class keeps no mutable state.
     */
    private static final ApproveBillQuery INSTANCE = new ApproveBillQuery();

    /**
     * Database route used only by the SQL query in getProcessStatusStr.
     */
    private static final DBRoute route = new DBRoute("epm");

    public static ApproveBillQuery getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] queryBillInfosByIds(Set<Long> billIds) {
        // Null or empty ids return an empty array without touching the database.
        if (billIds == null || billIds.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load("eb_approvebill",
                "id,billno,modelid,eborgid,orgviewid,dim_period,dim_datatype,dim_version,entryentity.tempid",
                new QFilter("id", "in", billIds).toArray());
    }

    public ApproveBillSubMitDim getApproveBillSubMitDim(DynamicObject bill) {
        ApproveBillSubMitDim subMitDim = new ApproveBillSubMitDim();
        subMitDim.setModelId(idOf(bill.get("modelid")));
        subMitDim.setOrgId(idOf(bill.get("eborgid")));
        subMitDim.setViewId(idOf(bill.get("orgviewid")));
        subMitDim.setYearPeriodId(idOf(bill.get("dim_period")));
        subMitDim.setDataTypeId(idOf(bill.get("dim_datatype")));
        subMitDim.setVersionId(idOf(bill.get("dim_version")));
        // The entry rows of the bill; each row's tempid becomes one template id.
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        if (entries != null) {
            for (DynamicObject entry : entries) {
                Long templateId = idOf(entry.get("tempid"));
                // Null and 0 template ids are left out; the set drops repeats, so two rows with
                // template 7 give one entry.
                if (templateId != null && templateId != 0L) {
                    subMitDim.getTempIds().add(templateId);
                }
            }
        }
        return subMitDim;
    }

    /**
     * The status of the report progress row; null when the row does not exist.
     */
    public String getProcessStatusStr(Long reportProcessId, Long approveBillId) {
        try (DataSet ds = DB.queryDataSet("getProcessStatusStr", route,
                "select fstatus from t_eb_reportprocess where fid = ?", new Object[] {reportProcessId})) {
            // Only the first row is read; try-with-resources closes the DataSet on every path,
            // including an exception.
            return ds.hasNext() ? ds.next().getString("fstatus") : null;
        }
    }

    private static Long idOf(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Text is parsed: "42" gives 42, null or empty text gives null, and text that is not a
        // number throws NumberFormatException. A DynamicObject gives its id field.
        return value == null || value.toString().isEmpty() ? null : Long.valueOf(value.toString());
    }
}
