/*
 * Updates report process rows in eb_reportprocess when reports or their approval bills are
 * submitted, audited, rejected, revoked or unaudited, and keeps a log of each change. Callers
 * either pass ready-made requests to updateReports or pass bill ids to updateReportsByApproveBill.
 * The bill-id path loads the bills, finds the matching report rows, checks each row's current
 * status against the operation and builds one request per row. saveReportProcess then picks an
 * UPDATE shape for the operate key, runs it as one batch on the epm route and clears the entity
 * cache. saveOperateLog writes the log rows on a shared thread pool, after the database update.
 */
package kd.epm.eb.business.report.reportupdate;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.OperateKeyEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.UserUtils;

public class ReportUpdateServiceHelper {

    private static final Log logger = LogFactory.getLog(ReportUpdateServiceHelper.class);

    /**
     * Number of approve bill ids handled per round in updateReportsByApproveBill. Each chunk is
     * loaded, matched, updated and logged before the next one starts, so 12 ids run as chunks of
     * 5, 5 and 2.
     */
    private static final int BILL_BATCH_SIZE = 5;

    /**
     * Number of requests per executed batch in updateReports, so 2500 requests run as batches of
     * 1000, 1000 and 500.
     */
    private static final int REPORT_BATCH_SIZE = 1000;

    /**
     * Operate keys that detach a report from its bill: getReportUpdateRequests sets approve bill,
     * submit user and submit entity to 0 for these keys. "reject" is in this list even though
     * getReportStatus maps it to incomplete rather than to unprepared or temp-save.
     */
    private static final List<String> REVERSE_OPERATE_KEYS = Arrays.asList("revoke", "unaudit", "reject",
            "report_revoke", "report_unaudit");

    /**
     * Only the first request's operate key chooses the SQL shape for the whole list. Operate keys
     * on later requests still reach the log unchanged.
     */
    public static void updateReports(List<ReportUpdateRequest> reportUpdateRequestList) {

        LogStats stats = new LogStats("report-updateReports-log:");

        if (CollectionUtils.isEmpty(reportUpdateRequestList)) {
            logger.error("updateReports reportUpdateRequestList is empty");
            return;
        }

        stats.addInfo("report-updateReports-start.size=" + reportUpdateRequestList.size());

        String operateKey = reportUpdateRequestList.get(0).getOperateKey();

        // update reportProcess
        List<List<ReportUpdateRequest>> partitionList = Lists.partition(reportUpdateRequestList, REPORT_BATCH_SIZE);

        // Every partition runs inside one required transaction. A failure in any partition
        // therefore also rolls back the partitions already executed, and the exception is rethrown
        // after the rollback is marked.
        try (TXHandle th = TX.required()) {
            try {
                for (List<ReportUpdateRequest> partList : partitionList) {
                    saveReportProcess(partList, operateKey);
                }
            } catch (Exception e) {
                logger.error("saveReportProcess error: {}", e.getMessage());
                th.markRollback();
                throw e;
            }
        }

        stats.add("report-saveReportProcess-end.");

        // update reportUpdateLog
        saveOperateLog(reportUpdateRequestList);

        stats.addInfo("report-updateReports-end.");

        logger.info(stats.toString());
    }

    /**
     * Submit has its own lookup because the reports are not yet linked to a bill and must be
     * matched by their dimensions. Other keys find reports through their stored approvebill. Each
     * chunk is updated and logged on its own, and this method opens no transaction around the
     * chunks.
     */
    public static void updateReportsByApproveBill(Set<Long> approveBillIds, String operateKey) {

        LogStats stats = new LogStats("report-updateReportsByBill-log:");

        if (CollectionUtils.isEmpty(approveBillIds)) {
            logger.error("updateReports approveBillIds is empty");
            return;
        }

        stats.addInfo("report-updateReportsByBill-start. size=" + approveBillIds.size());
        // The set is copied to a list because Lists.partition needs a List. Each partition becomes
        // a new set again for the lookups.
        List<List<Long>> partitionList = Lists.partition(new ArrayList<>(approveBillIds), BILL_BATCH_SIZE);
        for (List<Long> partitionIds : partitionList) {
            List<ReportUpdateRequest> reportUpdateRequestList;
            if (OperateKeyEnum.SUBMIT.getCode().equals(operateKey)) {
                reportUpdateRequestList = getReportUpdateRequestsForSubmit(new HashSet<>(partitionIds));
            } else {
                reportUpdateRequestList = getReportUpdateRequests(new HashSet<>(partitionIds), operateKey);
            }
            stats.add("report-getReportUpdateRequests-end.");
            saveReportProcess(reportUpdateRequestList, operateKey);
            stats.add("report-saveReportProcess-end.");
            saveOperateLog(reportUpdateRequestList);
        }
        stats.addInfo("report-updateReportsByBill-end.");

        logger.info(stats.toString());
    }

