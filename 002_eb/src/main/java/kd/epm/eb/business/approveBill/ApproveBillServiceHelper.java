/*
 * Links data-summary approval bills (eb_approvebill) to the report process rows (eb_reportprocess)
 * they cover, and undoes approvals on both sides. Reports and bills are matched by their period,
 * version, data type, template and entity combination: getReportBillMap builds that mapping, and
 * stopWorkFlowForOldBills uses it to stop the workflows of older bills whose reports are now also
 * covered by another bill. There are two unaudit paths. The local path resets reports, writes
 * opinion records and releases data locks. The workflow path strips templates from bills, discards
 * or deletes emptied bills, resets reports, releases locks and removes adjust records inside one
 * transaction. Lock release in unlockDimMem depends on an audit trail ID cached under a per-bill
 * key, and bills without that cached ID are skipped.
 */
package kd.epm.eb.business.approveBill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.decompose.service.DataDecomposeService;
import kd.epm.eb.business.report.reportupdate.ReportUpdateRequest;
import kd.epm.eb.business.report.reportupdate.ReportUpdateServiceHelper;
import kd.epm.eb.business.utils.WorkFlowUtil;
import kd.epm.eb.common.approveBill.ApproveOpinionNew;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;
import kd.epm.eb.common.approveBill.LocalApproveDimMemLock;
import kd.epm.eb.common.bgmddatalock.v2.DataLockService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.enums.AuditTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.OperateKeyEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.PlatUtil;
import kd.epm.eb.common.utils.cache.Cache;

public class ApproveBillServiceHelper {

    private static final Log log = LogFactory.getLog(ApproveBillServiceHelper.class);

    /**
     * 关闭报表已全部被新单据占用的旧单据的工作流
     *
     * @param approveBillIds 新的单据ID
     */
    public static void stopWorkFlowForOldBills(final Set<Long> approveBillIds) {
        // The check runs in two rounds. First, for each report touched by the new bills, one other
        // live bill on that report is taken as an old bill. Then every report of those old bills
        // is reloaded, and an old bill is stopped only if each of its reports has two or more live
        // bills. Example: old bill B covers R1 and R2, and new bill N covers only R1. The counts
        // are R1 = {N, B} and R2 = {B}, so B keeps running. If N covers both reports, both counts
        // are 2 and B is stopped.
        log.info("stopWorkFlowForOldBills approveBillIds={}", approveBillIds);
        // 根据approveBillIds获取报表关联数据，key:单据ID，value:报表ID
        final Map<Long, List<Long>> billReportMap = ApproveUtils.getInstance().getReportProcessIdsByBillIds(approveBillIds);
        // With no report links for the new bills there is nothing to compare against, so nothing
        // is stopped.
        if (CollectionUtils.isEmpty(billReportMap)) {
            log.error("stopWorkFlowForOldBills approveBillIds={}, billReportMap is empty", approveBillIds);
            return;
        }

        final Set<Long> reportIds = new HashSet<>(16);
        // Reports shared by several new bills collapse into one entry here.
        billReportMap.values().stream().forEach(ids -> reportIds.addAll(ids));

        // 根据报表ID获取数据汇总单据，key:报表ID，value:数据汇总单据ID
        final Map<Long, Set<Long>> reportBillMap = getReportBillMap(reportIds, CentralBillType.Normal);
        // Only bills whose splitbilltype equals the Normal type are counted as occupants, so child
        // and reject bills never make a report look occupied.
        if (CollectionUtils.isEmpty(reportBillMap)) {
            log.error("stopWorkFlowForOldBills approveBillIds={}, reportBillMap is empty", approveBillIds);
            return;
        }

        // 根据reportBillMap获取旧的数据汇总单据
        final Set<Long> oldBillIds = new HashSet<>(16);
        for (final Map.Entry<Long, Set<Long>> entry : reportBillMap.entrySet()) {
            final Set<Long> billIds = entry.getValue();
            // A report held by a single live bill has no second bill that could be the old one.
            if (billIds.size() < 2) {
                continue;
            }
            // 获取旧的数据汇总单据ID
            final Optional<Long> optional = billIds.stream().filter(id -> !approveBillIds.contains(id)).findFirst();
            if (optional.isPresent()) {
                oldBillIds.add(optional.get());
            }
        }
        if (oldBillIds.isEmpty()) {
            log.error("stopWorkFlowForOldBills approveBillIds={}, oldBillIds is empty", approveBillIds);
            return;
        }

        // 获取旧单据关联的报表
        final Map<Long, List<Long>> oldBillReportMap = ApproveUtils.getInstance().getReportProcessIdsByBillIds(oldBillIds);
        final Set<Long> oldReportIds = new HashSet<>(16);
        oldBillReportMap.values().stream().forEach(ids -> oldReportIds.addAll(ids));
        // 重新获取报表数据汇总单据关系
        final Map<Long, Set<Long>> oldReportBillMap = getReportBillMap(oldReportIds, CentralBillType.Normal);
        if (CollectionUtils.isEmpty(oldReportBillMap)) {
            log.error("stopWorkFlowForOldBills approveBillIds={}, oldReportBillMap is empty", approveBillIds);
            return;
        }

        // 根据oldBillReportMap和oldReportBillMap获取可关闭的工作流
        final Set<String> stopBillIds = new HashSet<>(16);
        for (final Map.Entry<Long, List<Long>> entry : oldBillReportMap.entrySet()) {
            final Long approveBillId = entry.getKey();
            final List<Long> processIds = entry.getValue();
            boolean isAllOccupy = true;
            for (final Long processId : processIds) {
                final Set<Long> billIds = oldReportBillMap.get(processId);
                // A missing entry or a single bill means this report is still held only by the old
                // bill, so its workflow must keep running.
                if (CollectionUtils.isEmpty(billIds) || billIds.size() < 2) {
                    isAllOccupy = false;
                    break;
                }
            }
            if (isAllOccupy) {
                // Workflow processes are addressed by the bill ID as a string business key.
                stopBillIds.add(approveBillId.toString());
            }
        }

        // 关闭所有可关闭的工作流
        log.info("stopWorkFlowForOldBills approveBillIds={}, stopBillIds={}", approveBillIds, stopBillIds);
        // Exceptions from WorkFlowUtil are not caught here, unlike in stopWorkflow.
        if (!stopBillIds.isEmpty()) {
            WorkFlowUtil.stopWorkFlowProcess(stopBillIds);
        }
    }

