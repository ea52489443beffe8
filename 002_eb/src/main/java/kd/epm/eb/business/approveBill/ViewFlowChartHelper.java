/*
 * Maps report-process records to the approval bills raised for the same dimension combination. The
 * single-report method wraps the batch method. The batch method reads each report's period,
 * version, data type, template and entity, then runs one approval-bill query filtered by the union
 * of those values. Each returned bill is matched back to its report through a shared
 * "period!version!datatype!template!entity" key, and the bill ids are grouped per report.
 */
package kd.epm.eb.business.approveBill;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;
import kd.epm.eb.common.utils.IDUtils;

/**
 * description: 报表过程 查看流程图 帮助类
 */
public class ViewFlowChartHelper {

    /**
     * 获取报表对应的审批流
     * @param reportId
     * @return
     */
    public static Set<Long> getReportRelBills(Long reportId) {
        // Returns null when no bill matched this report, because the batch map only gets a key
        // once a bill is matched to it.
        return getReportRelBillMap(Collections.singleton(reportId))
                .get(reportId);
    }

    /**
     * 获取报表对应的审批流
     * @param reportIds 报表Ids
     * @return 报表主键 对应 审批流主键Id
     */
    public static Map<Long, Set<Long>> getReportRelBillMap(Collection<Long> reportIds) {
        // 获取报表
        DynamicObjectCollection reportList = QueryServiceHelper.query("eb_reportprocess",
                "id,model,period,version,datatype,entity,submitentity,template",
                new QFilter("id", "in", reportIds).toArray());
        // 构造审批单审批流过滤条件
        Set<Long> periodIds = new HashSet<>(16);
        Set<Long> versionIds = new HashSet<>(16);
        Set<Long> dataTypeIds = new HashSet<>(16);
        Set<Long> templateIds = new HashSet<>(16);
        Set<Long> entityIds = new HashSet<>(16);
        // Overwritten on every row, so the bill query uses the model of the last report read; with
        // no reports it stays 0.
        long modelId = 0L;
        Map<String, Long> dimReportMap = new HashMap<>(16);
        StringBuilder dimStr = new StringBuilder();
        for (DynamicObject report : reportList) {
            Long reportId = report.getLong("id");
            modelId = report.getLong("model");
            Long periodId = report.getLong("period");
            Long versionId = report.getLong("version");
            Long datatypeId = report.getLong("datatype");
            Long templateId = report.getLong("template");
            Long submitEntityId = report.getLong("submitentity");
            // The submitting entity wins when it is set, otherwise the report's own entity is
            // used; bills are matched against this value through eborgid.
            Long entityId = IDUtils.isNotEmptyLong(submitEntityId) ? submitEntityId : report.getLong("entity");
            periodIds.add(periodId);
            versionIds.add(versionId);
            dataTypeIds.add(datatypeId);
            templateIds.add(templateId);
            entityIds.add(entityId);
            // 构造审批单key 对应报表的维度
            dimStr.append(periodId).append('!').append(versionId).append('!').append(datatypeId).append('!').append(templateId).append('!').append(entityId);
            dimReportMap.put(dimStr.toString(), reportId);
            dimStr.setLength(0);
        }
        // 过滤条件
        QFilter qFilter = new QFilter("modelid", "=", modelId);
        qFilter.and("dim_period", "in", periodIds);
        qFilter.and("dim_version", "in", versionIds);
        qFilter.and("dim_datatype", "in", dataTypeIds);
        qFilter.and("entryentity.tempid", "in", templateIds);
        qFilter.and("eborgid", "in", entityIds);
        qFilter.and("splitbilltype", "!=", CentralBillType.Child.getNumber());
        qFilter.and("billstatus", "!=", ApproveBillStatus.DISCARD.getNumber());
        DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill",
                "id, dim_datatype, dim_period, dim_version, eborgid, entryentity.tempid as tempid",
                qFilter.toArray(),
                "splitbilltype,createdate desc");
        // 返回 审批单
        Map<Long, Set<Long>> reportBillMap = new HashMap<>(16);
        for (DynamicObject approveBill : approveBills) {
            Long billId = approveBill.getLong("id");
            Long periodId = approveBill.getLong("dim_period");
            Long versionId = approveBill.getLong("dim_version");
            Long datatypeId = approveBill.getLong("dim_datatype");
            Long templateId = approveBill.getLong("tempid");
            Long entityId = approveBill.getLong("eborgid");
            // The in-filters above act as a cross product, so a returned bill may combine values
            // taken from different reports. Rebuilding the exact tuple here is what ties a bill to
            // one specific report.
            String signKey = periodId + "!" + versionId + "!" + datatypeId + "!" + templateId + "!" + entityId;
            Long reportId = dimReportMap.get(signKey);
            // LinkedHashSet keeps the query order per report and drops repeats when a bill comes
            // back on several rows with the same template.
            Set<Long> billIds = reportBillMap.computeIfAbsent(reportId, v -> new LinkedHashSet<>(16));
            billIds.add(billId);
        }
        return reportBillMap;
    }
}