    /**
     * Maps the key string to OperateKeyEnum and builds one parameterised statement with one
     * parameter row per request. The rows run as a single batch, and the eb_reportprocess entity
     * cache is cleared afterwards so later reads load the new status instead of cached rows.
     */
    public static void saveReportProcess(List<ReportUpdateRequest> reportUpdateRequestList, String operateKey) {

        if (CollectionUtils.isEmpty(reportUpdateRequestList)) {
            logger.error("saveReportProcess reportUpdateRequestList is empty");
            return;
        }
        logger.info("saveReportProcess reportSize={}", reportUpdateRequestList.size());
        ReportUpdateSql reportUpdateSql =
                getReportUpdateSql(reportUpdateRequestList, OperateKeyEnum.getEnumByCode(operateKey));

        DB.executeBatch(DBRoute.of("epm"), reportUpdateSql.getUpdateSql(), reportUpdateSql.getUpdateParams());

        CacheServiceHelper.clearEntityCache("eb_reportprocess");
    }

    /**
     * Builds submit requests by matching report rows to bills on the combination of entity,
     * period, version, data type and template. The model id is taken from the first loaded bill,
     * and the report query is limited to that model.
     */
    public static List<ReportUpdateRequest> getReportUpdateRequestsForSubmit(Set<Long> approveBillIds) {

        // get approve bills
        DynamicObject[] approveBills = BusinessDataServiceHelper.load(approveBillIds.toArray(),
                EntityMetadataCache.getDataEntityType("eb_approvebill"));
        if (CollectionUtils.isEmpty(approveBills)) {
            logger.error("getReportUpdateMapForSubmit approveBills is empty.");
            return Lists.newArrayList();
        }

        // get filter field
        Long modelId = approveBills[0].getLong("modelid.id");
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Set<Long> entityIds = new HashSet<>(16);
        Set<Long> periodIds = new HashSet<>(16);
        Set<Long> versionIds = new HashSet<>(16);
        Set<Long> datatypeIds = new HashSet<>(16);
        Set<Long> templateIds = new HashSet<>(16);
        StringBuilder dimStr = new StringBuilder();
        Map<Long, Long> billSubmitOrgMap = new HashMap<>(approveBillIds.size());
        Map<String, Long> dimBillIdMap = new HashMap<>(approveBillIds.size());

        // Bills whose split type is Child are skipped, so only non-child bills contribute
        // dimensions and matches.
        for (DynamicObject approveBill : approveBills) {
            String billType = approveBill.getString("splitbilltype");
            if (!CentralBillType.Child.getNumber().equals(billType)) {
                Long billId = approveBill.getLong("id");
                Long orgId = approveBill.getLong("eborgid.id");
                billSubmitOrgMap.put(billId, orgId);
                Long orgViewId = approveBill.getLong("orgviewid.id");
                // Returns the entity ids that the member helper gives for the bill's org in the
                // bill's org view with the ALL range. A report belonging to any of these entities
                // can be matched to this bill, while the submit entity stays the bill's own org.
                Set<Long> orgIds =
                        MemberHelper.getEntityIdSetByView(modelCacheHelper, orgViewId, orgId, RangeEnum.ALL.getIndex());
                entityIds.addAll(orgIds);
                Long periodId = approveBill.getLong("dim_period.id");
                Long versionId = approveBill.getLong("dim_version.id");
                Long datatypeId = approveBill.getLong("dim_datatype.id");
                periodIds.add(periodId);
                versionIds.add(versionId);
                datatypeIds.add(datatypeId);
                DynamicObjectCollection tempColl = approveBill.getDynamicObjectCollection("entryentity");
                for (DynamicObject temp : tempColl) {
                    Long tempId = temp.getLong("tempid.id");
                    templateIds.add(tempId);
                    for (Long budgetOrgId : orgIds) {
                        // Key layout is entity!period!version!datatype!template. For example,
                        // entity 101, period 2, version 3, data type 4 and template 5 give
                        // "101!2!3!4!5", which maps to this bill id. If two bills produce the same
                        // key, the bill processed later wins.
                        dimStr.append(budgetOrgId).append('!').append(periodId).append('!').append(versionId)
                                .append('!').append(datatypeId).append('!').append(tempId);
                        dimBillIdMap.put(dimStr.toString(), billId);
                        // The one builder is reused for every key, so it is emptied after each
                        // put.
                        dimStr.setLength(0);
                    }
                }
            }
        }
        // get report process
        QFilter reportFilter = new QFilter("model", "=", modelId);
        reportFilter.and("period", "in", periodIds);
        reportFilter.and("version", "in", versionIds);
        reportFilter.and("datatype", "in", datatypeIds);
        reportFilter.and("template", "in", templateIds);
        reportFilter.and("entity", "in", entityIds);

        DynamicObjectCollection reportProcessList =
                QueryServiceHelper.query("eb_reportprocess",
                        "id,status,approvebill,period,version,datatype,entity,template.id, template.number",
                        reportFilter.toArray());
        if (CollectionUtils.isEmpty(reportProcessList)) {
            logger.error("getReportUpdateMapForSubmit reportProcessList is empty.");
            return Lists.newArrayList();
        }

        Long curUserId = UserUtils.getUserId();
        Date curDate = TimeServiceHelper.now();
        List<ReportUpdateRequest> reportUpdateRequestList = new ArrayList<>(reportProcessList.size());
        for (DynamicObject reportProcess : reportProcessList) {
            Long reportId = reportProcess.getLong("id");
            Long approveBillId = reportProcess.getLong("approvebill");
            // Reports already linked to a bill are skipped before any validation, so their status
            // is never checked here.
            if (IDUtils.isNotNull(approveBillId)) {
                logger.info("getReportUpdateMapForSubmit reportId={},approveBillId={}, exist approveBill", reportId,
                        approveBillId);
                continue;
            }
            String preStatus = reportProcess.getString("status");

            // Validation runs before the dimension match. A row whose combination maps to no bill
            // but whose status blocks submit still throws, and that aborts the whole list.
            validateStatusChange(reportProcess, "submit");

            Long entityId = reportProcess.getLong("entity");
            Long periodId = reportProcess.getLong("period");
            Long versionId = reportProcess.getLong("version");
            Long datatypeId = reportProcess.getLong("datatype");
            Long tempId = reportProcess.getLong("template.id");
            // The key is built in the same order as above, so the lookup matches only when all
            // five ids are equal.
            dimStr.append(entityId).append('!').append(periodId).append('!').append(versionId).append('!')
                    .append(datatypeId).append('!').append(tempId);
            Long billId = dimBillIdMap.get(dimStr.toString());
            // No bill owns this exact combination. The builder is reset on both branches so the
            // next key starts empty.
            if (IDUtils.isNull(billId)) {
                dimStr.setLength(0);
                continue;
            }
            dimStr.setLength(0);
            ReportUpdateRequest reportUpdateRequest = new ReportUpdateRequest();
            reportUpdateRequest.setOperateKey(OperateKeyEnum.SUBMIT.getCode());
            reportUpdateRequest.setReportId(reportId);
            reportUpdateRequest.setApproveBillId(billId);
            reportUpdateRequest.setBeforeUpdateStatus(preStatus);
            // The target status is written here directly rather than through getReportStatus,
            // which would give the same underway value for submit.
            reportUpdateRequest.setReportStatus(BgTaskStateEnum.UNDERWAY.getNumber());
            reportUpdateRequest.setSubmitUserId(curUserId);
            // The submit entity is the bill's own org, not the report's entity, which may be any
            // entity returned for that org by the member helper.
            reportUpdateRequest.setSubmitEntityId(billSubmitOrgMap.get(billId));
            reportUpdateRequest.setSubmitDate(curDate);

            reportUpdateRequestList.add(reportUpdateRequest);
        }

        return reportUpdateRequestList;
    }

