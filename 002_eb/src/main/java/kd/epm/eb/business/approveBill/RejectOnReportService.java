package kd.epm.eb.business.approveBill;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;

/**
 * 驳回到报表的打回单：an approval bill of split type Reject, made from a bill (its parentbillid) to
 * send some of the bill's reports back. The parent bill's audit, unaudit, rejection and deletion
 * carry over to its reject bills.
 */
public class RejectOnReportService {

    private static final String ENTITY = "eb_approvebill";

    /**
     * Stateless, so one shared instance serves every caller.
     */
    private static final RejectOnReportService INSTANCE = new RejectOnReportService();

    public static RejectOnReportService getInstance() {
        return INSTANCE;
    }

    private RejectOnReportService() {
    }

    /**
     * The reject bills made from the given bills (discarded ones too).
     */
    public static Set<Long> getRejectBillIds(Collection<Long> approveBillIds) {
        // Null or empty input gives an empty set with no query.
        Set<Long> ids = new HashSet<>(16);
        if (approveBillIds == null || approveBillIds.isEmpty()) {
            return ids;
        }
        // The match is on parentbillid, so these are the children of the given bills, in any
        // status.
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id", rejectFilter(approveBillIds).toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * The numbers of those of the given bills that are reject bills (they may be neither unaudited
     * nor deleted on their own).
     */
    public Set<String> getRejectBillNos(Collection<Long> approveBillIds) {
        Set<String> billNos = new HashSet<>(16);
        if (approveBillIds == null || approveBillIds.isEmpty()) {
            return billNos;
        }
        // The match is on the bill's own id here: it keeps only those of the given bills that are
        // reject bills themselves.
        QFilter filter = new QFilter("id", "in", approveBillIds);
        filter.and("splitbilltype", "=", CentralBillType.Reject.getNumber());
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "billno", filter.toArray())) {
            billNos.add(row.getString("billno"));
        }
        return billNos;
    }

    /**
     * For each of the given bills that is a reject bill, the number of the bill it was made from.
     */
    public Map<Long, String> getSrcBillNo(Collection<Long> approveBillIds) {
        Map<Long, String> srcBillNos = new HashMap<>(16);
        if (approveBillIds == null || approveBillIds.isEmpty()) {
            return srcBillNos;
        }
        QFilter filter = new QFilter("id", "in", approveBillIds);
        filter.and("splitbilltype", "=", CentralBillType.Reject.getNumber());
        // A reject bill maps to exactly one parent. The parents' numbers are then read in a second
        // query.
        DynamicObjectCollection rejectBills = QueryServiceHelper.query(ENTITY, "id,parentbillid", filter.toArray());
        Map<Long, Long> parentByBill = new HashMap<>(rejectBills.size());
        for (DynamicObject row : rejectBills) {
            parentByBill.put(row.getLong("id"), row.getLong("parentbillid"));
        }
        if (parentByBill.isEmpty()) {
            return srcBillNos;
        }
        Map<Long, String> parentNos = new HashMap<>(parentByBill.size());
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id,billno",
                new QFilter("id", "in", new HashSet<>(parentByBill.values())).toArray())) {
            parentNos.put(row.getLong("id"), row.getString("billno"));
        }
        for (Map.Entry<Long, Long> entry : parentByBill.entrySet()) {
            String parentNo = parentNos.get(entry.getValue());
            // A reject bill whose parent can no longer be found gets no entry.
            if (parentNo != null) {
                srcBillNos.put(entry.getKey(), parentNo);
            }
        }
        return srcBillNos;
    }

    /**
     * Reject bills that were sent back as a whole audit themselves: they take the audited status.
     */
    public void auditSelfRejectBill(Collection<Long> rejectBillIds) {
        // The given ids are neither checked for split type nor for their current status. Every
        // bill found is set to audited.
        setStatus(rejectBillIds, ApproveBillStatus.AUDIT.getNumber());
    }

    /**
     * The reject bills of the given bills that are still in use are discarded.
     */
    public void discardRefRejectBills(Collection<Long> approveBillIds) {
        if (approveBillIds == null || approveBillIds.isEmpty()) {
            return;
        }
        QFilter filter = rejectFilter(approveBillIds);
        // Bills already discarded are left out, so they aren't loaded and saved again.
        filter.and("billstatus", "!=", ApproveBillStatus.DISCARD.getNumber());
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        setStatus(ids, ApproveBillStatus.DISCARD.getNumber());
    }

    /**
     * The reject bills of the given bills are deleted.
     */
    public void deleteRefRejectBills(Collection<Long> approveBillIds) {
        Set<Long> ids = getRejectBillIds(approveBillIds);
        // Deletion runs only when there are ids, so no delete is issued with an empty in-filter.
        if (!ids.isEmpty()) {
            DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("id", "in", ids)});
        }
    }

    private static QFilter rejectFilter(Collection<Long> approveBillIds) {
        QFilter filter = new QFilter("parentbillid", "in", approveBillIds);
        filter.and("splitbilltype", "=", CentralBillType.Reject.getNumber());
        return filter;
    }

    private static void setStatus(Collection<Long> billIds, String status) {
        // Null or empty ids save nothing. Ids that match no bill are simply not loaded.
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(ENTITY, "id,billstatus",
                new QFilter[]{new QFilter("id", "in", billIds)});
        // Only id and billstatus are loaded. The save writes the new status of each loaded bill.
        for (DynamicObject bill : bills) {
            bill.set("billstatus", status);
        }
        SaveServiceHelper.save(bills);
    }
}
