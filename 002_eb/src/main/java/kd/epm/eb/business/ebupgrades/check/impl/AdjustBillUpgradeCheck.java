/*
 * Reports, for each selected model, whether the adjust/transfer bill table holds bills in
 * submitted or auditing state. One SQL query reads the model id and bill status of every bill of
 * the selected models. The rows are folded into a map from model id to its set of distinct
 * statuses, and each map entry then becomes one ADJUSTBILL result. If the query returns no rows at
 * all, every selected model gets the "no bills under audit, upgrade directly" result. When
 * beforeCheck rejects the list, the method returns null.
 */
package kd.epm.eb.business.ebupgrades.check.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.business.ebupgrades.constants.EbUpgradeCheckItem;
import kd.epm.eb.business.ebupgrades.interfaces.EbUpgradeCheck;
import kd.epm.eb.business.ebupgrades.pojo.EbUpgradeCheckResultPojo;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.AdjustBillStateEnum;

/**
 * description: 检查所选模型是否存在审核中的调整调剂单
 */
public class AdjustBillUpgradeCheck implements EbUpgradeCheck {
    /**
     * The physical table is read through raw SQL instead of an entity query.
     */
    private static final String T_EB_ADJUST_BILL = "t_eb_adjustbill";

    @Override
    public List<EbUpgradeCheckResultPojo> upgradeCheck(List<Long> modelList) {
        if (beforeCheck(modelList)) {
            // 查询各模型下调整调剂单的单据状态
            SqlBuilder sql = new SqlBuilder();
            sql.append("select fmodel, fbillstatus from ")
                    .append(T_EB_ADJUST_BILL)
                    .append(" where ");
            // The where clause is only the IN condition on fmodel, so bills in every status are
            // fetched and the status filtering happens in memory afterwards.
            sql.appendIn("fmodel", modelList.toArray());
            Map<Long, Set<String>> modelBillMap = new HashMap<Long, Set<String>>(modelList.size());
            // try-with-resources closes the DataSet even if reading a row throws, and the null
            // check stops the loop when no DataSet comes back.
            try (DataSet ds = DB.queryDataSet("queryAdjustBill", BgBaseConstant.epm, sql)) {
                while (ds != null && ds.hasNext()) {
                    Row row = ds.next();
                    Long modelId = row.getLong("fmodel");
                    String billStatus = row.getString("fbillstatus");
                    // Statuses are grouped per model and duplicates collapse in the set, so a
                    // model with ten bills all in one status stores one entry.
                    if (modelBillMap.containsKey(modelId)) {
                        Set<String> statusSet = modelBillMap.get(modelId);
                        statusSet.add(billStatus);
                    } else {
                        Set<String> statusSet = new HashSet<>(16);
                        statusSet.add(billStatus);
                        modelBillMap.put(modelId, statusSet);
                    }
                }
            }
            String checkResult = ResManager.loadKDString("不存在审核中的费用预算调整调剂单。",
                    "AdjustBillUpgradeCheck_1", "epm-eb-formplugin");
            String upgradeSuggest = ResManager.loadKDString("可直接升级",
                    "AdjustBillUpgradeCheck_2", "epm-eb-formplugin");
            List<EbUpgradeCheckResultPojo> checkResultPojos = new ArrayList<>(modelList.size());
            // An empty map means none of the selected models has a single bill row, so each id in
            // the list gets the default text with a FALSE flag.
            if (modelBillMap.isEmpty()) {
                for (Long modelId : modelList) {
                    EbUpgradeCheckResultPojo ebUpgradeCheckResultPojo = new EbUpgradeCheckResultPojo(checkResult, modelId
                            , upgradeSuggest, EbUpgradeCheckItem.ADJUSTBILL
                            , Boolean.FALSE);
                    checkResultPojos.add(ebUpgradeCheckResultPojo);
                }
                return checkResultPojos;
            }
            Boolean ignore;
            for (Map.Entry<Long, Set<String>> entry : modelBillMap.entrySet()) {
                Long modelId = entry.getKey();
                Set<String> statusList = entry.getValue();
                // The flag is reset for each entry so that a null set for an earlier model cannot
                // carry over to the next one.
                ignore = Boolean.FALSE;
                // 每个模型单独取结果，避免沿用上一个模型的提示
                String modelCheckResult = checkResult;
                String modelUpgradeSuggest = upgradeSuggest;
                // The blocking text is chosen when either the SUBMIT or the AUDITING short number
                // is in the model's status set. A set holding only other statuses keeps the
                // default text and the FALSE flag.
                if (statusList.contains(AdjustBillStateEnum.SUBMIT.getShortNumber())
                        || statusList.contains(AdjustBillStateEnum.AUDITING.getShortNumber())) {
                    modelCheckResult = ResManager.loadKDString("存在审核中的费用预算调整调剂单。",
                            "AdjustBillUpgradeCheck_3", "epm-eb-formplugin");
                    modelUpgradeSuggest = ResManager.loadKDString("请先处理流程中的调整调剂单审核，再进行升级。",
                            "AdjustBillUpgradeCheck_4", "epm-eb-formplugin");
                    // For blocked models the flag becomes null instead of FALSE, and it is passed
                    // unchanged into the result pojo.
                    ignore = null;
                }
                EbUpgradeCheckResultPojo ebUpgradeCheckResultPojo = new EbUpgradeCheckResultPojo(modelCheckResult, modelId
                        , modelUpgradeSuggest, EbUpgradeCheckItem.ADJUSTBILL
                        , ignore);
                checkResultPojos.add(ebUpgradeCheckResultPojo);
            }
            return checkResultPojos;
        }
        return null;
    }
}