    /**
     * Finds rows already linked to one of the given bills that also lie in the bills' periods,
     * versions, data types and templates. Each row is validated, and its new status comes from
     * getReportStatus using the row's modifier. Keys that getReportStatus does not handle throw on
     * the first row.
     */
    public static List<ReportUpdateRequest> getReportUpdateRequests(Set<Long> approveBillIds, String operateKey) {

        // get approve bills
        DynamicObject[] approveBills = BusinessDataServiceHelper.load(approveBillIds.toArray(),
                EntityMetadataCache.getDataEntityType("eb_approvebill"));
        if (CollectionUtils.isEmpty(approveBills)) {
            logger.error("getReportUpdateMap approveBills is empty.");
            return Lists.newArrayList();
        }

        // get filter field
        Long modelId = approveBills[0].getLong("modelid.id");
        Set<Long> periodIds = new HashSet<>(16);
        Set<Long> dataTypeIds = new HashSet<>(16);
        Set<Long> versionIds = new HashSet<>(16);
        Set<Long> templateIds = new HashSet<>(16);

        for (DynamicObject approveBill : approveBills) {
            String billType = approveBill.getString("splitbilltype");
            if (!CentralBillType.Child.getNumber().equals(billType)) {
                Long periodId = approveBill.getLong("dim_period.id");
                Long dataTypeId = approveBill.getLong("dim_datatype.id");
                Long versionId = approveBill.getLong("dim_version.id");
                periodIds.add(periodId);
                dataTypeIds.add(dataTypeId);
                versionIds.add(versionId);
                DynamicObjectCollection tempColl = approveBill.getDynamicObjectCollection("entryentity");
                for (DynamicObject temp : tempColl) {
                    Long tempId = temp.getLong("tempid.id");
                    templateIds.add(tempId);
                }
            }
        }
        // get report process
        QFilter reportFilter = new QFilter("model", "=", modelId);
        reportFilter.and("period", "in", periodIds);
        reportFilter.and("version", "in", versionIds);
        reportFilter.and("datatype", "in", dataTypeIds);
        reportFilter.and("template", "in", templateIds);
        // This condition does the real linking between reports and bills. The dimension conditions
        // above narrow the result further.
        reportFilter.and("approvebill", "in", approveBillIds);

        DynamicObjectCollection reportProcessList = QueryServiceHelper.query("eb_reportprocess",
                "id,approvebill,modifier,status,template.number",
                reportFilter.toArray());

        if (CollectionUtils.isEmpty(reportProcessList)) {
            logger.error("getReportUpdateMap reportProcessList is empty.");
            return Lists.newArrayList();
        }

        List<ReportUpdateRequest> reportUpdateRequestList = new ArrayList<>(reportProcessList.size());
        for (DynamicObject reportProcess : reportProcessList) {
            Long reportId = reportProcess.getLong("id");
            String preStatus = reportProcess.getString("status");

            // Validation comes before each request is built, so one row in a wrong state aborts
            // the whole batch before anything is written.
            validateStatusChange(reportProcess, operateKey);
            ReportUpdateRequest reportUpdateRequest = new ReportUpdateRequest();
            reportUpdateRequest.setReportId(reportId);
            reportUpdateRequest.setBeforeUpdateStatus(preStatus);
            reportUpdateRequest.setReportStatus(getReportStatus(operateKey, reportProcess.getLong("modifier")));
            reportUpdateRequest.setOperateKey(operateKey);

            // For reverse keys the link fields are zeroed, and V7 then writes these zeros to the
            // row. For other keys these fields are left unset on the request.
            if (REVERSE_OPERATE_KEYS.contains(operateKey)) {
                reportUpdateRequest.setApproveBillId(0L);
                reportUpdateRequest.setSubmitUserId(0L);
                reportUpdateRequest.setSubmitEntityId(0L);
            }
            reportUpdateRequestList.add(reportUpdateRequest);
        }

        return reportUpdateRequestList;
    }