    /**
     * 根据报表ID获取数据汇总单据ID
     *
     * @param reportId 报表ID
     * @param billType 单据类型，为空时不过滤
     * @return 数据汇总单据ID集合
     */
    public static Set<Long> getReportBillMap(Long reportId, CentralBillType billType) {
        // Yields null when the report is not found or no live bill matches its dimensions, because
        // the map then has no entry for that key.
        return getReportBillMap(Collections.singleton(reportId), billType).get(reportId);
    }

    /**
     * 根据报表ID获取数据汇总单据ID
     *
     * @param reportIds 报表ID
     * @param billType  单据类型，为空时不过滤
     * @return key:报表ID，value:数据汇总单据ID
     */
    public static Map<Long, Set<Long>> getReportBillMap(Collection<Long> reportIds, CentralBillType billType) {
        // 获取维度组合信息
        final QFilter reportFilter = new QFilter("id", "in", reportIds);
        // The dimension IDs of each report feed both the IN filters below and the exact-match key
        // map.
        final DynamicObjectCollection reportList = QueryServiceHelper.query("eb_reportprocess",
                "id,model,period,version,datatype,entity,template", reportFilter.toArray());
        Set<Long> periodIds = new HashSet<>(16);
        Set<Long> versionIds = new HashSet<>(16);
        Set<Long> dataTypeIds = new HashSet<>(16);
        Set<Long> templateIds = new HashSet<>(16);
        Set<Long> entityIds = new HashSet<>(16);
        // modelId ends up holding the model of the last report row read, and the bill query
        // filters on that single value. With no rows it stays 0.
        Long modelId = 0L;
        Map<String, Long> dimReportMap = new HashMap<>(16);
        // One buffer is reused for every key and emptied with setLength(0) after each put.
        StringBuilder dimStr = new StringBuilder();
        for (final DynamicObject report : reportList) {
            final Long reportId = report.getLong("id");
            modelId = report.getLong("model");
            final Long periodId = report.getLong("period");
            final Long versionId = report.getLong("version");
            final Long datatypeId = report.getLong("datatype");
            final Long templateId = report.getLong("template");
            final Long entityId = report.getLong("entity");
            periodIds.add(periodId);
            versionIds.add(versionId);
            dataTypeIds.add(datatypeId);
            templateIds.add(templateId);
            entityIds.add(entityId);
            dimStr.append(periodId).append('!').append(versionId).append('!').append(datatypeId).append('!')
                    .append(templateId).append('!').append(entityId);
            dimReportMap.put(dimStr.toString(), reportId);
            dimStr.setLength(0);
        }

        // 获取维度组合集合关联的数据汇总单据
        QFilter qFilter = new QFilter("modelid", "=", modelId);
        qFilter.and("dim_period", "in", periodIds);
        qFilter.and("dim_version", "in", versionIds);
        qFilter.and("dim_datatype", "in", dataTypeIds);
        // Filtering on an entry field returns one row per matching template entry, so a bill with
        // several templates is matched once for each of them.
        qFilter.and("entryentity.tempid", "in", templateIds);
        qFilter.and("eborgid", "in", entityIds);

        if (billType != null) {
            qFilter.and("splitbilltype", "=", billType.getNumber());
        }

        // Discarded bills are never counted as covering a report.
        qFilter.and("billstatus", "!=", ApproveBillStatus.DISCARD.getNumber());//过滤掉作废单据
        String fields = "id, dim_datatype, dim_period, dim_version, eborgid, entryentity.tempid as tempid";
        final DynamicObjectCollection approveBills = QueryServiceHelper
                .query("eb_approvebill", fields, qFilter.toArray(), "createdate desc");

        final Map<Long, Set<Long>> reportBillMap = new HashMap<>(16);
        for (DynamicObject approveBill : approveBills) {
            final Long billId = approveBill.getLong("id");
            final Long periodId = approveBill.getLong("dim_period");
            final Long versionId = approveBill.getLong("dim_version");
            final Long datatypeId = approveBill.getLong("dim_datatype");
            final Long templateId = approveBill.getLong("tempid");
            final Long entityId = approveBill.getLong("eborgid");
            final String signKey = periodId + "!" + versionId + "!" + datatypeId + "!" + templateId + "!" + entityId;
            // Rows that passed the IN filters but match no report combination get null here and
            // are collected under a null key.
            final Long reportId = dimReportMap.get(signKey);
            // The LinkedHashSet keeps the newest-first query order and drops repeat IDs when one
            // bill matches on several rows.
            final Set<Long> billIds = reportBillMap.computeIfAbsent(reportId, (v) -> new LinkedHashSet<>(16));
            billIds.add(billId);
        }
        return reportBillMap;
    }

