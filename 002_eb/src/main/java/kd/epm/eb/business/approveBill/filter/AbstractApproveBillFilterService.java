/*
 * Narrows a list of approval-bill ids, given as strings, to those the current user is tied to in
 * one way: submitted, pending approval, processed or audited. Local approval bills are judged from
 * eb_approvebill by status, creator and read permission on entity members. Workflow bills are
 * judged from the workflow approver lookup or the wf_hicomment history. The pending and submit
 * checks run the local test first and pass only the remaining ids to the workflow test. History
 * queries are split into batches of BATCH_SIZE ids.
 */
package kd.epm.eb.business.approveBill.filter;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.enums.AuditTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

public abstract class AbstractApproveBillFilterService implements ApproveBillFilterService {

    /**
     * 每批的数量
     */
    protected static final int BATCH_SIZE = 500;

    /**
     * 获取我待审的单据
     * 包含本地审批流和工作流待审的单子
     * @param modelId   已经确定过模型权限了的
     * @param billIds
     * @return
     */
    protected Set<Long> getBillIdsForMyPending(Long modelId, List<String> billIds) {
        // 本地审批流
        Set<Long> pendingIds = getBillIdsForLocalPending(modelId, billIds);
        // Ids already found locally are skipped, so the workflow service is asked only about the
        // rest; when every id is local it is not called at all.
        List<String> leftIds = billIds.stream().filter(id -> !pendingIds.contains(IDUtils.toLong(id))).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(leftIds)) {
            // 工作流
            Set<Long> workIds = getBillIdsForWorkflowPending(leftIds);
            pendingIds.addAll(workIds);
        }
        return pendingIds;
    }

    /**
     * 本地审批流，待审的
     *      提交状态、主体权限
     * @param billIds 需要判断的审批单Id
     * @return 判断出来的结果 名单中
     */
    protected Set<Long> getBillIdsForLocalPending(Long modelId, List<String> billIds) {
        Set<Long> localBillIds = new HashSet<>(16);
        // 获取主体
        Map<Long, String> billOrgMap = getLocalBillOrgMap(billIds);
        // With no submitted local bills among the ids, the permission lookup is skipped entirely.
        if (billOrgMap.isEmpty()) {
            return localBillIds;
        }
        // When modelId is in the model list returned for the current user, every submitted local
        // bill counts as pending with no entity check.
        boolean isModelManage = MemberPermHelper.getLimitedModelListByUser().contains(modelId);
        if (isModelManage) {
            // 管理员只要是提交状态即可
            localBillIds.addAll(billOrgMap.keySet());
        } else {
            // 组织集合 去重
            Set<String> billOrgSet = new HashSet<>(billOrgMap.values());
            // 限定成员Id
            Set<Long> permOrgIds = new HashSet<>(16);
            // 获取有权限的组织
            for (String val : billOrgSet) {
                String[] valArr = val.split("!");
                // 审批单维度模型Id
                Long bizModelId = IDUtils.toLong(valArr[0]);
                // 审批统一组织体系
                Long orgViewId = IDUtils.toLong(valArr[1]);
                // 有权限的组织
                Set<Long> permIds = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Entity.getNumber(), modelId, bizModelId, orgViewId,true);
                if (CollectionUtils.isNotEmpty(permIds)) {
                    permOrgIds.addAll(permIds);
                }
            }
            // If the user can read no entity at all, the result stays empty.
            if (CollectionUtils.isNotEmpty(permOrgIds)) {
                for (Map.Entry<Long, String> entry : billOrgMap.entrySet()) {
                    Long billId = entry.getKey();
                    String value = entry.getValue();
                    String[] valArr = value.split("!");
                    // 单据组织
                    Long orgId = IDUtils.toLong(valArr[2]);
                    if (permOrgIds.contains(orgId)) {
                        // 只要审批单的组织在有权限的组织内，那就可以加进去
                        localBillIds.add(billId);
                    }
                }
            }
        }
        return localBillIds;
    }

    /**
     * 获取我提交的单据
     * @param billIds
     * @return
     */
    protected Set<Long> getBillIdsForMySubmit(List<String> billIds) {
        Set<Long> ids = new HashSet<>(16);
        // 本地的
        Set<Long> localIds = getBillIdsForLocalSubmit(billIds);
        if (CollectionUtils.isNotEmpty(localIds)) {
            ids.addAll(localIds);
        }
        // 工作流
        List<String> leftIds = billIds.stream().filter(id -> !localIds.contains(IDUtils.toLong(id))).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(leftIds)) {
            Set<Long> sIds = getBillIdsForWorkflowSubmit(leftIds);
            ids.addAll(sIds);
        }
        return ids;
    }

    /**
     * 获取我待审的 工作流的单据
     * @param billIds   已经确定过模型权限了的
     * @return
     */
    protected Set<Long> getBillIdsForWorkflowPending(List<String> billIds) {
        Set<Long> workflowBillIds = new HashSet<>(16);
        // 获取审核人
        Map<String, List<Long>> billApproveMap = WorkflowServiceHelper.getApproversMapByBusinessKeys(billIds.toArray(new String[billIds.size()]));
        if (CollectionUtils.isNotEmpty(billApproveMap)) {
            Set<Long> userIds = Sets.newLinkedHashSet();
            for (Map.Entry<String, List<Long>> entry : billApproveMap.entrySet()) {
                // The set is reused across entries and cleared first, so the approvers of one bill
                // never carry over into the next.
                userIds.clear();
                userIds.addAll(entry.getValue());
                if (userIds.contains(UserUtils.getUserId())) {
                    workflowBillIds.add(IDUtils.toLong(entry.getKey()));
                }
            }
        }
        return workflowBillIds;
    }

    /**
     * 获取我的提交的本地审批流单据
     * 只取出提交状态且由我创建的
     * @param billIds
     * @return
     */
    protected Set<Long> getBillIdsForLocalSubmit(List<String> billIds) {
        // billIds 转成主键
        Set<Long> ids = new HashSet<>(16);
        // Ids arrive as strings and are converted to Long for the id filter.
        billIds.stream().forEach(id -> ids.add(IDUtils.toLong(id)));
        Set<Long> localBillIds = new HashSet<>(16);
        QFilter qFilter = new QFilter("id", "in", ids);
        qFilter.and(new QFilter("audittype", "=", AuditTypeEnum.LOCAL.getType()));
        qFilter.and(new QFilter("billstatus", "=", ApproveBillStatus.SUBMIT.getNumber()));
        // Limited to local-audit bills in submit status whose creator is the current user.
        qFilter.and(new QFilter("createrid.id", "=", UserUtils.getUserId()));
        DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill",
                "id,eborgid.id",
                qFilter.toArray());
        for (DynamicObject approveBill : approveBills) {
            Long billId = approveBill.getLong("id");
            localBillIds.add(billId);
        }
        return localBillIds;
    }

    /**
     * 获取 审批单 对应的提交人的审批流
     * @param billIds
     * @return
     */
    protected Set<Long> getBillIdsForWorkflowSubmit(List<String> billIds) {
        // 创建筛选集合
        Set<Long> filterBillIds = new HashSet<>(16);
        List<List<String>> partitionList = Lists.partition(billIds, BATCH_SIZE);
        for (List<String> partitionIds : partitionList) {
            QFilter recordFilter = new QFilter("businesskey", "in", partitionIds);
            recordFilter.and(new QFilter("userid", "=", UserUtils.getUserId()));
            // A bill counts as submitted when the history holds a "submit" record by this user.
            // Several such records for one bill collapse into one entry in the set.
            recordFilter.and(new QFilter("resultnumber", "=", "submit"));
            DynamicObjectCollection recordList = QueryServiceHelper.query("wf_hicomment", "businesskey", recordFilter.toArray());
            for (DynamicObject record : recordList) {
                filterBillIds.add(record.getLong("businesskey"));
            }
        }
        return filterBillIds;
    }

    /**
     * 获取我的已审的工作流单据
     *   包括提交的
     * @param billIds 可以优化为审批单状态，这里不判断了
     * @return
     */
    protected Set<Long> getBillIdsForMyProcessed(List<String> billIds) {
        Set<Long> filterBillIds = new HashSet<>(16);
        Long curUserId = UserUtils.getUserId();
        List<List<String>> partitionList = Lists.partition(billIds, BATCH_SIZE);
        for (List<String> partitionIds : partitionList) {
            QFilter recordFilter = new QFilter("businesskey", "in", partitionIds);
            recordFilter.and(new QFilter("userid", "=", curUserId));
            recordFilter
                    .and(new QFilter("resultnumber", "=", "submit").or(new QFilter("decisiontype", "in", Sets.newHashSet("approve","reject"))));
            DynamicObjectCollection recordList = QueryServiceHelper.query("wf_hicomment", "businesskey", recordFilter.toArray());
            for (DynamicObject record : recordList) {
                filterBillIds.add(record.getLong("businesskey"));
            }
        }
        return filterBillIds;
    }

    /**
     * 获取我的已审的工作流单据
     *
     *   主要是看有没有 人工审批的记录
     * @param billIds
     * @return
     */
    protected Set<Long> getBillIdsForMyAudit(List<String> billIds) {
        Set<Long> filterBillIds = new HashSet<>(16);
        Long curUserId = UserUtils.getUserId();
        List<List<String>> partitionList = Lists.partition(billIds, BATCH_SIZE);
        for (List<String> partitionIds : partitionList) {
            QFilter recordFilter = new QFilter("businesskey", "in", partitionIds);
            recordFilter.and(new QFilter("userid", "=", curUserId));
            // Unlike getBillIdsForMyProcessed, submit records do not count; only an approve or
            // reject decision by the user makes a bill audited.
            recordFilter.and(new QFilter("decisiontype", "in", Sets.newHashSet("approve","reject")));
            DynamicObjectCollection recordList = QueryServiceHelper.query("wf_hicomment", "businesskey", recordFilter.toArray());
            for (DynamicObject record : recordList) {
                filterBillIds.add(record.getLong("businesskey"));
            }
        }
        return filterBillIds;
    }

    /**
     * 获取审批单的 组织
     * @param billIds   开放性的
     * @return  key：billId，value：bizModel + orgViewId + orgId
     */
    private Map<Long, String> getLocalBillOrgMap(List<String> billIds) {
        Set<Long> localBillIds = new HashSet<>(16);
        billIds.stream().forEach(id -> localBillIds.add(IDUtils.toLong(id)));
        QFilter qFilter = new QFilter("id", "in", localBillIds);
        qFilter.and(new QFilter("audittype", "=", AuditTypeEnum.LOCAL.getType()));
        qFilter.and(new QFilter("billstatus", "=", ApproveBillStatus.SUBMIT.getNumber()));
        DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill",
                "id,bizmodelid.id,orgviewid.id,eborgid.id",
                qFilter.toArray());
        // Sized to the row count, since each row adds one entry.
        Map<Long, String> billOrgMap = new HashMap<>(approveBills.size());
        for (DynamicObject approveBill : approveBills) {
            Long billId = approveBill.getLong("id");
            Long bizModelId = approveBill.getLong("bizmodelid.id");
            Long orgViewId = approveBill.getLong("orgviewid.id");
            Long orgId = approveBill.getLong("eborgid.id");
            // The value format "bizModelId!orgViewId!orgId" is split by position in
            // getBillIdsForLocalPending, so the order here and there must stay the same.
            billOrgMap.put(billId, bizModelId + "!" + orgViewId + "!" + orgId);
        }
        return billOrgMap;
    }
}