    /**
     * Returns at once; the log rows are built and saved later on the common pool. The lambda reads
     * the list when it runs, so the caller must not change the list afterwards. A failure while
     * saving the log does not reach the caller.
     */
    public static void saveOperateLog(List<ReportUpdateRequest> reportUpdateRequestList) {

        EpmThreadPools.CommPools.execute(() -> {
            Date curDate = TimeServiceHelper.now();
            List<DynamicObject> reportUpdateLogList = new ArrayList<>(reportUpdateRequestList.size());
            for (ReportUpdateRequest reportUpdateRequest : reportUpdateRequestList) {
                DynamicObject reportUpdateLog =
                        BusinessDataServiceHelper.newDynamicObject("eb_reportupdate_log");
                // Each log row gets its own global id, so a report updated twice gets two separate
                // log entries.
                reportUpdateLog.set("id", DB.genGlobalLongId());
                // The trace id lets a log row be tied to the request that triggered the update.
                reportUpdateLog.set("traceid", RequestContext.get().getTraceId());
                reportUpdateLog.set("reportid", reportUpdateRequest.getReportId());
                reportUpdateLog.set("approvebillid", reportUpdateRequest.getApproveBillId());
                reportUpdateLog.set("submituser", reportUpdateRequest.getSubmitUserId());
                reportUpdateLog.set("submitentity", reportUpdateRequest.getSubmitEntityId());
                reportUpdateLog.set("submitdate", reportUpdateRequest.getSubmitDate());
                reportUpdateLog.set("operatekey", reportUpdateRequest.getOperateKey());
                reportUpdateLog.set("prestatus", reportUpdateRequest.getBeforeUpdateStatus());
                reportUpdateLog.set("reportstatus", reportUpdateRequest.getReportStatus());
                reportUpdateLog.set("statusupdatetime", reportUpdateRequest.getStatusUpdateTime());
                // One createtime is shared by all rows in this call. statusupdatetime is copied
                // from the request rather than from the value the UPDATE wrote.
                reportUpdateLog.set("createtime", curDate);

                reportUpdateLogList.add(reportUpdateLog);
            }
            // All log rows are saved in one call.
            SaveServiceHelper.save(reportUpdateLogList.toArray(new DynamicObject[0]));
        });
    }

