/*
 * Builds the rows of a budget-report workbench list for one model, period, version, data type and
 * entity. getWorkbenchReportList drives the work. It queries report process records and keeps
 * those the user may see by template permission and, optionally, by the user's own tasks, while
 * collecting the kept report ids and approval bill ids. Those two id sets then key batch lookups
 * for submit descriptions, audit type text, next auditors, reject info, version-diff flags and
 * split sub-bills. buildReportEntryList joins every map back onto each kept report to produce one
 * DTO per row. The service keeps no state between calls, so one shared instance serves all
 * callers.
 */
package kd.epm.eb.business.workbench;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.approveBill.RejectOnReportService;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.templateperm.TemplatePermServiceHelper;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.enums.AuditTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.templateperm.TemplateUserQueryResult;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.workbench.WorkbenchConstant;

import org.apache.commons.lang.time.DateFormatUtils;

/**
 * Reached only through getInstance, since the constructor is private; each public method can also
 * be called on its own with the matching id sets.
 */
public class WorkbenchListDataService {

    private static final Log log = LogFactory.getLog(WorkbenchListDataService.class);

    /**
     * Holder for the single instance: the JVM creates it when this nested class is first
     * initialised on the first getInstance call, and class initialisation runs once even under
     * concurrent first calls.
     */
    private static class InnerClass {
        private static final WorkbenchListDataService instance = new WorkbenchListDataService();
    }

    public static WorkbenchListDataService getInstance() {
        return InnerClass.instance;
    }

    private WorkbenchListDataService() {
    }

    /**
     * Returns an empty list when no report process matches; otherwise at most getMaxReportCount
     * entries, in the template-number order of the query. isOnlyTask limits rows to templates of
     * tasks the current user executes, and qFilter, when not null, narrows the report query
     * further. The stats markers are logged only on the normal path, not on the early return.
     */
    public List<ReportEntryDto> getWorkbenchReportList(Long modelId, Long periodId, Long versionId, Long datatypeId, Long entityId, Long entityViewId,
                                                       boolean isOnlyTask, QFilter qFilter) {

        LogStats stats = new LogStats("getWorkbenchReportList-log:");
        stats.addInfo("getWorkbenchReportList-start.");
        DynamicObjectCollection reportList = getReportProcessList(modelId, periodId, versionId, datatypeId, entityId, qFilter);

        // Returning here also skips the permission, task and detail lookups below.
        if (CollectionUtils.isEmpty(reportList)) {
            log.error("getWorkbenchReportList reportList is empty");
            return Collections.emptyList();
        }

        stats.add("getReportProcessList end. reportList size=" + reportList.size());

        // Permissions are fetched for the single entity being listed, with the given entity view;
        // hasTemplatePerm later reads the result per report.
        TemplateUserQueryResult templateUserQueryResult = TemplatePermServiceHelper.getUserTemplatePermDetails(modelId, TemplateTypeEnum.BUDGET, null,
                Collections.singleton(entityId), entityViewId);

        stats.add("getUserTemplatePermDetails end");

        // Null when isOnlyTask is false, which filterReportAndBillIds treats as no task
        // restriction; an empty set instead hides every report.
        Set<Long> myTaskTemplateIds = getMyTaskTemplateIds(modelId, periodId, versionId, datatypeId, entityId, entityViewId, isOnlyTask);

        stats.add("getMyTaskTemplateIds end");

        // Output parameters: filterReportAndBillIds fills both sets while it filters, and every
        // lookup below is keyed by them, so the filter must run before the lookups.
        Set<Long> reportIds = new HashSet<>(16);
        Set<Long> approveBillIds = new HashSet<>(16);

        // 过滤有权限的报表和审核单据
        DynamicObjectCollection filterReportList = filterReportAndBillIds(reportList, reportIds, approveBillIds, templateUserQueryResult, myTaskTemplateIds);

        stats.add("getReportAndBillIds end, reportIds size=" + reportIds.size());

        // 报表提交、退回描述
        Map<Long, String> reportSubmitDescMap = getReportSubmitDescMap(reportIds);

        stats.add("getReportSubmitDescMap end");

        // 审核单据类型
        Map<Long, String> billAuditTypeMap = getBillAuditTypeMap(approveBillIds);

        stats.add("getBillAuditTypeMap end");


        // 审核单据当前审核人
        Map<String, String> billAuditorMap = getBillAuditorMap(approveBillIds);

        stats.add("getBillAuditorMap end");


        // 退回意见
        Map<Long, String> rejectOpinionMap = new HashMap<>(16);
        // 退回处理状态
        Map<Long, String> rejectStatusMap = new HashMap<>(16);
        // Fills both maps in place; they stay empty when either id set is empty.
        setReportRejectInfo(reportIds, approveBillIds, rejectOpinionMap, rejectStatusMap);

        stats.add("setReportRejectInfo end");

        // 版本对比状态, 有版本对比的报表id
        Set<Long> hasVerDiffReportIds = getReportIdsForVersionDiff(reportIds);

        stats.add("getReportIdsForVersionDiff end");

        // 审核拆分子单据
        Map<Long, List<ApproveBillInfo>> mainSubBillMap = getMainSubBillMap(approveBillIds);

        stats.add("getMainSubBillMap end");


        // 组装报表列表数据
        List<ReportEntryDto> reportEntryList = buildReportEntryList(filterReportList, reportSubmitDescMap, billAuditTypeMap, billAuditorMap,
                hasVerDiffReportIds, rejectOpinionMap, rejectStatusMap, mainSubBillMap);

        stats.add("buildReportEntryList end");
        stats.addInfo("getWorkbenchReportList-end.");

        // Emitted once, after all steps, so a single info line carries every stage marker of the
        // call.
        log.info(stats.toString());

        return reportEntryList;
    }

