/*
 * Writes and reads historical approval records in eb_historyapproverecord, which tie an approval
 * bill to a report process, and turns them into ApproveOpinion lists for display.
 * saveApproveOpinionForOp loads bill details into ApproveOpinionNew objects, inverts the
 * bill-to-report mapping from ApproveUtils, and passes both maps to saveApproveOpinion, which
 * writes one record per report. The read paths are: local approve records from ApproveUtils for
 * the old layout; history records filtered against workflow opinions, with child-bill and
 * duplicate entries dropped; and history records limited to given bills, labelled with a central
 * org. getApproveBIllIdsForWorkflow returns workflow-type bill ids of a report minus child bills.
 * All methods are static and share no state.
 */
package kd.epm.eb.business.approveBill;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.approveBill.ApproveOpinionNew;
import kd.epm.eb.common.approveBill.Entity.ApproveOpinion;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;
import kd.epm.eb.common.approveBill.Entity.LocalApproveRecord;
import kd.epm.eb.common.enums.ApproveOpTypeEnum;
import kd.epm.eb.common.enums.AuditTypeEnum;
import kd.epm.eb.common.enums.LocalRecordTypeEnum;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

public class ApproveOpinionServiceHelper {


    /**
     * 保存审核意见到历史审批记录
     * @param reportBillMap
     * @param approveRecordMap
     * @param opName
     */
    public static void saveApproveOpinion(Map<Long,Long> reportBillMap,Map<Long,ApproveOpinionNew> approveRecordMap,
                                          ILocaleString opName) {
        // One timestamp and user are taken for the whole batch, so all records written by one call
        // carry the same audit time and auditor.
        Date now = TimeServiceHelper.now();
        Long userId = UserUtils.getUserId();
        List<DynamicObject> approveRecords = new ArrayList<>(16);
        for(Map.Entry<Long,Long> entry : reportBillMap.entrySet()){
            Long reportId = entry.getKey();
            Long approveBillId = entry.getValue();
            ApproveOpinionNew billOpinion = approveRecordMap.get(approveBillId);
            // Reports whose bill has no prepared opinion are skipped and get no history record.
            if(billOpinion == null){
                continue;
            }
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("eb_historyapproverecord");
            record.set("billno", billOpinion.getApproveBillNo());
            record.set("approvebill", approveBillId);
            record.set("operationname", opName);
            record.set("operation", billOpinion.getOpCode());
            record.set("user", userId);
            record.set("entity", billOpinion.getEntityId());
            record.set("view", billOpinion.getEntityViewId());
            // The process field stores the report id, so a bill shared by several reports produces
            // one record per report.
            record.set("process", reportId);
            record.set("audittime", now);
            record.set("opinion", billOpinion.getOpinion());
            record.set("audittype", billOpinion.getAuditType());
            approveRecords.add(record);
        }
        // All records are written in one save; an empty map still results in a save call with an
        // empty array.
        SaveServiceHelper.save(approveRecords.toArray(new DynamicObject[0]));
    }

    public static List<ApproveOpinion> getLocalApproveOpinionListForOld(Long reportId) {
        QFilter reportFilter = new QFilter("id","=",reportId);
        // Only the template name is used from this query; it stays blank when the report process
        // is not found.
        DynamicObject report = QueryServiceHelper.queryOne("eb_reportprocess","template.name, entity.name",reportFilter.toArray());
        String tempName = "";
        if(report != null){
            tempName = report.getString("template.name");
        }
        List<ApproveOpinion> opinions = new ArrayList<>(16);
        List<LocalApproveRecord> localApproveRecords = ApproveUtils.getInstance()
                .getLocalApproveRecords(Sets.newHashSet(reportId));
        for (LocalApproveRecord localApproveRecord : localApproveRecords) {
            ApproveOpinion opinion = new ApproveOpinion();
            opinion.setRecordTime(localApproveRecord.getApproveTime());
            opinion.setUserId(localApproveRecord.getApproveUser());
            // Display name is built as user name and main job joined by "|".
            opinion.setUserName(localApproveRecord.getUserName()+"|"+localApproveRecord.getMainJob());
            opinion.setApproveOpinion(localApproveRecord.getOpinion());
            opinion.setTempName(tempName);
            opinion.setEntity(localApproveRecord.getEntityName());
            opinion.setApproveBillNo(localApproveRecord.getBillNo());
            opinion.setSubmitEntity(localApproveRecord.getSubmitEntityName());
            opinion.setView(localApproveRecord.getViewName());

            LocalRecordTypeEnum type = localApproveRecord.getType();
            // Only APPROVE and REJECT records reach the result; other local record types are built
            // but discarded.
            if(LocalRecordTypeEnum.APPROVE == type
                    ||  LocalRecordTypeEnum.REJECT == type
            ){
                opinion.setOpType(ApproveOpTypeEnum.APPROVE);
                if(LocalRecordTypeEnum.REJECT == type){
                    opinion.setOpType(ApproveOpTypeEnum.REJECT);
                }
                opinions.add(opinion);
            }

            // Set after the list add, which still works because the list holds the same object
            // reference; discarded opinions get it too.
            opinion.setAuditType(AuditTypeEnum.LOCAL.getType());
        }
        return opinions;
    }

