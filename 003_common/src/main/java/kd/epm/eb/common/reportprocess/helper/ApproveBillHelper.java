/*
 * Reads and updates approval bills in eb_approvebill for report progress. Lookups go through
 * QueryServiceHelper with QFilter conditions on model, period, data type, version, status and
 * parent bill. getNotApproveBillProcessList matches those bills against progress rows from
 * ReportProcessServiceImpl to find rows without a live bill. Sub-bill lookups follow the
 * parentbillid link, and queryBillInfos builds the ApproveBillInfo objects for both queryBill
 * overloads and for getSubApproveBillLists. upSortVal4CentralBill is the one method that saves,
 * setting sortval on a main bill and its sub-bills.
 */
package kd.epm.eb.common.reportprocess.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.IDUtils;

/**
 * Approval bills (eb_approvebill) as report progress sees them.
 */
public class ApproveBillHelper {

    public static final String APPROVE_BILL = "eb_approvebill";

    /**
     * The approval bill a report page was opened for (its "approveBill" parameter); 0 when none.
     */
    public static Long getAppBillIdFromPage(IFormView view) {
        // A missing view or show parameter counts as no bill rather than an error.
        if (view == null || view.getFormShowParameter() == null) {
            return 0L;
        }
        Object billId = view.getFormShowParameter().getCustomParam("approveBill");
        // A missing parameter and an empty one both give 0, so callers test for 0 rather than
        // null.
        return billId == null || "".equals(billId.toString()) ? Long.valueOf(0L) : IDUtils.toLong(billId);
    }