    /**
     * 获取主单据对应的拆分子单据集合
     */
    public Map<Long, List<ApproveBillInfo>> getMainSubBillMap(Set<Long> mainBillIds) {
        // Skips the helper call for an empty set; callers then get an immutable empty map and must
        // not add to it.
        if (CollectionUtils.isEmpty(mainBillIds)) {
            return Collections.emptyMap();
        }
        return ApproveBillHelper.getSubApproveBillLists(mainBillIds, false);
    }

    /**
     * For each report process, keeps only the reject-opinion row with the latest reject time among
     * current-instance rows of the given bills. Example for process 7: a 10:00 row with fdiscard
     * "0" and opinion "A" stores its status and "A"; a later 11:00 row with fdiscard "1" replaces
     * the status and removes "A", so process 7 ends with the 11:00 status and no opinion.
     */
    public void setReportRejectInfo(Set<Long> reportIds,
                                    Set<Long> approveBillIds,
                                    Map<Long, String> rejectOpinionMap,
                                    Map<Long, String> rejectStatusMap) {
        // Rows are matched on process id and bill id together, so with either set empty the method
        // returns and leaves both maps untouched.
        if (CollectionUtils.isEmpty(reportIds) || CollectionUtils.isEmpty(approveBillIds)) {
            return;
        }

        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fprocessid, frejectstatus, fopinion, frejecttime, fdiscard from t_eb_approverejectopinion where fiscurinstance = '1' and ");
        sqlBuilder.appendIn("fprocessid", reportIds.toArray());
        sqlBuilder.append(" and ");
        sqlBuilder.appendIn("fapprovebillid", approveBillIds.toArray());

        // Tracks the winning reject time per process while scanning; it is not returned.
        Map<Long, Timestamp> rejectTimeMap = new HashMap(16);

        // 退回后，最晚退回时间
        try (DataSet ds = queryDataSet(sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long processId = row.getLong("fprocessid");
                Timestamp rejectTime = row.getTimestamp("frejecttime");
                Timestamp prevRejectTime = rejectTimeMap.get(processId);

                // A row wins when nothing is stored yet or its time is strictly later. A stored
                // null time counts as nothing stored, so the next row replaces it, while a row
                // with a null time never replaces a stored time. Equal times keep the row read
                // first.
                if (prevRejectTime == null
                        || rejectTime != null
                        && prevRejectTime.before(rejectTime)) {
                    rejectTimeMap.put(processId, rejectTime);
                    rejectStatusMap.put(processId, row.getString("frejectstatus"));

                    // Only fdiscard "0" keeps the opinion text; any other value drops an opinion
                    // left by an earlier, older row.
                    String discard = row.getString("fdiscard");
                    if ("0".equals(discard)) {
                        rejectOpinionMap.put(processId, row.getString("fopinion"));
                    } else {
                        rejectOpinionMap.remove(processId);
                    }
                }
            }
        }

    }