    /**
     * Returns history records of the report that are not already represented by the given workflow
     * opinions; the workflow opinions themselves are only used for filtering and are not copied
     * into the result.
     */
    public static List<ApproveOpinion> getApproveOpinionList(Long reportId,List<ApproveOpinion> workflowOpinions) {
        Set<Long> workflowBillIds = new HashSet<>(16);
        //去掉重复的审批意见
        StringBuilder repeatStr = new StringBuilder();
        Set<String> repeatSet = new HashSet<>(16);

        for (ApproveOpinion workflowOpinion : workflowOpinions) {
            String approveBillId = workflowOpinion.getApproveBillId();

            String opType = "";
            ApproveOpTypeEnum approveOpTypeEnum = workflowOpinion.getOpType();
            if(approveOpTypeEnum != null){
                opType = approveOpTypeEnum.getOpType();
            }
            // Dedup key is bill id, "!", op type code, e.g. bill 1001 with op type code X gives
            // "1001!X"; a null op type gives "1001!". The builder is reused and cleared after each
            // key.
            repeatStr.append(approveBillId).append("!").append(opType);
            repeatSet.add(repeatStr.toString());
            repeatStr.setLength(0);
            workflowBillIds.add(IDUtils.toLong(approveBillId));
        }
        // Sub bills of the workflow bills are looked up so their history records can be skipped
        // below.
        Set<Long> subBillIds =  ApproveBillHelper.getSubApproveBillIdLists((workflowBillIds));
        QFilter reportFilter = new QFilter("id","=",reportId);
        DynamicObject report = QueryServiceHelper.queryOne("eb_reportprocess","template.name, entity.name",reportFilter.toArray());
        String tempName = "";
        String entityName = "";
        if(report != null){
            tempName = report.getString("template.name");
            entityName = report.getString("entity.name");
        }
        List<ApproveOpinion> opinions = new ArrayList<>(16);
        QFilter qFilter = new QFilter("process", QCP.equals, reportId);
        DynamicObjectCollection approveRecordList = QueryServiceHelper.query("eb_historyapproverecord",
                "billno, operationname, user, user.name as userName, entity.name as entName, view.name as viewName, audittime, opinion, audittype, operation, approvebill",
                qFilter.toArray());
        for (DynamicObject dynamicObject : approveRecordList) {
            Long approveBillId = dynamicObject.getLong("approvebill");
            if(subBillIds.contains(approveBillId)){
                continue;
            }
            String opType = dynamicObject.getString("operation");
            // The operation stored on the history record is matched against the workflow op type
            // code; a hit means the workflow list already has this opinion.
            repeatStr.append(approveBillId).append("!").append(opType);
            if(repeatSet.contains(repeatStr.toString())){
                // The shared builder must be cleared on both branches, otherwise the next key
                // would be appended to this one.
                repeatStr.setLength(0);
                continue;
            }
            repeatStr.setLength(0);
            ApproveOpinion opinion = new ApproveOpinion();
            opinion.setTempName(tempName);
            opinion.setEntity(entityName);
            opinion.setApproveBillNo(dynamicObject.getString("billno"));
            opinion.setOpName(dynamicObject.getString("operationname"));
            opinion.setUserId(dynamicObject.getLong("user"));
            opinion.setUserName(dynamicObject.getString("userName"));
            opinion.setSubmitEntity(dynamicObject.getString("entName"));
            opinion.setView(dynamicObject.getString("viewName"));
            opinion.setRecordTime(dynamicObject.getDate("audittime"));
            opinion.setApproveOpinion(dynamicObject.getString("opinion"));
            opinion.setAuditType(dynamicObject.getString("audittype"));
            opinions.add(opinion);
        }
        return opinions;
    }