    /**
     * 本地审核的反审核处理，审核状态恢复到通用状态
     *
     * @param reportIds 报表IDs
     */
    public static void unauditReportsForLocal(final Set<Long> reportIds) {
        // Local unaudit is done in this order: reset all reports that share the bills, read the
        // local approval records, then write opinions and release locks together.
        log.info("unauditReportsForLocal reportIds={}", reportIds);

        // 获取审批通过的单据
        Set<Long> approveBillIds = new HashSet<>(16);
        // As in getReportBillMap, only the last row's model is kept for the filter below.
        Long modelId = 0L;
        Set<Long> periodIds = new HashSet<>(16);
        Set<Long> versionIds = new HashSet<>(16);
        Set<Long> datatypeIds = new HashSet<>(16);
        Set<Long> templateIds = new HashSet<>(16);
        final DynamicObjectCollection reportList = QueryServiceHelper.query("eb_reportprocess",
                "id,approvebill,model,version,datatype,period,template", new QFilter[]{new QFilter("id", "in", reportIds)});
        for (final DynamicObject report : reportList) {
            modelId = report.getLong("model");
            final Long approveBillId = report.getLong("approvebill");
            approveBillIds.add(approveBillId);
            periodIds.add(report.getLong("period"));
            datatypeIds.add(report.getLong("datatype"));
            versionIds.add(report.getLong("version"));
            templateIds.add(report.getLong("template"));
        }

        // 查询满足条件的报表数据
        QFilter reportFilter = new QFilter("model", "=", modelId);
        reportFilter.and("period", "in", periodIds);
        reportFilter.and("datatype", "in", datatypeIds);
        reportFilter.and("version", "in", versionIds);
        reportFilter.and("template", "in", templateIds);
        reportFilter.and("approvebill", "in", approveBillIds);

        final DynamicObjectCollection reportProcessList = QueryServiceHelper.query("eb_reportprocess"
                , "id,approvebill,status,modifier", reportFilter.toArray());
        // reportBillMap later tells ApproveOpinionServiceHelper which bill each reset report
        // belonged to.
        final Map<Long, Long> reportBillMap = new HashMap<>(reportProcessList.size());

        // 构建报表反审核更新请求
        List<ReportUpdateRequest> reportUpdateRequests = new ArrayList<>(reportProcessList.size());
        for (final DynamicObject report : reportProcessList) {
            final Long reportId = report.getLong("id");
            final Long approveBillId = report.getLong("approvebill");
            reportBillMap.put(reportId, approveBillId);
            ReportUpdateRequest reportUpdateRequest = new ReportUpdateRequest();
            reportUpdateRequest.setReportId(reportId);
            reportUpdateRequest.setOperateKey(OperateKeyEnum.REPORT_UNAUDIT.getCode());
            // The status before the update is passed along with the request.
            reportUpdateRequest.setBeforeUpdateStatus(report.getString("status"));
            // The target status is derived by ReportUpdateServiceHelper from the unaudit key and
            // the report's last modifier.
            String reportStatus = ReportUpdateServiceHelper.getReportStatus(OperateKeyEnum.REPORT_UNAUDIT.getCode(), report.getLong("modifier"));
            reportUpdateRequest.setReportStatus(reportStatus);
            // Zero values clear the submitter, the submitting entity and the bill link.
            reportUpdateRequest.setSubmitUserId(0L);
            reportUpdateRequest.setSubmitEntityId(0L);
            reportUpdateRequest.setApproveBillId(0L);
            reportUpdateRequests.add(reportUpdateRequest);
        }
        // The report reset runs before, and outside, the executeWithTX block below.
        ReportUpdateServiceHelper.updateReports(reportUpdateRequests);
        // 查询本地审核单据
        QFilter qFilter = new QFilter("approvebillid", "in", approveBillIds);
        final DynamicObjectCollection localApproveBills = QueryServiceHelper.query("eb_localapprovebill",
                "approvebillid,model,bizmodel,org.number,orgviewid,version,datatype,period,org.id,approvebillno",
                qFilter.toArray());
        // Without local approval records no opinion is written and no lock is released, but the
        // reports have already been reset above.
        if (CollectionUtils.isEmpty(localApproveBills)) {
            return;
        }

        // Both maps hold one entry per bill ID. If several local records share a bill ID, the last
        // one read wins.
        Map<Long, LocalApproveDimMemLock> approveDimMemLockMap = new HashMap<>(16);
        Map<Long, ApproveOpinionNew> approveRecordMap = new HashMap<>(16);
        for (final DynamicObject localApproveBill : localApproveBills) {
            final Long approveBillId = localApproveBill.getLong("approvebillid");
            LocalApproveDimMemLock dimMemLock = new LocalApproveDimMemLock();
            dimMemLock.setApproveBillId(approveBillId);
            dimMemLock.setModelId(localApproveBill.getLong("model"));
            dimMemLock.setBizModelId(localApproveBill.getLong("bizmodel"));
            dimMemLock.setPeriodId(localApproveBill.getLong("period"));
            dimMemLock.setVersionId(localApproveBill.getLong("version"));
            dimMemLock.setDatatypeId(localApproveBill.getLong("datatype"));
            dimMemLock.setEntityNumber(localApproveBill.getString("org.number"));
            dimMemLock.setOrgViewId(localApproveBill.getLong("orgviewid"));
            approveDimMemLockMap.put(approveBillId, dimMemLock);

            ApproveOpinionNew approveRecord = new ApproveOpinionNew();
            approveRecord.setApproveBillNo(localApproveBill.getString("approvebillno"));
            approveRecord.setEntityId(localApproveBill.getLong("org.id"));
            approveRecord.setEntityViewId(localApproveBill.getLong("orgviewid"));
            approveRecord.setOpCode("unaudit");
            approveRecord.setAuditType(AuditTypeEnum.LOCAL.getType());
            approveRecordMap.put(approveBillId, approveRecord);
        }

        // Writing the opinion records and releasing the locks are grouped in one executeWithTX
        // call.
        PlatUtil.executeWithTX(tx -> {
            // 保存审批记录
            ApproveOpinionServiceHelper.saveApproveOpinion(reportBillMap, approveRecordMap,
                    ResManager.getLocaleString("反审核", "ApproveBillListPlugin_23", "epm-eb-formplugin"));
            // 移除锁信息
            unlockDimMem(approveDimMemLockMap);
        });
    }

