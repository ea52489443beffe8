/*
 * Answers queries about approval bills and the reports they cover, and writes the changes that
 * follow bill operations. getReportProcessIdsByBillIds reads each bill's header dimensions and
 * template entries into one ApproveBillSubMitDim per bill, and getReportProcessIdsByBill matches
 * reports against them with one broad query checked again in memory. The "Ref" methods go the
 * other way and use the report's approvebill link. Approval records go through the history entity,
 * while reject opinions are read and written with raw SQL on the epm route. Workflow calls use the
 * bill id as text as the business key. For split bills, getMainBillIds maps child bills to their
 * main bill, whose summary status updateMainApproveStatus and checkAndRejectMainBill rewrite.
 */
package kd.epm.eb.business.approvetype;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.epm.eb.business.approveBill.ApproveOpinionServiceHelper;
import kd.epm.eb.business.report.reportupdate.ReportUpdateRequest;
import kd.epm.eb.business.report.reportupdate.ReportUpdateServiceHelper;
import kd.epm.eb.business.utils.WorkFlowUtil;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;
import kd.epm.eb.common.approveBill.Entity.LocalApproveRecord;
import kd.epm.eb.common.enums.AuditTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.LocalRecordTypeEnum;
import kd.epm.eb.common.enums.OperateKeyEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.lang.time.DateFormatUtils;

/**
 * Approval bills (eb_approvebill) and the reports (eb_reportprocess) they approve: which reports a
 * bill covers, the approval records of the reports (eb_historyapproverecord), the reject opinions
 * on reports (t_eb_approverejectopinion), the workflow of the bills and the summary status of a
 * main bill split into child bills.
 */
public class ApproveUtils {

    /**
     * Written to only by checkAndRejectMainBill, after the main bills are saved.
     */
    private static final Log log = LogFactory.getLog(ApproveUtils.class);

    private static final String BILL = "eb_approvebill";

    private static final String REPORT = "eb_reportprocess";

    private static final String HISTORY = "eb_historyapproverecord";

    /**
     * The raw SQL on t_eb_approverejectopinion runs on this route: in updateRejectBillStatus,
     * deleteRejectOpinions and getUndealtRejectProcessIds.
     */
    private static final DBRoute ROUTE = DBRoute.of("epm");

    /**
     * One shared instance. The class has only static final fields, so every call reads the store
     * afresh.
     */
    private static final ApproveUtils INSTANCE = new ApproveUtils();

    public static ApproveUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Private, so getInstance is the only way to reach the instance.
     */
    private ApproveUtils() {
    }

    /**
     * The reports each bill covers: the reports of the bill's model, entity, period, version and
     * data type on one of the bill's templates. Bills that cover no report are left out.
     */
    public Map<Long, List<Long>> getReportProcessIdsByBillIds(Set<Long> approveBillIds) {
        // Null or empty input returns an empty map without any query.
        if (CollectionUtils.isEmpty(approveBillIds)) {
            return new HashMap<>(0);
        }
        // Selecting the entry field tempid gives one row per template entry. A bill with three
        // templates comes back as three rows that repeat the same header values.
        DynamicObjectCollection rows = QueryServiceHelper.query(BILL,
                "id,modelid,eborgid,orgviewid,dim_period,dim_version,dim_datatype,entryentity.tempid as tempid",
                new QFilter("id", "in", approveBillIds).toArray());
        // Insertion order follows the bills' first rows. The result map of
        // getReportProcessIdsByBill keeps that order.
        Map<Long, ApproveBillSubMitDim> dims = new LinkedHashMap<>(approveBillIds.size());
        for (DynamicObject row : rows) {
            // The header dimensions are taken once, from a bill's first row. Later rows of the
            // same bill only add their template. The code relies on getTempIds() of a new dim
            // being a collection it can add to.
            ApproveBillSubMitDim dim = dims.computeIfAbsent(row.getLong("id"), id -> {
                ApproveBillSubMitDim newDim = new ApproveBillSubMitDim();
                newDim.setModelId(row.getLong("modelid"));
                newDim.setOrgId(row.getLong("eborgid"));
                newDim.setViewId(row.getLong("orgviewid"));
                newDim.setYearPeriodId(row.getLong("dim_period"));
                newDim.setVersionId(row.getLong("dim_version"));
                newDim.setDataTypeId(row.getLong("dim_datatype"));
                return newDim;
            });
            long tempId = row.getLong("tempid");
            // A tempid of 0 is not added, so it can never match a report's template below.
            if (tempId != 0L) {
                dim.getTempIds().add(tempId);
            }
        }
        // Bills whose dims match no report get no key in the returned map.
        return getReportProcessIdsByBill(dims);
    }