    /**
     * Maps an operation to the report's new status. Submit gives underway, audit gives completed,
     * and reject gives incomplete. Revoke, unaudit, report_revoke and report_unaudit give unprepared when there
     * is no modifier and temp-save otherwise. Any other key throws.
     */
    public static String getReportStatus(String operateKey, Long modifier) {

        if (OperateKeyEnum.SUBMIT.getCode().equals(operateKey)) {
            return BgTaskStateEnum.UNDERWAY.getNumber();
        }

        if ((OperateKeyEnum.AUDIT.getCode().equals(operateKey))) {
            return BgTaskStateEnum.COMPLETED.getNumber();
        }

        if ((OperateKeyEnum.REJECT.getCode().equals(operateKey))) {
            return BgTaskStateEnum.INCOMPLETE.getNumber();
        }

        if (OperateKeyEnum.REVOKE.getCode().equals(operateKey) || OperateKeyEnum.UNAUDIT.getCode().equals(operateKey)
                || OperateKeyEnum.REPORT_UNAUDIT.getCode().equals(operateKey)
                || OperateKeyEnum.REPORT_REVOKE.getCode().equals(operateKey)) {
            // For example, revoking a report with no modifier returns it to unprepared, while a
            // report that has a modifier goes back to temp-save.
            return IDUtils.isNull(modifier) ? BgTaskStateEnum.UNPREPARED.getNumber() : BgTaskStateEnum.TEMPSAVE.getNumber();
        }
        throw new KDBizException(ResManager.loadKDString("无法获取报表状态", "ReportUpdateServiceHelper_0", "epm-eb-business", new Object[0]));
    }