    /**
     * Undoes workflow approval for the given reports. It widens approveBillIds in place with child
     * and reject bills, so the caller's set is changed; an unmodifiable set would throw
     * UnsupportedOperationException. It then removes the reports' templates from every bill,
     * discards bills left without templates, and saves, deletes, resets reports and unlocks in one
     * transaction.
     */
    public static void unauditReportsForWF(final Set<Long> approveBillIds, final Set<Long> reportIds) {
        log.info("unauditReportsForWF approveBillIds={}, reportIds={}", approveBillIds, reportIds);

        // 获取所有的子单据ID
        Set<Long> subBillIds = ApproveBillHelper.getSubApproveBillIdLists(approveBillIds);
        if (CollectionUtils.isNotEmpty(subBillIds)) {
            approveBillIds.addAll(subBillIds);
        }

        // 加入关联的驳回单据
        final Set<Long> rejectBillIds = RejectOnReportService.getRejectBillIds(approveBillIds);
        if (CollectionUtils.isNotEmpty(rejectBillIds)) {
            approveBillIds.addAll(rejectBillIds);
        }

        // 获取报表关联的模板信息
        final QFilter reportFilter = new QFilter("id", "in", reportIds);
        final DynamicObjectCollection reportList = QueryServiceHelper.query("eb_reportprocess", "id,model,template", reportFilter.toArray());
        Map<Long, Long> reportModelMap = new HashMap<>(reportIds.size());
        // removeTempIds holds the templates of the reports being unaudited; these are stripped
        // from every bill below.
        Set<Long> removeTempIds = new HashSet<>(16);
        for (DynamicObject report : reportList) {
            removeTempIds.add(report.getLong("template"));
            reportModelMap.put(report.getLong("id"), report.getLong("model"));
        }
        // 待解锁的维度锁信息
        Map<Long, LocalApproveDimMemLock> approveDimMemLockMap = new HashMap<>(16);
        // 从数据汇总单据中移除无用的模板信息
        final DynamicObject[] approveBills = BusinessDataServiceHelper.load(approveBillIds.toArray(),
                EntityMetadataCache.getDataEntityType("eb_approvebill"));
        Set<Long> deleteSubBillIds = new HashSet<>(16);
        // Keeps only the bill's templates that are not being unaudited. Example: a bill with {T1,
        // T2, T3} and removeTempIds {T2} keeps {T1, T3}. If removeTempIds holds all three, the set
        // is empty, the bill is marked discarded, and a child or reject bill is also queued for
        // deletion.
        for (final DynamicObject approveBill : approveBills) {
            final DynamicObjectCollection entryEntity = approveBill.getDynamicObjectCollection("entryentity");
            final Set<Long> tempIds = new HashSet<>(16);
            for (final DynamicObject entry : entryEntity) {
                // The bill was loaded as a full object, so the template is a reference and its ID
                // is read through "tempid.id".
                final Long tempId = entry.getLong("tempid.id");
                tempIds.add(tempId);
            }
            final Set<Long> updateTempIds = tempIds.stream().filter(id -> !removeTempIds.contains(id)).collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(updateTempIds)) {
                approveBill.set("billstatus", ApproveBillStatus.DISCARD.getNumber());
                String billType = approveBill.getString("splitbilltype");
                if (CentralBillType.Child.getNumber().equals(billType) || CentralBillType.Reject.getNumber().equals(billType)) {
                    deleteSubBillIds.add(approveBill.getLong("id"));
                }
            }
            // The entry rows are rebuilt from scratch: they are cleared and one row is added per
            // remaining template. A discarded bill ends with no rows.
            final DynamicObjectCollection tempList = approveBill.getDynamicObjectCollection("entryentity");
            tempList.clear();
            for (final Long tempId : updateTempIds) {
                final DynamicObject entry = tempList.addNew();
                entry.set("tempid", tempId);
            }

            // 组装锁信息
            Long approveBillId = approveBill.getLong("id");
            LocalApproveDimMemLock dimMemLock = new LocalApproveDimMemLock();
            dimMemLock.setApproveBillId(approveBillId);
            dimMemLock.setModelId(approveBill.getLong("modelid.id"));
            dimMemLock.setBizModelId(approveBill.getLong("bizmodelid.id"));
            dimMemLock.setPeriodId(approveBill.getLong("dim_period.id"));
            dimMemLock.setVersionId(approveBill.getLong("dim_version.id"));
            dimMemLock.setDatatypeId(approveBill.getLong("dim_datatype.id"));
            dimMemLock.setEntityNumber(approveBill.getString("eborgid.number"));
            dimMemLock.setOrgViewId(approveBill.getLong("orgviewid.id"));
            approveDimMemLockMap.put(approveBillId, dimMemLock);
        }