    /**
     * The reports each bill covers, from the bills' submit dimensions (key: bill id).
     */
    public Map<Long, List<Long>> getReportProcessIdsByBill(Map<Long, ApproveBillSubMitDim> subMitDims) {
        // Callers must treat a bill missing from the map as covering no report.
        Map<Long, List<Long>> result = new LinkedHashMap<>(16);
        if (CollectionUtils.isEmpty(subMitDims)) {
            return result;
        }
        // Collects the union of each dimension over all bills, so a single query serves every
        // bill.
        Set<Long> modelIds = new HashSet<>(4);
        Set<Long> periodIds = new HashSet<>(4);
        Set<Long> versionIds = new HashSet<>(4);
        Set<Long> dataTypeIds = new HashSet<>(4);
        Set<Long> entityIds = new HashSet<>(16);
        Set<Long> templateIds = new HashSet<>(16);
        for (ApproveBillSubMitDim dim : subMitDims.values()) {
            modelIds.add(dim.getModelId());
            periodIds.add(dim.getYearPeriodId());
            versionIds.add(dim.getVersionId());
            dataTypeIds.add(dim.getDataTypeId());
            entityIds.add(dim.getOrgId());
            templateIds.addAll(dim.getTempIds());
        }
        // With no template on any bill nothing can match. Returning here also avoids an "in"
        // filter on an empty set.
        if (templateIds.isEmpty()) {
            return result;
        }
        // The filter matches any mix of the collected values, not each bill's own combination.
        // Example: bill A has org 1 and period P1, bill B has org 2 and period P2. The query also
        // returns a report for org 1 and period P2, which the check at 543 then drops.
        QFilter filter = new QFilter("model", "in", modelIds);
        filter.and("period", "in", periodIds);
        filter.and("version", "in", versionIds);
        filter.and("datatype", "in", dataTypeIds);
        filter.and("entity", "in", entityIds);
        filter.and("template", "in", templateIds);
        DynamicObjectCollection reports = QueryServiceHelper.query(REPORT,
                "id,model,period,version,datatype,entity,template", filter.toArray());
        // A bills × reports loop. A report that matches the dims of two bills is listed under both
        // of them.
        for (Map.Entry<Long, ApproveBillSubMitDim> entry : subMitDims.entrySet()) {
            ApproveBillSubMitDim dim = entry.getValue();
            for (DynamicObject report : reports) {
                // A report counts for a bill only when all five ids are equal and its template is
                // one of that bill's templates.
                if (IDUtils.equals(report.getLong("model"), dim.getModelId())
                        && IDUtils.equals(report.getLong("period"), dim.getYearPeriodId())
                        && IDUtils.equals(report.getLong("version"), dim.getVersionId())
                        && IDUtils.equals(report.getLong("datatype"), dim.getDataTypeId())
                        && IDUtils.equals(report.getLong("entity"), dim.getOrgId())
                        && dim.getTempIds().contains(report.getLong("template"))) {
                    result.computeIfAbsent(entry.getKey(), k -> new ArrayList<>(8)).add(report.getLong("id"));
                }
            }
        }
        return result;
    }

    /**
     * 审批单关联的报表实例id: every report the bills cover.
     */
    public Set<Long> getApproveReportProcessIds(Set<Long> approveBillIds) {
        // The set merges reports that several bills share. Order runs by bill, then by report.
        Set<Long> reportIds = new LinkedHashSet<>(16);
        getReportProcessIdsByBillIds(approveBillIds).values().forEach(reportIds::addAll);
        return reportIds;
    }