    /**
     * A report counts as having a version difference when any bgm_versioncontrast row references
     * it with diffcount above zero; repeated rows collapse in the set.
     */
    public Set<Long> getReportIdsForVersionDiff(Set<Long> reportIds) {
        if (CollectionUtils.isEmpty(reportIds)) {
            return Collections.emptySet();
        }
        QFilter filter = new QFilter("report.id", "in", reportIds);
        filter.and("diffcount", ">", 0);
        DynamicObjectCollection versionConstrastList = QueryServiceHelper.query("bgm_versioncontrast", "report.id", filter.toArray());
        Set<Long> hasVersionDiffReportIds = new HashSet<>(versionConstrastList.size());

        for (DynamicObject versionConstrast : versionConstrastList) {
            hasVersionDiffReportIds.add(versionConstrast.getLong("report.id"));
        }
        return hasVersionDiffReportIds;
    }

    /**
     * Keys of the returned map are bill ids as strings, because the auditor lookup takes string
     * primary keys; buildReportEntryList therefore reads it with approveBillId.toString().
     */
    public Map<String, String> getBillAuditorMap(Set<Long> approveBillIds) {
        if (CollectionUtils.isEmpty(approveBillIds)) {
            return Collections.emptyMap();
        }
        Set<String> pkIds = approveBillIds.stream().map(String::valueOf).collect(Collectors.toSet());
        return ApproveUtils.getInstance().getNextAuditor(pkIds);
    }

    /**
     * Maps each bill id to display text: the localized local-audit label for local audits,
     * otherwise the workflow label filled with the bill numbers. Bills absent from eb_approvebill
     * get no entry, so their rows show no audit type.
     */
    public Map<Long, String> getBillAuditTypeMap(Set<Long> approveBillIds) {
        if (CollectionUtils.isEmpty(approveBillIds)) {
            return Collections.emptyMap();
        }

        // Source bill numbers for all bills are fetched in one batch before the loop; bills
        // without one get nothing appended.
        Map<Long, String> srcBillNoMap = RejectOnReportService.getInstance().getSrcBillNo(approveBillIds);

        Map<Long, String> auditTypeMap = new HashMap<>(approveBillIds.size());
        QFilter qFilter = new QFilter("id", "in", approveBillIds);
        DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill", "id, billno, audittype", qFilter.toArray());
        for (DynamicObject approveBill : approveBills) {
            Long billId = approveBill.getLong("id");
            String auditType = approveBill.getString("audittype");
            String auditInfo;

            if (AuditTypeEnum.LOCAL.getType().equals(auditType)) {
                auditInfo = ResManager.loadKDString("本地审核", "ApproveUtils_0", "epm-eb-business");
            } else {
                String billNos = approveBill.getString("billno");
                String srcBillNo = srcBillNoMap.get(billId);
                // Appends the source bill number after a semicolon when one exists, e.g. billno
                // "B1" with source "S9" gives "B1;S9".
                if (StringUtils.isNotEmpty(srcBillNo)) {
                    billNos += ";" + srcBillNo;
                }
                auditInfo = ResManager.loadKDString("工作流审核-审核单据：%s", "ApproveUtils_1", "epm-eb-business", billNos);
            }
            auditTypeMap.put(billId, auditInfo);
        }
        return auditTypeMap;
    }