        // Any Throwable marks the transaction for rollback and is rethrown as a KDBizException
        // that keeps only the message.
        try (TXHandle tx = TX.required()) {
            try {

                // 保存历史审批记录
                ApproveUtils.getInstance().addHistoryApproveRecord(approveBillIds, "unaudit",
                        ResManager.getLocaleString("反审核", "ApproveBillListPlugin_23", "epm-eb-formplugin"));
                // 更新单据
                SaveServiceHelper.save(approveBills);

                if (deleteSubBillIds.size() > 0) {
                    DeleteServiceHelper.delete("eb_approvebill", new QFilter[]{new QFilter("id", "in", deleteSubBillIds)});
                }

                // 将报表关联审批单据状态清空
                updateReports(approveBills, approveBillIds, removeTempIds);

                //移除锁信息
                unlockDimMem(approveDimMemLockMap);

                // 需要将调整历史的记录删除
                DataDecomposeService.getInstance().deleteAdjustRecordForReportUnaudit(reportModelMap);
            } catch (Throwable e) {
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Reads approveBills[0], so the array must not be empty, and the first bill's model is used
     * for every bill. Each bill's organization is expanded through its view into the entity IDs
     * that MemberHelper returns for RangeEnum.VALUE_50, and those are collected with the other
     * dimensions.
     */
    private static void updateReports(final DynamicObject[] approveBills, final Set<Long> approveBillIds, final Set<Long> removeTempIds) {
        final Long modelId = approveBills[0].getLong("modelid.id");
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Set<Long> periodIds = new HashSet<>(16);
        Set<Long> versionIds = new HashSet<>(16);
        Set<Long> datatypeIds = new HashSet<>(16);
        Set<Long> entityIds = new HashSet<>(16);
        for (final DynamicObject approveBill : approveBills) {
            Long orgId = approveBill.getLong("eborgid.id");
            Long orgViewId = approveBill.getLong("orgviewid.id");
            Set<Long> orgIds = MemberHelper.getEntityIdSetByView(modelCacheHelper, orgViewId, orgId, RangeEnum.VALUE_50.getValue());
            Long periodId = approveBill.getLong("dim_period.id");
            Long versionId = approveBill.getLong("dim_version.id");
            Long datatypeId = approveBill.getLong("dim_datatype.id");
            entityIds.addAll(orgIds);
            periodIds.add(periodId);
            versionIds.add(versionId);
            datatypeIds.add(datatypeId);
        }
        QFilter reportFilter = new QFilter("model", "=", modelId);
        reportFilter.and("period", "in", periodIds);
        reportFilter.and("version", "in", versionIds);
        reportFilter.and("datatype", "in", datatypeIds);
        reportFilter.and("entity", "in", entityIds);
        reportFilter.and("template", "in", removeTempIds);
        final DynamicObject[] reportProcessList = BusinessDataServiceHelper.load("eb_reportprocess",
                "id,approvebill.id,status,submituser,submitdate,submitentity,modifier.id,updatestatustime", reportFilter.toArray());
        List<ReportUpdateRequest> reportUpdateRequests = new ArrayList<>(16);
        for (final DynamicObject reportProcess : reportProcessList) {
            Long billId = reportProcess.getLong("approvebill.id");
            // Reports now linked to a bill outside approveBillIds are left untouched even when
            // their dimensions and template match.
            if (approveBillIds.contains(billId)) {
                Long modifier = reportProcess.getLong("modifier.id");
                // 恢复报表状态，清空提交信息及关联单据
                ReportUpdateRequest reportUpdateRequest = new ReportUpdateRequest();
                reportUpdateRequest.setReportId(reportProcess.getLong("id"));
                reportUpdateRequest.setOperateKey(OperateKeyEnum.REPORT_UNAUDIT.getCode());
                // Unlike the local path, no before-update status is set on these requests.
                reportUpdateRequest.setReportStatus(ReportUpdateServiceHelper.getReportStatus(OperateKeyEnum.REPORT_UNAUDIT.getCode(), modifier));
                reportUpdateRequest.setSubmitUserId(0L);
                reportUpdateRequest.setSubmitEntityId(0L);
                reportUpdateRequest.setApproveBillId(0L);
                reportUpdateRequests.add(reportUpdateRequest);
            }
        }
        ReportUpdateServiceHelper.updateReports(reportUpdateRequests);
    }

    /**
     * 解锁数据汇总单据的维度锁
     * @param approveBillIds 数据汇总单据ID集合
     */
    public static void unLockDimMemForLocalApprove(Set<Long> approveBillIds) {
        // Builds the same lock descriptors as the unaudit paths, but from the bill records
        // themselves, and hands them to unlockDimMem.
        log.info("unLockDimMemForLocalApprove approveBillIds={}", approveBillIds);
        QFilter qFilter = new QFilter("id", "in", approveBillIds);
        DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill", "id,modelid,bizmodelid,eborgid.number,orgviewid,dim_period,dim_datatype,dim_version", qFilter.toArray());
        // With no matching bills there are no locks to release.
        if (CollectionUtils.isEmpty(approveBills)) {
            return;
        }
        Map<Long, LocalApproveDimMemLock> approveDimMemLockMap = new HashMap<>(16);
        for (DynamicObject approveBill : approveBills) {
            Long approveBillId = approveBill.getLong("id");
            LocalApproveDimMemLock dimMemLock = new LocalApproveDimMemLock();
            dimMemLock.setApproveBillId(approveBillId);
            dimMemLock.setModelId(approveBill.getLong("modelid"));
            dimMemLock.setBizModelId(approveBill.getLong("bizmodelid"));
            dimMemLock.setOrgViewId(approveBill.getLong("orgviewid"));
            dimMemLock.setPeriodId(approveBill.getLong("dim_period"));
            dimMemLock.setVersionId(approveBill.getLong("dim_version"));
            dimMemLock.setDatatypeId(approveBill.getLong("dim_datatype"));
            dimMemLock.setEntityNumber(approveBill.getString("eborgid.number"));
            dimMemLock.setOrgViewId(approveBill.getLong("orgviewid"));
            approveDimMemLockMap.put(approveBillId, dimMemLock);
        }
        unlockDimMem(approveDimMemLockMap);
    }

    /**
     * The lock is released only when the cache holds an audit trail ID under
     * "approve_datalock_audittrail:" plus the bill ID. The entry is removed after unlocking, so a
     * second call for the same bill skips it. Results of all unlock calls accumulate in one
     * OperationResult that this method does not read.
     */
    private static void unlockDimMem(Map<Long, LocalApproveDimMemLock> approveDimMemLockMap) {
        if (CollectionUtils.isEmpty(approveDimMemLockMap)) {
            return;
        }
        OperationResult operationResult = new OperationResult();
        for (Map.Entry<Long, LocalApproveDimMemLock> entry : approveDimMemLockMap.entrySet()) {
            Long approveBillId = entry.getKey();
            LocalApproveDimMemLock dimMemLock = entry.getValue();
            Long modelId = dimMemLock.getModelId();
            Long versionId = dimMemLock.getVersionId();
            Long datatypeId = dimMemLock.getDatatypeId();
            Long periodId = dimMemLock.getPeriodId();
            Long bizModelId = dimMemLock.getBizModelId();
            Long orgViewId = dimMemLock.getOrgViewId();
            String entityNumber = dimMemLock.getEntityNumber();
            // 获取数据锁的审核轨迹ID，无则跳过
            Long auditTrailId = IDUtils.toLong(Cache.get().get("approve_datalock_audittrail:" + approveBillId));
            if (IDUtils.isNull(auditTrailId)) {
                continue;
            }
            log.info("unlockDimMem approveBillId={}", approveBillId);
            DataLockService.getInstance().unLock(operationResult, modelId, bizModelId, orgViewId, versionId, datatypeId, auditTrailId, entityNumber, periodId);
            Cache.get().remove("approve_datalock_audittrail:" + approveBillId);
        }
    }

    /**
     * 保存本地审核单据
     *
     * @param approveBillIds 数据汇总单据ID集合
     */
    public static void saveLocalApproveBill(Set<Long> approveBillIds) {
        // Creates one eb_localapprovebill record per bill found, copying its model, organization,
        // view and dimensions and stamping the current time as audittime. IDs with no bill produce
        // no record.
        final QFilter qFilter = new QFilter("id", "in", approveBillIds);
        final DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill",
                "id,billno,modelid,bizmodelid,eborgid,orgviewid,dim_period,dim_datatype,dim_version", qFilter.toArray());

        final List<DynamicObject> localApproveBills = new ArrayList<>(approveBills.size());
        for (final DynamicObject approveBill : approveBills) {
            DynamicObject localApproveBill = BusinessDataServiceHelper.newDynamicObject("eb_localapprovebill");
            localApproveBill.set("approvebillid", approveBill.getLong("id"));
            localApproveBill.set("model", approveBill.getLong("modelid"));
            localApproveBill.set("bizmodel", approveBill.getLong("bizmodelid"));
            localApproveBill.set("org", approveBill.getLong("eborgid"));
            localApproveBill.set("orgviewid", approveBill.getLong("orgviewid"));
            localApproveBill.set("period", approveBill.getLong("dim_period"));
            localApproveBill.set("datatype", approveBill.getLong("dim_datatype"));
            localApproveBill.set("version", approveBill.getLong("dim_version"));
            localApproveBill.set("audittime", TimeServiceHelper.now());
            localApproveBill.set("approvebillno", approveBill.getString("billno"));
            localApproveBills.add(localApproveBill);
        }

        SaveServiceHelper.save(localApproveBills.toArray(new DynamicObject[0]));
    }

    /**
     * 判定数据汇总单据是否存在下级单据
     *
     * @param approveBillIds 数据汇总单据ID
     * @return 判定结果
     */
    public static boolean hasSubBills(Set<Long> approveBillIds) {
        // Returns true when at least one of the given bills is itself a child or reject bill with
        // a non-zero parentbillid. The bills' own children are not queried.
        final QFilter qFilter = new QFilter("id", "in", approveBillIds);
        qFilter.and("parentbillid", "!=", 0L);
        qFilter.and("splitbilltype", "in", new String[]{CentralBillType.Child.getNumber(), CentralBillType.Reject.getNumber()});
        return QueryServiceHelper.exists("eb_approvebill", qFilter.toArray());
    }

    /**
     * 判定上级主体是否存在处理中或已完成的报表
     *
     * @param reportIds     报表ID
     * @param modelId       模型ID
     * @param entityViewId  主体视图ID
     * @return 判定结果
     */
    public static boolean hasHandledBillsForParentOrg(Set<Long> reportIds, Long modelId, Long entityViewId) {
        // Collects the dimensions of the given reports and the parents of each report's entity in
        // the given view, then checks whether any report on those parents, with the same model,
        // period, data type, version and template, is underway or completed.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Set<Long> periodIds = new HashSet<>(16);
        Set<Long> versionIds = new HashSet<>(16);
        Set<Long> datatypeIds = new HashSet<>(16);
        Set<Long> templateIds = new HashSet<>(16);
        Set<Long> parentEntityIds = new HashSet<>(16);
        final DynamicObjectCollection reportList = QueryServiceHelper.query("eb_reportprocess",
                "id,approvebill,model,entity,version,datatype,period,template", new QFilter[]{new QFilter("id", "in", reportIds)});
        for (final DynamicObject report : reportList) {
            periodIds.add(report.getLong("period"));
            datatypeIds.add(report.getLong("datatype"));
            versionIds.add(report.getLong("version"));
            templateIds.add(report.getLong("template"));

            // 获取上级主体
            Long entityId = report.getLong("entity");
            Member entityMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, entityId);
            // Entities not found in this view contribute no parents.
            if (entityMember != null) {
                List<Member> parentEntityMembers = modelCacheHelper.getParents(entityViewId, entityMember, false);
                parentEntityIds.addAll(parentEntityMembers.stream().map(m -> m.getId()).collect(Collectors.toSet()));
            }
        }

        QFilter reportFilter = new QFilter("model", "=", modelId);
        reportFilter.and("period", "in", periodIds);
        reportFilter.and("datatype", "in", datatypeIds);
        reportFilter.and("version", "in", versionIds);
        reportFilter.and("template", "in", templateIds);
        reportFilter.and("entity", "in", parentEntityIds);
        reportFilter.and("status", "in", Arrays.asList(new String[]{
                BgTaskStateEnum.UNDERWAY.getNumber(),
                BgTaskStateEnum.COMPLETED.getNumber()}));

        return QueryServiceHelper.exists("eb_reportprocess", reportFilter.toArray());
    }