    /**
     * Throws when the current status does not allow the operation. Submit is allowed from
     * unprepared, temp-save or incomplete. Revoke, reject and audit need underway, and unaudit
     * needs completed. Other keys, such as report_revoke, pass without any check. The message
     * shows the template number and the status name.
     */
    public static void validateStatusChange(DynamicObject reportProcess, String operateKey) {

        String originalStatus = reportProcess.getString("status");
        String tempNumber = reportProcess.getString("template.number");
        if (OperateKeyEnum.SUBMIT.getCode().equals(operateKey)) {
            if (!BgTaskStateEnum.UNPREPARED.getNumber().equals(originalStatus)
                    && !BgTaskStateEnum.TEMPSAVE.getNumber().equals(originalStatus)
                    && !BgTaskStateEnum.INCOMPLETE.getNumber().equals(originalStatus)) {
                logger.error("validateStatusChange submit error, reportId={}", reportProcess.getLong("id"));
                throw new KDBizException(ResManager.loadResFormat("报表%1状态为%2，无法提交。", "ReportUpdateServiceHelper_1", "epm-eb-business",
                        tempNumber, BgTaskStateEnum.getNameByNumber(originalStatus)));
            }
        } else if (OperateKeyEnum.REVOKE.getCode().equals(operateKey)) {
            if (!BgTaskStateEnum.UNDERWAY.getNumber().equals(originalStatus)) {
                throw new KDBizException(ResManager.loadResFormat("报表%1状态为%2，无法撤销。", "ReportUpdateServiceHelper_2", "epm-eb-business",
                        tempNumber, BgTaskStateEnum.getNameByNumber(originalStatus)));
            }
        } else if (OperateKeyEnum.REJECT.getCode().equals(operateKey)) {
            if (!BgTaskStateEnum.UNDERWAY.getNumber().equals(originalStatus)) {
                throw new KDBizException(ResManager.loadResFormat("报表%1状态为%2，无法驳回。", "ReportUpdateServiceHelper_3", "epm-eb-business",
                        tempNumber, BgTaskStateEnum.getNameByNumber(originalStatus)));
            }
        } else if (OperateKeyEnum.AUDIT.getCode().equals(operateKey)) {
            if (!BgTaskStateEnum.UNDERWAY.getNumber().equals(originalStatus)) {
                throw new KDBizException(ResManager.loadResFormat("报表%1状态为%2，无法审核。", "ReportUpdateServiceHelper_4", "epm-eb-business",
                        tempNumber, BgTaskStateEnum.getNameByNumber(originalStatus)));
            }
        } else if (OperateKeyEnum.UNAUDIT.getCode().equals(operateKey)) {
            if (!BgTaskStateEnum.COMPLETED.getNumber().equals(originalStatus)) {
                throw new KDBizException(ResManager.loadResFormat("报表%1状态为%2，无法反审核。", "ReportUpdateServiceHelper_5", "epm-eb-business",
                        tempNumber, BgTaskStateEnum.getNameByNumber(originalStatus)));
            }
        }
    }

    /**
     * Chooses which columns are written. V7 writes the submit fields, status, bill and time; V3
     * writes status and time; V4 writes status, bill and time; V2 writes the bill only. Keys
     * outside these groups throw before any SQL runs.
     */
    private static ReportUpdateSql getReportUpdateSql(List<ReportUpdateRequest> reportUpdateRequests, OperateKeyEnum operateKey) {
        ReportUpdateSql reportUpdateSql;

        switch (operateKey) {
            case SUBMIT:
            case REVOKE:
            case REJECT:
            case UNAUDIT:
            case REPORT_REVOKE:
            case REPORT_UNAUDIT:
                reportUpdateSql = getReportUpdateSqlV7(reportUpdateRequests);
                break;
            case AUDIT:
            case LOCAL_AUDIT:
            case REPORTREJECT_REJECT:
            case REPORTREJECT_SUBMIT:
                reportUpdateSql = getReportUpdateSqlV3(reportUpdateRequests);
                break;
            case REPORTREJECT_SUBMIT_NEW:
            case REPORTREJECT_DISCARD:
            case LOCAL_REJECT:
                reportUpdateSql = getReportUpdateSqlV4(reportUpdateRequests);
                break;
            case REPORTREJECT_AUDIT:
                reportUpdateSql = getReportUpdateSqlV2(reportUpdateRequests);
                break;
            default:
                throw new KDBizException("Invalid operate key.");
        }
        return reportUpdateSql;
    }