    /**
     * 业务单据引用id: the reports that are linked to (held by) one of the bills.
     */
    public Set<Long> getApproveRefReportProcessIds(Set<Long> approveBillIds) {
        // A copy of the key set, so changing the result leaves the map's view untouched.
        return new LinkedHashSet<>(getApproveRefReportProcessInfo(approveBillIds).keySet());
    }

    /**
     * The reports linked to one of the bills, by report id.
     */
    public Map<Long, ReportProcess> getApproveRefReportProcessInfo(Set<Long> approveBillIds) {
        Map<Long, ReportProcess> result = new LinkedHashMap<>(16);
        if (CollectionUtils.isEmpty(approveBillIds)) {
            return result;
        }
        // Unlike getApproveReportProcessIds, this selects reports by their approvebill link rather
        // than by the bills' dimensions. It therefore finds the reports a bill currently holds,
        // whatever templates the bill lists.
        DynamicObjectCollection reports = QueryServiceHelper.query(REPORT,
                "id,model,entity,entity.number,entity.name,period,version,datatype,template,template.number,"
                        + "template.name,status,approvebill",
                new QFilter("approvebill", "in", approveBillIds).toArray());
        for (DynamicObject report : reports) {
            ReportProcess process = new ReportProcess(report.getLong("id"), report.getLong("model"), 0L,
                    report.getLong("template"), report.getLong("entity"), report.getLong("period"),
                    report.getLong("datatype"), report.getLong("version"));
            process.setEntityNumber(report.getString("entity.number"));
            process.setEntityName(report.getString("entity.name"));
            process.setTemplateNumber(report.getString("template.number"));
            process.setTemplateName(report.getString("template.name"));
            process.setStatus(report.getString("status"));
            process.setApproveBillId(report.getLong("approvebill"));
            // Keyed by report id. Each report is linked to one bill, so no entry is overwritten.
            result.put(process.getId(), process);
        }
        return result;
    }

    /**
     * The creator of each bill.
     */
    public Map<Long, Long> queryApproveBillCreateId(Set<Long> approveBillIds) {
        Map<Long, Long> result = new HashMap<>(16);
        if (CollectionUtils.isEmpty(approveBillIds)) {
            return result;
        }
        // Bills that no longer exist are simply absent from the map.
        for (DynamicObject bill : QueryServiceHelper.query(BILL, "id,createrid",
                new QFilter("id", "in", approveBillIds).toArray())) {
            result.put(bill.getLong("id"), bill.getLong("createrid"));
        }
        return result;
    }

    /**
     * 保存历史审批记录: one approval record per report of each bill.
     */
    public void addHistoryApproveRecord(Set<Long> approveBillIds, String opCode, LocaleString opName) {
        if (CollectionUtils.isEmpty(approveBillIds)) {
            return;
        }
        // The empty check above keeps the opinion helper from being called with no bills.
        ApproveOpinionServiceHelper.saveApproveOpinionForOp(approveBillIds, opCode, opName);
    }