    /**
     * 判定单据是否是工作流审核方式
     *
     * @param approveBillId 单据ID
     * @return 判定结果
     */
    public static boolean isWorkflowApprove(Long approveBillId) {
        // Returns false when the bill is not found or its audit type is anything other than the
        // workflow type.
        boolean isWorkFlow = false;
        final QFilter qFilter = new QFilter("id", "=", approveBillId);
        DynamicObject approveBill = BusinessDataServiceHelper.loadSingleFromCache("eb_approvebill",
                "audittype", qFilter.toArray());
        if (approveBill != null) {
            String auditType = approveBill.getString("audittype");
            if (AuditTypeEnum.WORKFLOW.getType().equals(auditType)) {
                isWorkFlow = true;
            }
        }
        return isWorkFlow;
    }

    /**
     * 关闭指定单据的工作流，异常只记录日志
     * @param approveBillIds 单据ID集合
     */
    public static void stopWorkflow(final Set<Long> approveBillIds) {
        // Unlike stopWorkFlowForOldBills, failures here are only logged, so the caller carries on
        // even when stopping fails.
        if (CollectionUtils.isEmpty(approveBillIds)) {
            return;
        }
        try {
            Set<String> businessKeys = approveBillIds.stream().map(Object::toString).collect(Collectors.toSet());
            WorkFlowUtil.stopWorkFlowProcess(businessKeys);
        } catch (Exception ex) {
            log.error("stopWorkflow", ex);
        }
    }
}
