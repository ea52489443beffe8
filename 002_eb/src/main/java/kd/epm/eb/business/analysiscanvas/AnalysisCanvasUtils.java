/*
 * Finds the business rule that covers one canvas cell. It gets the model cache, maps the dataset
 * to its business model, then scans that model's locally cached rules in order. It returns the
 * first rule whose left-side members relate to the cell's members. The viewMap argument is not
 * read here.
 */
package kd.epm.eb.business.analysiscanvas;

import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.ShowBizRuleUtils;

/**
 * 分析画布工具
 */
public class AnalysisCanvasUtils {

    private AnalysisCanvasUtils() {
    }

    /**
     * 覆盖该单元格（维度编码 -> 成员编码）的业务规则：业务模型的规则中第一条左侧范围包含该单元格的；没有时为 null
     */
    public static RuleDto getCellRule(Long modelId, Long datasetId, Map<String, Long> viewMap, Map<String, String> memberMap) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long bizModelId = modelCache.getBusModelByDataSet(datasetId);
        // The leaf flag is worked out once for the cell and then tested against each rule's own
        // leaf feature.
        boolean leaf = ShowBizRuleUtils.leafBoolean(memberMap, modelCache, bizModelId);
        for (RuleDto ruleDto : RuleCacheService.getInstance().listRuleFromLocalCache(bizModelId).getRuleDtoList()) {
            if (ShowBizRuleUtils.hasRelationBoolean(memberMap, ruleDto.getLeftMembers(), leaf, ruleDto.getLeafFeature())) {
                return ruleDto;
            }
        }
        return null;
    }
}