    /**
     * The approval records of local (non-workflow) audits on the reports, oldest first.
     */
    public List<LocalApproveRecord> getLocalApproveRecords(Set<Long> reportIds) {
        List<LocalApproveRecord> records = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(reportIds)) {
            return records;
        }
        QFilter filter = new QFilter("process", "in", reportIds);
        // Only records of the local audit type are read, so workflow audits never appear here.
        filter.and("audittype", "=", AuditTypeEnum.LOCAL.getType());
        // Sorted by audittime ascending, which gives the oldest-first order of the result.
        DynamicObjectCollection rows = QueryServiceHelper.query(HISTORY,
                "billno,operation,user,entity.name as submitentityname,view.name as viewname,"
                        + "audittime,opinion,process.entity.name as entityname",
                filter.toArray(), "audittime");
        // User ids are gathered first, so names and main positions cost two queries in all rather
        // than two per row.
        Set<Long> userIds = new HashSet<>(16);
        rows.forEach(row -> userIds.add(row.getLong("user")));
        Map<Long, String> mainJobs = getMainJobs(userIds);
        Map<Long, String> userNames = getUserNames(userIds);
        for (DynamicObject row : rows) {
            LocalApproveRecord record = new LocalApproveRecord();
            record.setApproveTime(row.getDate("audittime"));
            record.setApproveUser(row.getLong("user"));
            // A user missing from bos_user, or one without a main position, leaves the matching
            // field null.
            record.setUserName(userNames.get(row.getLong("user")));
            record.setMainJob(mainJobs.get(row.getLong("user")));
            record.setBillNo(row.getString("billno"));
            record.setOpinion(row.getString("opinion"));
            record.setEntityName(row.getString("entityname"));
            record.setSubmitEntityName(row.getString("submitentityname"));
            record.setViewName(row.getString("viewname"));
            // The type is null for operations that are neither approve nor reject, but the record
            // is still added.
            record.setType(getLocalRecordType(row.getString("operation")));
            records.add(record);
        }
        return records;
    }

    private LocalRecordTypeEnum getLocalRecordType(String operation) {
        // Two enum codes plus the literal "auditpass" count as an approval.
        if (OperateKeyEnum.AUDIT.getCode().equals(operation) || OperateKeyEnum.LOCAL_AUDIT.getCode().equals(operation)
                || "auditpass".equals(operation)) {
            return LocalRecordTypeEnum.APPROVE;
        }
        if (OperateKeyEnum.REJECT.getCode().equals(operation) || OperateKeyEnum.LOCAL_REJECT.getCode().equals(operation)) {
            return LocalRecordTypeEnum.REJECT;
        }
        return null;
    }

    /**
     * The name of each user's main (not part-time) position.
     */
    private Map<Long, String> getMainJobs(Set<Long> userIds) {
        // The query returns one row per user position entry that is not part-time. putIfAbsent
        // keeps the first non-empty position name for each user.
        Map<Long, String> mainJobs = new HashMap<>(userIds.size());
        if (userIds.isEmpty()) {
            return mainJobs;
        }
        QFilter filter = new QFilter("id", "in", userIds);
        filter.and("entryentity.ispartjob", "=", false);
        for (DynamicObject row : QueryServiceHelper.query("bos_user", "id,entryentity.position.name as position",
                filter.toArray())) {
            String position = row.getString("position");
            if (StringUtils.isNotEmpty(position)) {
                mainJobs.putIfAbsent(row.getLong("id"), position);
            }
        }
        return mainJobs;
    }

    /**
     * 报表提交、退回描述: for each report, its latest approval record, e.g.
     * "张三 提交 2024-01-31 09:05:00" followed by the opinion when there is one.
     */
    public Map<Long, String> getApproveDescMap(Set<Long> reportIds) {
        Map<Long, String> descMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(reportIds)) {
            return descMap;
        }
        // Newest first, so the first row seen for each report is its latest record. The
        // containsKey check at 707 skips every older one.
        DynamicObjectCollection rows = QueryServiceHelper.query(HISTORY,
                "process,operationname,user,audittime,opinion",
                new QFilter("process", "in", reportIds).toArray(), "audittime desc");
        Set<Long> userIds = new HashSet<>(16);
        rows.forEach(row -> userIds.add(row.getLong("user")));
        Map<Long, String> userNames = getUserNames(userIds);
        for (DynamicObject row : rows) {
            Long reportId = row.getLong("process");
            if (descMap.containsKey(reportId)) {
                continue;
            }
            StringBuilder desc = new StringBuilder();
            // Reads as user name, a space and the operation name, then the time and the opinion
            // when present.
            desc.append(userNames.get(row.getLong("user"))).append(' ').append(row.getString("operationname"));
            Date auditTime = row.getDate("audittime");
            if (auditTime != null) {
                // The time uses the pattern yyyy-MM-dd HH:mm:ss and is left out when audittime is
                // null.
                desc.append(' ').append(DateFormatUtils.format(auditTime, "yyyy-MM-dd HH:mm:ss"));
            }
            String opinion = row.getString("opinion");
            if (StringUtils.isNotEmpty(opinion)) {
                // A full-width colon separates the opinion from the rest.
                desc.append('：').append(opinion);
            }
            descMap.put(reportId, desc.toString());
        }
        return descMap;
    }

    /**
     * 删除审批记录: the approval records of the reports that belong to bills that no longer exist.
     */
    public void deleteRefApproveDesc(Set<Long> reportProcessIds) {
        if (CollectionUtils.isEmpty(reportProcessIds)) {
            return;
        }
        // Reads the records of the given reports, whatever bill they came from.
        DynamicObjectCollection rows = QueryServiceHelper.query(HISTORY, "id,approvebill",
                new QFilter("process", "in", reportProcessIds).toArray());
        Set<Long> billIds = new HashSet<>(16);
        rows.forEach(row -> billIds.add(row.getLong("approvebill")));
        Set<Long> liveBillIds = new HashSet<>(billIds.size());
        if (!billIds.isEmpty()) {
            // Only bill ids still found in eb_approvebill end up in liveBillIds.
            QueryServiceHelper.query(BILL, "id", new QFilter("id", "in", billIds).toArray())
                    .forEach(row -> liveBillIds.add(row.getLong("id")));
        }
        Set<Long> deleteIds = new HashSet<>(16);
        for (DynamicObject row : rows) {
            // Records whose bill was not found are deleted. Records of live bills stay, even for
            // the given reports.
            if (!liveBillIds.contains(row.getLong("approvebill"))) {
                deleteIds.add(row.getLong("id"));
            }
        }
        if (!deleteIds.isEmpty()) {
            DeleteServiceHelper.delete(HISTORY, new QFilter("id", "in", deleteIds).toArray());
        }
    }

    /**
     * 更新引用填报状态: the reports that the bills sent back (rejected) return to editing and lose
     * their link to the bill, and the bills' reject opinions on them are discarded.
     */
    public void updateRejectBillStatus(Set<Long> approveBillIds, Set<Long> reportProcessIds) {
        if (CollectionUtils.isEmpty(approveBillIds) || CollectionUtils.isEmpty(reportProcessIds)) {
            return;
        }
        // Only reports now in the INCOMPLETE state are reset. Reports in any other state keep
        // their status and link, though their opinions are still marked discarded at 781.
        QFilter filter = new QFilter("id", "in", reportProcessIds);
        filter.and("status", "=", BgTaskStateEnum.INCOMPLETE.getNumber());
        DynamicObjectCollection reports = QueryServiceHelper.query(REPORT, "id,status,modifier,approvebill",
                filter.toArray());
        List<ReportUpdateRequest> requests = new ArrayList<>(reports.size());
        for (DynamicObject report : reports) {
            Long billId = report.getLong("approvebill");
            // A report linked to a bill outside the given set is skipped, so one bill can't
            // release a report that another bill holds.
            if (IDUtils.isNotNull(billId) && !approveBillIds.contains(billId)) {
                continue;
            }
            ReportUpdateRequest request = new ReportUpdateRequest();
            request.setReportId(report.getLong("id"));
            request.setOperateKey(OperateKeyEnum.REPORTREJECT_DISCARD.getCode());
            // The helper is given the status before the change alongside the new one.
            request.setBeforeUpdateStatus(report.getString("status"));
            // The new status is the one a revoke by the report's last modifier would give, worked
            // out by ReportUpdateServiceHelper.
            request.setReportStatus(ReportUpdateServiceHelper.getReportStatus(OperateKeyEnum.REVOKE.getCode(),
                    report.getLong("modifier")));
            request.setApproveBillId(0L);
            requests.add(request);
        }
        // Called even when no request was built.
        ReportUpdateServiceHelper.updateReports(requests);

        // Marks the opinions of every pair of given bill and given report as discarded, not only
        // those of the reports reset above. getUndealtRejectProcessIds reads only fdiscard = '0',
        // so these opinions drop out of both "not handled" checks.
        SqlBuilder sql = new SqlBuilder();
        sql.append("update t_eb_approverejectopinion set fdiscard = '1' where ");
        sql.appendIn("fapprovebillid", approveBillIds.toArray());
        sql.append(" and ");
        sql.appendIn("fprocessid", reportProcessIds.toArray());
        DB.execute(ROUTE, sql);
    }

    /**
     * 删除审批打回意见: the reject opinions of the bills.
     */
    public void deleteRejectOpinions(Set<Long> approveBillIds) {
        if (CollectionUtils.isEmpty(approveBillIds)) {
            return;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("delete from t_eb_approverejectopinion where ");
        // Removes all opinions of the bills: of any report, discarded or not.
        sql.appendIn("fapprovebillid", approveBillIds.toArray());
        DB.execute(ROUTE, sql);
    }

    /**
     * The reports (template and entity names) that one of the bills sent back and that are not
     * handled yet: a current, not discarded reject opinion whose report was not modified.
     */
    public Set<String> getNotAllDealProcesses(Set<Long> reportProcessIds, Set<Long> approveBillIds) {
        if (CollectionUtils.isEmpty(reportProcessIds) || CollectionUtils.isEmpty(approveBillIds)) {
            return new LinkedHashSet<>(0);
        }
        // Unlike getMustModifyReportNamesForSubmitBill, this counts every pending opinion, not
        // just the must-modify ones.
        return getReportNames(getUndealtRejectProcessIds(reportProcessIds, approveBillIds, false));
    }

    /**
     * The reports (template and entity names) of the bills that were sent back with "must be
     * modified" and are not modified yet: the bill can't be submitted before they are.
     */
    public Set<String> getMustModifyReportNamesForSubmitBill(Set<Long> approveBillIds) {
        // The reports come from the bills' dimensions, so an empty bill set, or bills covering no
        // report, end here before any SQL runs.
        Set<Long> reportIds = getApproveReportProcessIds(approveBillIds);
        if (reportIds.isEmpty()) {
            return new LinkedHashSet<>(0);
        }
        return getReportNames(getUndealtRejectProcessIds(reportIds, approveBillIds, true));
    }

    /**
     * Both sets go into IN clauses. Each public caller returns early when either set could be
     * empty.
     */
    private Set<Long> getUndealtRejectProcessIds(Set<Long> reportIds, Set<Long> approveBillIds, boolean onlyMustModify) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fprocessid from t_eb_approverejectopinion where fiscurinstance = '1' and fdiscard = '0'"
                + " and frejectstatus <> '1' and ");
        sql.appendIn("fprocessid", reportIds.toArray());
        sql.append(" and ");
        sql.appendIn("fapprovebillid", approveBillIds.toArray());
        if (onlyMustModify) {
            sql.append(" and fmustmodify = '1'");
        }
        Set<Long> processIds = new LinkedHashSet<>(16);
        // The try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet ds = DB.queryDataSet("getUndealtRejectProcess", ROUTE, sql)) {
            for (Row row : ds) {
                // A report with several pending opinions is listed once.
                processIds.add(row.getLong("fprocessid"));
            }
        }
        return processIds;
    }

    /**
     * Names take the form "entity-template", ordered by template number. Two reports with the same
     * pair of names collapse into one entry.
     */
    private Set<String> getReportNames(Set<Long> reportIds) {
        Set<String> names = new LinkedHashSet<>(reportIds.size());
        if (reportIds.isEmpty()) {
            return names;
        }
        DynamicObjectCollection reports = QueryServiceHelper.query(REPORT, "id,template.name,entity.name",
                new QFilter("id", "in", reportIds).toArray(), "template.number");
        for (DynamicObject report : reports) {
            names.add(report.getString("entity.name") + "-" + report.getString("template.name"));
        }
        return names;
    }

    /**
     * The current approvers of each bill's workflow, by bill id (text), names joined with ",".
     */
    public Map<String, String> getNextAuditor(Set<String> pkIds) {
        Map<String, String> result = new HashMap<>(16);
        if (CollectionUtils.isEmpty(pkIds)) {
            return result;
        }
        // Business keys are bill ids as text. The map returned by the workflow service decides
        // which bills get an entry.
        Map<String, List<Long>> approvers = WorkflowServiceHelper.getApproversMapByBusinessKeys(pkIds.toArray(new String[0]));
        Set<Long> userIds = new HashSet<>(16);
        approvers.values().forEach(userIds::addAll);
        // When no bill has any approver the result is empty.
        if (userIds.isEmpty()) {
            return result;
        }
        Map<Long, String> userNames = getUserNames(userIds);
        for (Map.Entry<String, List<Long>> entry : approvers.entrySet()) {
            List<String> names = new ArrayList<>(entry.getValue().size());
            for (Long userId : entry.getValue()) {
                String name = userNames.get(userId);
                // Approvers not found in bos_user are dropped. A bill whose approvers are all
                // unknown maps to an empty string.
                if (name != null) {
                    names.add(name);
                }
            }
            result.put(entry.getKey(), String.join(",", names));
        }
        return result;
    }

    private Map<Long, String> getUserNames(Set<Long> userIds) {
        Map<Long, String> userNames = new HashMap<>(userIds.size());
        if (!userIds.isEmpty()) {
            QueryServiceHelper.query("bos_user", "id,name", new QFilter("id", "in", userIds).toArray())
                    .forEach(row -> userNames.put(row.getLong("id"), row.getString("name")));
        }
        return userNames;
    }

    /**
     * 终止工作流 of the bills.
     */
    public void stopBillFlowInstance(Set<Long> approveBillIds) {
        if (CollectionUtils.isEmpty(approveBillIds)) {
            return;
        }
        Set<String> businessKeys = new HashSet<>(approveBillIds.size());
        // The same id-as-text key that getNextAuditor and saveApproveBillAuditType use.
        approveBillIds.forEach(id -> businessKeys.add(id.toString()));
        WorkFlowUtil.stopWorkFlowProcess(businessKeys);
    }

    /**
     * 更新审批单轨迹类型 after submit: a bill whose submit started a workflow (it has approval tasks)
     * is audited by workflow, any other one locally.
     */
    public void saveApproveBillAuditType(Set<Long> approveBillIds) {
        if (CollectionUtils.isEmpty(approveBillIds)) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(BILL, "id,audittype",
                new QFilter("id", "in", approveBillIds).toArray());
        for (DynamicObject bill : bills) {
            // One exists query on the workflow task entity per bill, matched by the bill id as
            // business key.
            boolean hasFlow = QueryServiceHelper.exists(WorkflowServiceHelper.TASK_ENTITY,
                    new QFilter("businesskey", "=", bill.getPkValue().toString()).toArray());
            bill.set("audittype", hasFlow ? AuditTypeEnum.WORKFLOW.getType() : AuditTypeEnum.LOCAL.getType());
        }
        SaveServiceHelper.save(bills);
    }

    /**
     * 删除关联信息: the bail orgs the bills were submitted with.
     */
    public void deleteRelBailOrg(Set<Long> approveBillIds) {
        if (CollectionUtils.isEmpty(approveBillIds)) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(BILL, "id,entryentity_bailorg.bail_org",
                new QFilter("id", "in", approveBillIds).toArray());
        for (DynamicObject bill : bills) {
            // Clears all bail org entry rows. The save at 936 then stores the bills without them.
            bill.getDynamicObjectCollection("entryentity_bailorg").clear();
        }
        SaveServiceHelper.save(bills);
    }

    /**
     * After unaudit: bills that had been split (type Main) are plain bills again.
     */
    public void updateApproveSplitBillType(Set<Long> approveBillIds) {
        if (CollectionUtils.isEmpty(approveBillIds)) {
            return;
        }
        QFilter filter = new QFilter("id", "in", approveBillIds);
        // Only bills now of type Main are loaded. Bills of any other type are left as they are.
        filter.and("splitbilltype", "=", CentralBillType.Main.getNumber());
        DynamicObject[] bills = BusinessDataServiceHelper.load(BILL, "id,splitbilltype", filter.toArray());
        for (DynamicObject bill : bills) {
            bill.set("splitbilltype", CentralBillType.Normal.getNumber());
        }
        SaveServiceHelper.save(bills);
    }

    /**
     * 审批树分支移动更新汇总审批状态: the summary status (approvestatus) of the main bill of each
     * audited child bill: audited once every child that is not discarded is audited, rejected while
     * one is rejected, else submitted.
     */
    public void updateMainApproveStatus(Set<Long> approveBillIds) {
        // Only given bills of type Child with a parent contribute. Any other bill in the input is
        // ignored.
        Set<Long> mainBillIds = getMainBillIds(approveBillIds);
        if (mainBillIds.isEmpty()) {
            return;
        }
        QFilter childFilter = new QFilter("parentbillid", "in", mainBillIds);
        childFilter.and("splitbilltype", "=", CentralBillType.Child.getNumber());
        // Discarded children are left out, so they neither block nor count toward the audited
        // result.
        childFilter.and("billstatus", "!=", ApproveBillStatus.DISCARD.getNumber());
        Map<Long, List<String>> childStatus = new HashMap<>(mainBillIds.size());
        for (DynamicObject child : QueryServiceHelper.query(BILL, "parentbillid,billstatus", childFilter.toArray())) {
            childStatus.computeIfAbsent(child.getLong("parentbillid"), k -> new ArrayList<>(8))
                    .add(child.getString("billstatus"));
        }
        DynamicObject[] mainBills = BusinessDataServiceHelper.load(BILL, "id,approvestatus",
                new QFilter("id", "in", mainBillIds).toArray());
        for (DynamicObject mainBill : mainBills) {
            // A main bill with no child left that is not discarded gets an empty list and falls
            // through to submitted.
            List<String> statuses = childStatus.getOrDefault(mainBill.getLong("id"), Collections.emptyList());
            String status;
            // Reject wins over everything else. Children [audit, reject] give reject, [audit,
            // audit] give audit, and [audit, submit] give submit.
            if (statuses.contains(ApproveBillStatus.REJECT.getNumber())) {
                status = ApproveBillStatus.REJECT.getNumber();
            } else if (!statuses.isEmpty() && statuses.stream().allMatch(ApproveBillStatus.AUDIT.getNumber()::equals)) {
                status = ApproveBillStatus.AUDIT.getNumber();
            } else {
                status = ApproveBillStatus.SUBMIT.getNumber();
            }
            mainBill.set("approvestatus", status);
        }
        SaveServiceHelper.save(mainBills);
    }

    /**
     * 维护审批树分支状态为退回: when the bill is a child bill, its main bill's summary status becomes
     * rejected; an opinion, when given, is added to the main bill's approval info.
     */
    public void checkAndRejectMainBill(Long approveBillId, String opinion) {
        Set<Long> mainBillIds = getMainBillIds(Collections.singleton(approveBillId));
        if (mainBillIds.isEmpty()) {
            return;
        }
        DynamicObject[] mainBills = BusinessDataServiceHelper.load(BILL, "id,approvestatus,approveinfo",
                new QFilter("id", "in", mainBillIds).toArray());
        for (DynamicObject mainBill : mainBills) {
            mainBill.set("approvestatus", ApproveBillStatus.REJECT.getNumber());
            if (StringUtils.isNotEmpty(opinion)) {
                String info = mainBill.getString("approveinfo");
                // The opinion is appended after a newline, or stands alone when approveinfo is
                // empty.
                mainBill.set("approveinfo", StringUtils.isEmpty(info) ? opinion : info + "\n" + opinion);
            }
        }
        SaveServiceHelper.save(mainBills);
        log.info("checkAndRejectMainBill approveBillId=" + approveBillId + ", mainBillIds=" + mainBillIds);
    }

    private Set<Long> getMainBillIds(Collection<Long> approveBillIds) {
        Set<Long> mainBillIds = new HashSet<>(8);
        if (CollectionUtils.isEmpty(approveBillIds)) {
            return mainBillIds;
        }
        QFilter filter = new QFilter("id", "in", approveBillIds);
        filter.and("splitbilltype", "=", CentralBillType.Child.getNumber());
        // Child bills with parentbillid 0 have no main bill and are left out.
        filter.and("parentbillid", "!=", 0L);
        for (DynamicObject row : QueryServiceHelper.query(BILL, "parentbillid", filter.toArray())) {
            mainBillIds.add(row.getLong("parentbillid"));
        }
        return mainBillIds;
    }
}