    public Map<Long, String> getReportSubmitDescMap(Set<Long> reportIds) {
        if (CollectionUtils.isEmpty(reportIds)) {
            return Collections.emptyMap();
        }
        return ApproveUtils.getInstance().getApproveDescMap(reportIds);
    }

    /**
     * Applies template permission, then the optional task-template set, to each report in query
     * order. Kept reports add their id to reportIds and a non-null approval bill id to
     * approveBillIds; the returned collection holds only kept rows.
     */
    public DynamicObjectCollection filterReportAndBillIds(DynamicObjectCollection reportList, Set<Long> reportIds, Set<Long> approveBillIds,
                                                          TemplateUserQueryResult templateUserQueryResult, Set<Long> myTaskTemplateIds) {
        int maxReportCount = getMaxReportCount();
        DynamicObjectCollection reportProcessList = new DynamicObjectCollection();
        int count = 0;
        for (DynamicObject report : reportList) {
            Long rptEntityId = report.getLong("entity.id");
            Long rptTemplateId = report.getLong("template.id");

            boolean hasTemplatePerm = hasTemplatePerm(templateUserQueryResult, rptEntityId, rptTemplateId);

            if (hasTemplatePerm) {
                if (myTaskTemplateIds == null || myTaskTemplateIds.contains(rptTemplateId)) {
                    count++;
                    // count is raised before the check, so at most maxReportCount reports are
                    // kept: with a limit of 2, the third qualifying report makes count 3 and the
                    // loop stops without scanning the rest.
                    if (count > maxReportCount) {
                        break;
                    }

                    Long reportId = report.getLong("id");
                    reportIds.add(reportId);
                    Long approveBillId = report.getLong("approvebill");
                    if (IDUtils.isNotNull(approveBillId)) {
                        approveBillIds.add(approveBillId);
                    }
                    reportProcessList.add(report);
                }
            }
        }
        return reportProcessList;
    }