    /**
     * Ids of the bills of the model, period, data type and version that are not discarded; with
     * onlyActive, also not yet audited.
     */
    public static Set<Long> getApproveBillIdSet(Long modelId, Long periodId, Long dataTypeId, Long versionId,
                                                boolean onlyActive) {
        // Discarded bills are always left out; audited ones stay unless onlyActive is set.
        QFilter filter = new QFilter("modelid", "=", modelId).and("dim_period", "=", periodId)
                .and("dim_datatype", "=", dataTypeId).and("dim_version", "=", versionId)
                .and("billstatus", "!=", ApproveBillStatus.DISCARD.getNumber());
        if (onlyActive) {
            filter.and("billstatus", "!=", ApproveBillStatus.AUDIT.getNumber());
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(APPROVE_BILL, "id", filter.toArray());
        Set<Long> ids = new HashSet<>(rows.size());
        rows.forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }

    /**
     * The progress rows of the templates and organizations that are on no approval bill; with
     * checkBillExists, also those whose bill is gone (discarded or deleted).
     */
    public static List<ReportProcess> getNotApproveBillProcessList(Long modelId, Long entityViewId, Long periodId,
                                                                   Long dataTypeId, Long versionId, Set<Long> templateIds,
                                                                   Set<Long> entityIds, boolean checkBillExists) {
        // The service takes the view and the id sets before period, data type and version, unlike
        // this method's own parameter order.
        List<ReportProcess> processes = ReportProcessServiceImpl.getInstance().getReportProcessList(modelId,
                entityViewId, entityIds, templateIds, periodId, dataTypeId, versionId);
        // Non-discarded bill ids are loaded only when checkBillExists is set, so a bill that is
        // discarded or no longer present is missing from the set.
        Set<Long> existBills = checkBillExists ? getApproveBillIdSet(modelId, periodId, dataTypeId, versionId, false)
                : Collections.emptySet();
        List<ReportProcess> result = new ArrayList<>(processes.size());
        for (ReportProcess process : processes) {
            Long billId = process.getApproveBillId();
            // Example: rows with bill 0, bill 5 (active) and bill 7 (discarded) give only the 0
            // row when checkBillExists is false, and the 0 and 7 rows when it is true.
            if (IDUtils.isEmptyLong(billId) || (checkBillExists && !existBills.contains(billId))) {
                result.add(process);
            }
        }
        return result;
    }

    public static Set<Long> getNotApproveBillProcessIdSet(Long modelId, Long entityViewId, Long periodId,
                                                          Long dataTypeId, Long versionId, Set<Long> templateIds,
                                                          Set<Long> entityIds, boolean checkBillExists) {
        // Same selection as the list version; the set keeps each progress id once.
        return getNotApproveBillProcessList(modelId, entityViewId, periodId, dataTypeId, versionId, templateIds,
                entityIds, checkBillExists).stream().map(ReportProcess::getId).collect(Collectors.toSet());
    }

    /**
     * Whether the bill is a central bill split into sub-bills, or one of those sub-bills.
     */
    public static boolean isCentralApproveBill(Long approveBillId) {
        // An empty id returns false without a query.
        if (IDUtils.isEmptyLong(approveBillId)) {
            return false;
        }
        DynamicObject bill = QueryServiceHelper.queryOne(APPROVE_BILL, "centralbilltype",
                new QFilter("id", "=", approveBillId).toArray());
        if (bill == null) {
            return false;
        }
        String type = bill.getString("centralbilltype");
        return CentralBillType.Main.getNumber().equals(type) || CentralBillType.Child.getNumber().equals(type);
    }

    /**
     * Ids of the sub-bills split from the given bills.
     */
    public static Set<Long> getSubApproveBillIdLists(Set<Long> mainBillIds) {
        Set<Long> ids = new HashSet<>(16);
        // Null or empty input returns an empty mutable set without a query.
        if (mainBillIds == null || mainBillIds.isEmpty()) {
            return ids;
        }
        // One query covers all parents, and discarded sub-bills are included here.
        QueryServiceHelper.query(APPROVE_BILL, "id", new QFilter("parentbillid", "in", mainBillIds).toArray())
                .forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }

    /**
     * The sub-bills of each given bill; with includeDiscard false, discarded ones are left out.
     */
    public static Map<Long, List<ApproveBillInfo>> getSubApproveBillLists(Set<Long> mainBillIds, boolean includeDiscard) {
        Map<Long, List<ApproveBillInfo>> result = new HashMap<>(16);
        if (mainBillIds == null || mainBillIds.isEmpty()) {
            return result;
        }
        // Sub-bills of all parents are read in one query; a parent with no sub-bills gets no key
        // rather than an empty list.
        QFilter filter = new QFilter("parentbillid", "in", mainBillIds);
        if (!includeDiscard) {
            filter.and("billstatus", "!=", ApproveBillStatus.DISCARD.getNumber());
        }
        // Rows are sorted by billno, so each parent's list below ends up in bill number order.
        DynamicObjectCollection rows = QueryServiceHelper.query(APPROVE_BILL, "id,parentbillid", filter.toArray(), "billno");
        Set<Long> ids = new HashSet<>(rows.size());
        rows.forEach(row -> ids.add(row.getLong("id")));
        Map<Long, ApproveBillInfo> infos = queryBillInfos(ids);
        for (DynamicObject row : rows) {
            ApproveBillInfo info = infos.get(row.getLong("id"));
            // Rows whose id has no built info are skipped.
            if (info != null) {
                result.computeIfAbsent(row.getLong("parentbillid"), key -> new ArrayList<>(8)).add(info);
            }
        }
        return result;
    }

    public static ApproveBillInfo queryBill(Long approveBillId) {
        // An empty id gives null without a query; a bill that is not found also gives null.
        if (IDUtils.isEmptyLong(approveBillId)) {
            return null;
        }
        return queryBillInfos(Collections.singleton(approveBillId)).get(approveBillId);
    }

    /**
     * The bill info of each of the given bills that exists.
     */
    public static Map<Long, ApproveBillInfo> queryBill(Set<Long> approveBillIds) {
        // Null or empty input gives a new empty map, so callers may add to it.
        if (approveBillIds == null || approveBillIds.isEmpty()) {
            return new HashMap<>(1);
        }
        return queryBillInfos(approveBillIds);
    }

    private static Map<Long, ApproveBillInfo> queryBillInfos(Set<Long> billIds) {
        Map<Long, ApproveBillInfo> infos = new HashMap<>(billIds.size());
        if (billIds.isEmpty()) {
            return infos;
        }
        // Reading entryentity.tempid yields one row per template entry, so a bill with several
        // entries appears several times.
        DynamicObjectCollection rows = QueryServiceHelper.query(APPROVE_BILL,
                "id,centralbilltype,entryentity.tempid", new QFilter("id", "in", billIds).toArray());
        for (DynamicObject row : rows) {
            // The info is built once per bill from its first row, and later rows of the same bill
            // only add their template. Example: bill 9 with entries for templates 100 and 200
            // yields one info whose templates gain 100 and 200.
            ApproveBillInfo info = infos.computeIfAbsent(row.getLong("id"), id -> {
                ApproveBillInfo newInfo = new ApproveBillInfo();
                newInfo.setId(id);
                String type = row.getString("centralbilltype");
                newInfo.setCentralBill(CentralBillType.Main.getNumber().equals(type)
                        || CentralBillType.Child.getNumber().equals(type));
                return newInfo;
            });
            long templateId = row.getLong("entryentity.tempid");
            // A template id of 0 is not added.
            if (templateId != 0L) {
                info.getTemplates().add(templateId);
            }
        }
        return infos;
    }

    /**
     * Gives the main bill and its sub-bills sort values that keep the sub-bills right after their
     * main bill: the main bill's number, then that number with the sub-bill's place.
     */
    public static void upSortVal4CentralBill(DynamicObject mainBill) {
        // mainBill must carry billno and a primary key; it is changed in place.
        String mainBillNo = mainBill.getString("billno");
        // Sub-bills are loaded sorted by billno, so the numbering below follows bill number order.
        DynamicObject[] subBills = BusinessDataServiceHelper.load(APPROVE_BILL, "id,billno,sortval",
                new QFilter("parentbillid", "=", mainBill.getPkValue()).toArray(), "billno");
        List<DynamicObject> toSave = new ArrayList<>(subBills.length + 1);
        mainBill.set("sortval", mainBillNo);
        toSave.add(mainBill);
        int index = 1;
        for (DynamicObject subBill : subBills) {
            // Example: main bill B001 with two sub-bills gives B001, B001-0001 and B001-0002.
            // Padding to four digits keeps text order equal to number order for up to 9999
            // sub-bills.
            subBill.set("sortval", mainBillNo + "-" + String.format("%04d", index++));
            toSave.add(subBill);
        }
        // The main bill and all its sub-bills are saved in one call.
        SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
    }
}