    /**
     * Collects distinct bill ids from workflow-audit history records of the report, then removes
     * bills whose split type equals the Child number, leaving only non-child bills.
     */
    public static Set<Long> getApproveBIllIdsForWorkflow(Long reportId) {
        QFilter qFilter = new QFilter("process", QCP.equals, reportId);
        qFilter.and("audittype", QCP.equals, AuditTypeEnum.WORKFLOW.getType());
        DynamicObjectCollection approveRecordList = QueryServiceHelper.query("eb_historyapproverecord",
                "approvebill",
                qFilter.toArray());
        Set<Long> billIds = new HashSet<>(16);
        for (DynamicObject approveRecord : approveRecordList) {
            Long billId = approveRecord.getLong("approvebill");
            billIds.add(billId);
        }
        // 删掉子单
        QFilter billFilter = new QFilter("id",QCP.in,billIds);
        DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill",
                "id,splitbilltype",
                billFilter.toArray());
        for (DynamicObject bill : approveBills) {
            String billType = bill.getString("splitbilltype");
            if(CentralBillType.Child.getNumber().equals(billType)){
                // Removal works on the set built above, so a child bill appearing in several
                // records is removed once and for all.
                billIds.remove(bill.getLong("id"));
            }
        }
        return billIds;
    }

    /**
     * 保存审批单操作的审批意见
     * @param approveBillIds
     * @param opCode
     * @param opName
     */
    public static void saveApproveOpinionForOp(Set<Long> approveBillIds, String opCode, LocaleString opName) {
        Map<Long,ApproveOpinionNew> approveRecordMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("id",QCP.in,approveBillIds);
        DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill",
                "id, billno, eborgid, orgviewid,audittype",
                qFilter.toArray());
        for (DynamicObject approveBill : approveBills) {
            Long approveBillId = approveBill.getLong("id");
            ApproveOpinionNew approveRecord = new ApproveOpinionNew();
            approveRecord.setApproveBillNo(approveBill.getString("billno"));
            approveRecord.setEntityId(approveBill.getLong("eborgid"));
            approveRecord.setEntityViewId(approveBill.getLong("orgviewid"));
            approveRecord.setOpCode(opCode);
            approveRecord.setAuditType(approveBill.getString("audittype"));
            approveRecordMap.put(approveBillId,approveRecord);
        }
        Map<Long, List<Long>> billReportMap = ApproveUtils.getInstance().getReportProcessIdsByBillIds(approveBillIds);
        // Without any report linked to the bills nothing is saved.
        if(billReportMap == null || billReportMap.isEmpty()){
            return;
        }
        Map<Long, Long> reportBillMap = new HashMap<>(16);
        // Inverts bill to report ids into report to bill; if a report is linked to two bills, the
        // entry iterated last wins, e.g. bill 10 → [1, 2] and bill 11 → [2] leave report 1 → 10
        // and report 2 → whichever bill came last.
        for(Map.Entry<Long,List<Long>> entry : billReportMap.entrySet()){
            Long approveBillId = entry.getKey();
            List<Long> reportIds = entry.getValue();
            for (Long reportId : reportIds) {
                reportBillMap.put(reportId,approveBillId);
            }
        }
        saveApproveOpinion(reportBillMap,approveRecordMap,opName);


    }
    /**
     * 获取指定审批单的审核意见
     * @param reportId
     * @param billCentralOrgMap
     * @return
     */
    public static List<ApproveOpinion> getApproveOpinionList(Long reportId,Map<Long,String> billCentralOrgMap) {
        QFilter reportFilter = new QFilter("id","=",reportId);
        DynamicObject report = QueryServiceHelper.queryOne("eb_reportprocess","template.name, entity.name",reportFilter.toArray());
        String tempName = "";
        String entityName = "";
        if(report != null){
            tempName = report.getString("template.name");
            entityName = report.getString("entity.name");
        }
        List<ApproveOpinion> opinions = new ArrayList<>(16);
        QFilter qFilter = new QFilter("process", QCP.equals, reportId);
        qFilter.and("approvebill",QCP.in,billCentralOrgMap.keySet());
        DynamicObjectCollection approveRecordList = QueryServiceHelper.query("eb_historyapproverecord",
                "billno, operationname, user, user.name as userName, entity.name as entName, view.name as viewName, audittime, opinion, audittype, operation, approvebill",
                qFilter.toArray());
        for (DynamicObject dynamicObject : approveRecordList) {
            Long approveBillId = dynamicObject.getLong("approvebill");
            String centralOrg = billCentralOrgMap.get(approveBillId);
            ApproveOpinion opinion = new ApproveOpinion();
            // Template name is tagged with the bill's central org, e.g. template "Budget" and org
            // "HQ" give "Budget【HQ】".
            opinion.setTempName(String.format("%s【%s】",tempName,centralOrg));
            // Entity is the report's entity, while submit entity below comes from the history
            // record's own entity.
            opinion.setEntity(entityName);
            opinion.setApproveBillNo(dynamicObject.getString("billno"));
            opinion.setOpName(dynamicObject.getString("operationname"));
            opinion.setUserId(dynamicObject.getLong("user"));
            opinion.setUserName(dynamicObject.getString("userName"));
            opinion.setSubmitEntity(dynamicObject.getString("entName"));
            opinion.setView(dynamicObject.getString("viewName"));
            opinion.setRecordTime(dynamicObject.getDate("audittime"));
            opinion.setApproveOpinion(dynamicObject.getString("opinion"));
            opinion.setAuditType(dynamicObject.getString("audittype"));
            opinions.add(opinion);
        }
        return opinions;
    }
}