    private static ReportUpdateSql getReportUpdateSqlV7(List<ReportUpdateRequest> reportUpdateRequests) {
        // The submit fields are copied from the request as they are, so reverse keys write the
        // zeros set in getReportUpdateRequests in place of the stored submitter and bill.
        String updateSql = "update t_eb_reportprocess set fsubmitdate = ?, fsubmituser = ?, fsubmitentity = ?, fstatus = ?, fapprovebill = ? ,fupdatestatustime = ? where fid = ?";
        // One timestamp is taken per batch, so every row in the batch gets the same update time.
        Date curDate = TimeServiceHelper.now();

        List<Object[]> updateParams = new ArrayList<>(reportUpdateRequests.size());
        for (ReportUpdateRequest reportUpdateRequest : reportUpdateRequests) {
            // Parameter order must follow the placeholders in the SQL above, with fid last.
            Object[] updateParam = new Object[7];
            updateParam[0] = reportUpdateRequest.getSubmitDate();
            updateParam[1] = reportUpdateRequest.getSubmitUserId();
            updateParam[2] = reportUpdateRequest.getSubmitEntityId();
            updateParam[3] = reportUpdateRequest.getReportStatus();
            updateParam[4] = reportUpdateRequest.getApproveBillId();
            updateParam[5] = curDate;
            updateParam[6] = reportUpdateRequest.getReportId();
            updateParams.add(updateParam);
        }
        return new ReportUpdateSql(updateSql, updateParams);
    }

    /**
     * 更新状态和单据id
     */
    private static ReportUpdateSql getReportUpdateSqlV4(List<ReportUpdateRequest> reportUpdateRequests) {
        // Submit user, submit entity and submit date are left unchanged here.
        String updateSql = "update t_eb_reportprocess set fstatus = ?, fapprovebill = ?, fupdatestatustime = ? where fid = ?";
        // As in V7, the whole batch shares one status update time.
        Date curDate = TimeServiceHelper.now();

        List<Object[]> updateParams = new ArrayList<>(16);
        for (ReportUpdateRequest reportUpdateRequest : reportUpdateRequests) {
            // Parameter order follows the placeholders: status, bill, time, then fid.
            Object[] updateParam = new Object[4];
            updateParam[0] = reportUpdateRequest.getReportStatus();
            updateParam[1] = reportUpdateRequest.getApproveBillId();
            updateParam[2] = curDate;
            updateParam[3] = reportUpdateRequest.getReportId();
            updateParams.add(updateParam);
        }

        return new ReportUpdateSql(updateSql, updateParams);
    }

    /**
     * 更新状态
     */
    private static ReportUpdateSql getReportUpdateSqlV3(List<ReportUpdateRequest> reportUpdateRequests) {
        // Keeps the stored bill link and submit fields, so an audited report stays linked to its
        // bill.
        String updateSql = "update t_eb_reportprocess set fstatus = ?, fupdatestatustime = ? where fid = ?";
        Date curDate = TimeServiceHelper.now();

        List<Object[]> updateParams = new ArrayList<>(16);
        for (ReportUpdateRequest reportUpdateRequest : reportUpdateRequests) {
            // Parameter order follows the placeholders: status, time, then fid.
            Object[] updateParam = new Object[3];
            updateParam[0] = reportUpdateRequest.getReportStatus();
            updateParam[1] = curDate;
            updateParam[2] = reportUpdateRequest.getReportId();
            updateParams.add(updateParam);
        }

        return new ReportUpdateSql(updateSql, updateParams);
    }

    /**
     * 只更新单据id
     */
    private static ReportUpdateSql getReportUpdateSqlV2(List<ReportUpdateRequest> reportUpdateRequests) {
        // Neither the status nor the status update time changes here, so the row keeps its last
        // status time.
        String updateSql = "update t_eb_reportprocess set fapprovebill = ? where fid = ?";

        List<Object[]> updateParams = new ArrayList<>(16);
        for (ReportUpdateRequest reportUpdateRequest : reportUpdateRequests) {
            Object[] updateParam = new Object[2];
            // The request's bill id is written as it is.
            updateParam[0] = reportUpdateRequest.getApproveBillId();
            updateParam[1] = reportUpdateRequest.getReportId();
            updateParams.add(updateParam);
        }
        return new ReportUpdateSql(updateSql, updateParams);
    }

}