    /**
     * Builds one DTO per report, in the order of reportList. Maps are read by report id, except
     * the bill-keyed ones, which are read by the approval bill id; fields with no map entry stay
     * unset.
     */
    public List<ReportEntryDto> buildReportEntryList(DynamicObjectCollection reportList,
                                                     Map<Long, String> reportSubmitDescMap,
                                                     Map<Long, String> billAuditTypeMap,
                                                     Map<String, String> billAuditorMap,
                                                     Set<Long> hasVerDiffReportIds,
                                                     Map<Long, String> rejectOpinionMap,
                                                     Map<Long, String> rejectStatusMap,
                                                     Map<Long, List<ApproveBillInfo>> mainSubBillMap
    ) {
        List<ReportEntryDto> reportEntryList = new ArrayList<>(reportList.size());
        for (DynamicObject report : reportList) {
            Long reportId = report.getLong("id");
            String status = report.getString("status");

            ReportEntryDto reportEntryDto = new ReportEntryDto();
            reportEntryDto.setReportProcessId(reportId);
            reportEntryDto.setTemplateId(report.getLong("template.id"));
            reportEntryDto.setTemplateNumber(report.getString("template.number"));
            reportEntryDto.setTemplateName(report.getString("template.name"));
            reportEntryDto.setTemplateType(report.getString("template.templatetype"));
            reportEntryDto.setTemplateCategory(report.getLong("template.templatecatalog.id"));
            reportEntryDto.setEntityName(report.getString("entity.name"));
            reportEntryDto.setStatus(status);
            reportEntryDto.setStatusName(BgTaskStateEnum.getNameByNumber(status));
            reportEntryDto.setPeriodName(report.getString("period.name"));
            reportEntryDto.setVersionName(report.getString("version.name"));
            reportEntryDto.setDatatypeName(report.getString("datatype.name"));

            Date submitDate = report.getDate("submitdate");
            if (submitDate != null) {
                reportEntryDto.setSubmitDate(DateFormatUtils.format(submitDate, "yyyy-MM-dd HH:mm:ss"));
            }

            reportEntryDto.setSubmitUser(report.getString("submituser.name"));
            reportEntryDto.setSubmitEntity(report.getString("submitentity.name"));
            reportEntryDto.setApproveDesc(reportSubmitDescMap.get(reportId));

            Long approveBillId = report.getLong("approvebill");

            if (IDUtils.isNotNull(approveBillId)) {
                reportEntryDto.setApproveBillId(approveBillId);
                reportEntryDto.setAuditType(billAuditTypeMap.get(approveBillId));
                // The auditor map is keyed by string ids, hence the conversion.
                reportEntryDto.setAuditor(billAuditorMap.get(approveBillId.toString()));

                List<ApproveBillInfo> subBills = mainSubBillMap.get(approveBillId);

                // Counts only sub-bills whose template set includes this report's template; e.g.
                // three sub-bills of which two contain it give "2". When none match, split bills
                // stays unset rather than "0".
                if (CollectionUtils.isNotEmpty(subBills)) {
                    Long template = report.getLong("template.id");

                    List<ApproveBillInfo> bills = new ArrayList<>(16);
                    for (ApproveBillInfo subBill : subBills) {
                        Set<Long> templates = subBill.getTemplates();
                        if (templates.contains(template)) {
                            bills.add(subBill);
                        }
                    }
                    if (!bills.isEmpty()) {
                        reportEntryDto.setSplitBills(String.valueOf(bills.size()));
                    }
                }
            }

            // Reject opinions are shown only while the report is in the INCOMPLETE state.
            if (BgTaskStateEnum.INCOMPLETE.getNumber().equals(status)) {
                String opinion = rejectOpinionMap.get(reportId);
                if (StringUtils.isNotEmpty(opinion)) {
                    reportEntryDto.setRejectOpinion(opinion);
                }
            }

            // A reject status of "1" shows a check mark and any other non-empty status an empty
            // string; with no status stored the field stays unset.
            String rejectStatus = rejectStatusMap.get(reportId);
            if (StringUtils.isNotEmpty(rejectStatus)) {
                reportEntryDto.setRejectHasModify("1".equals(rejectStatus) ? "✔" : "");
            }

            reportEntryDto.setModifier(report.getString("modifier.name"));
            Date modifyDate = report.getDate("modifydate");
            if (modifyDate != null) {
                reportEntryDto.setModifyDate(DateFormatUtils.format(modifyDate, "yyyy-MM-dd HH:mm:ss"));
            }

            if (hasVerDiffReportIds.contains(reportId)) {
                reportEntryDto.setVersionConstrast(true);
            }

            reportEntryList.add(reportEntryDto);
        }
        return reportEntryList;
    }

    /**
     * All five dimensions must match exactly; qFilter is ANDed on top when given.
     */
    public DynamicObjectCollection getReportProcessList(Long modelId, Long periodId, Long versionId, Long datatypeId, Long entityId, QFilter qFilter) {
        QFilter reportFilter = new QFilter("model", "=", modelId);
        reportFilter.and("entity", "=", entityId);
        reportFilter.and("period", "=", periodId);
        reportFilter.and("version", "=", versionId);
        reportFilter.and("datatype", "=", datatypeId);

        if (qFilter != null) {
            reportFilter.and(qFilter);
        }

        // filterReportAndBillIds and buildReportEntryList read these fields by these exact names,
        // so a field dropped here breaks those reads.
        String selectFields = "id,entity.id,entity.name,template.id,template.number,template.name,template.templatetype,template.templatecatalog.id,status,period.name,version.name,datatype.name," +
                "submitdate,submituser.name,submitentity.name,approvebill,modifydate,modifier.name";

        // Rows come sorted by template number and capped at 20000, before permission filtering and
        // the getMaxReportCount limit are applied.
        return QueryServiceHelper.query("eb_reportprocess", selectFields,
                reportFilter.toArray(), "template.number", 20000);
    }

    /**
     * A null result or an all-permission result allows every report; otherwise the template must
     * be mapped to the entity. A template mapped to a set holding only 0 allows every entity, e.g.
     * {0} allows entity 42 while {5, 7} does not.
     */
    public boolean hasTemplatePerm(TemplateUserQueryResult templateUserQueryResult, Long entityId, Long templateId) {
        if (templateUserQueryResult == null || templateUserQueryResult.isHasAllPerm()) {
            return true;
        }

        Map<Long, Set<Long>> templateEntityMap =
                templateUserQueryResult.getTemplateEntityMap();
        if (templateEntityMap == null) {
            return false;
        }

        Set<Long> entityIds = templateEntityMap.get(templateId);
        boolean canAdd;
        // A template missing from the map, or mapped to an empty set, is denied.
        if (CollectionUtils.isEmpty(entityIds)) {
            canAdd = false;
        } else if (entityIds.size() == 1 && entityIds.contains(0L)) {
            canAdd = true;
        } else {
            canAdd = entityIds.contains(entityId);
        }

        return canAdd;
    }

    /**
     * Returns the template ids of task processes for this model, entity view, entity, period,
     * version and data type where the current user is listed among the executors. Ids collect into
     * a set, so a template on several tasks appears once.
     */
    public Set<Long> getMyTaskTemplateIds(Long modelId, Long periodId, Long versionId, Long datatypeId, Long entityId, Long entityViewId, boolean isOnlyTask) {
        if (!isOnlyTask) {
            return null;
        }

        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select b.ftemplateid from t_eb_task t", new Object[0]);
        sqlBuilder.append("join t_eb_tasklist a on t.ftasklistid = a.fid", new Object[0]);
        sqlBuilder.append("join t_eb_taskprocess b on t.fid = b.ftaskid", new Object[0]);
        sqlBuilder.append("left join t_eb_taskproces_executors c on b.fid = c.fid", new Object[0]);
        sqlBuilder.append("where a.fmodelid = ?", new Object[]{modelId});
        sqlBuilder.append("and b.forgviewid = ?", new Object[]{entityViewId});
        sqlBuilder.append("and b.forgid= ?", new Object[]{entityId});
        sqlBuilder.append("and a.fyearid = ?", new Object[]{periodId});
        sqlBuilder.append("and a.fversionid = ?", new Object[]{versionId});
        sqlBuilder.append("and a.fdatetypeid = ?", new Object[]{datatypeId});
        // Restricting on the executor column keeps only rows joined to an executor record of the
        // current user.
        sqlBuilder.append("and c.fbasedataid = ?", new Object[]{UserUtils.getUserId()});

        Set<Long> templateIds = new HashSet<>(16);
        // The DataSet is closed by try-with-resources even when reading a row fails.
        try (DataSet ds = queryDataSet(sqlBuilder)) {
            if (ds != null) {
                for (Row row : ds) {
                    Long templateId = row.getLong("ftemplateid");
                    templateIds.add(templateId);
                }
            }
        }
        return templateIds;
    }

    /**
     * Runs the SQL on the epm database route; both the reject query and the task query go through
     * this method with its fixed tag.
     */
    public DataSet queryDataSet(SqlBuilder sqlBuilder) {
        return DB.queryDataSet("getMyTaskProcessList", DBRoute.of("epm"), sqlBuilder);
    }

    /**
     * Upper bound on how many reports filterReportAndBillIds keeps, read from the default value of
     * the maxreportcount field of bgm_workbench_main.
     */
    public Integer getMaxReportCount() {
        // Falls back to 5000 when the metadata field has no default, and is capped at 10000
        // whatever the configured value.
        Integer maxRecordCount = CommonUtils.getMetaDataFieldDefaultValue("bgm_workbench_main", "maxreportcount", () -> WorkbenchConstant.DEFAULT_REPORT_COUNT);
        // Math.min lets a configured value only lower the limit below the constant cap, never
        // raise it above.
        return Math.min(maxRecordCount, WorkbenchConstant.MAX_REPORT_COUNT);
    }
}
