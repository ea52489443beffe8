package kd.epm.eb.business.bizrule;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.utils.log.EpmLogFactory;
import kd.epm.eb.common.var.TemplateVarCommonUtil;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.AlgoCalcUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * This service pre-parses rule right-hand members, tests whether a data scope overlaps a rule
 * scope, and rewrites stored rule data for a model.
 */
public class RuleRelationService {

    private static final Log log = EpmLogFactory.getLog(RuleRelationService.class);


    /**
     * 将右表的需要公式化的平移维成员 预解析
     */
    public Void rebuildRightMember(IModelCacheHelper modelCache, Map<String, Set<String>> dimAllMemberMap,
                                   Map<String, String> bpMemberYearMap, List<RuleDto> subList){
        // A null list does nothing. Each rule's right member maps are changed in place. Any
        // failure stops the remaining rules and is rethrown as a business error naming the rule.
        if(subList == null){
            return null;
        }
        for(RuleDto rule : subList){
            try {
                Map<String, Integer> offsetMap = rule.getOffsetMap();
                Map<String, Boolean> yearOffsetMap = rule.getYearOffsetMap();
                Map<String, String> definePeriodMap = rule.getDefinePeriodMap();
                List<RuleFunction> ruleFunctions = rule.getFunctions();
                // This maps a right member key to the dimension numbers that its functions name
                // through the dimension-list item. Those dimensions are later kept empty on the
                // right instead of being inherited from the left.
                Map<String, Set<String>> ruleFunctionRefDimNumMemKeyMap = new HashMap<>(16);
                if (CollectionUtils.isNotEmpty(ruleFunctions)) {
                    for(RuleFunction ruleFunction : ruleFunctions){
                        Map<String, Object> allValues = ruleFunction.getAllVals();
                        if (allValues.containsKey(FunctionItemEnum.DIMENSIONLIST.getKey()) && allValues.containsKey("refMemKey")){
                            String refMemKey = (String) allValues.get("refMemKey");
                            String dimNum = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
                            Set<String> ruleFunctionRefDimNumSet = ruleFunctionRefDimNumMemKeyMap.computeIfAbsent
                                    (refMemKey, k -> new HashSet<>(16));
                            ruleFunctionRefDimNumSet.add(dimNum);
                        }
                    }
                }
                for(Map.Entry<String, Map<String, Set<String>>> rightItem : rule.getRightMembers().entrySet()){
                    String memberKey = rightItem.getKey();
                    Map<String, Set<String>> rightMemberScope = rightItem.getValue();
                    Integer offset = null;
                    if(offsetMap != null && offsetMap.containsKey(memberKey)){
                        offset = offsetMap.get(memberKey);
                    }

                    // These final copies exist because the values are read inside the forEach
                    // lambda below.
                    Integer finalOffset = offset;
                    Boolean isYearOffset = false;
                    if(yearOffsetMap != null && yearOffsetMap.containsKey(memberKey)){
                        isYearOffset = yearOffsetMap.get(memberKey);
                    }
                    Boolean finalIsYearOffset = isYearOffset;

                    String definePeriod = "";
                    if (definePeriodMap != null && definePeriodMap.containsKey(memberKey)) {
                        definePeriod = definePeriodMap.get(memberKey);
                    }
                    String finalDefinePeriod = definePeriod;
                    //有跨维平移
                    Set<String> movDimSet = Sets.newHashSetWithExpectedSize(10);

                    Set<String> bgMembers = new HashSet<>(16);
                    Set<String> metMemSet = rightMemberScope.get(SysDimensionEnum.Metric.getNumber());
                    if(CollectionUtils.isEmpty(metMemSet)){
                        metMemSet = rule.getLeftMembers().get(SysDimensionEnum.Metric.getNumber());
                    }
                    // Only the first metric is read, taken from the right side or else from the
                    // left. Its aggregation flag decides offset handling and expansion for the
                    // whole member key. If both sides lack metrics, next() throws and the rule
                    // fails with the business error.
                    String metNumber = metMemSet.iterator().next();
                    Member metMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metNumber);

                    // Every left dimension missing on the right is inherited, and it then counts
                    // as a moved dimension. A dimension named by a function on this member key
                    // gets an empty set. The budget period with an offset gets the shifted
                    // members. Any other dimension gets the left set itself, not a copy.
                    rule.getLeftMembers().forEach((k, v) -> {
                        if (!rightMemberScope.containsKey(k)) {
                            //行内部有 预警表达式  如 【abs(1-1=1)+10 比较符 100】 右侧没有维度
                            if (ruleFunctionRefDimNumMemKeyMap.containsKey(memberKey) && ruleFunctionRefDimNumMemKeyMap.get(memberKey).contains(k)) {
                                rightMemberScope.put(k, new HashSet<>(16));
                            } else {
                                movDimSet.add(k);
                                // 如果是偏移只需要将 预算期间公式化
                                String bpDimNumber = SysDimensionEnum.BudgetPeriod.getNumber();

                                if(finalOffset != null && bpDimNumber.equals(k)){
                                    // The set is cleared first so it holds only the members
                                    // shifted for this budget period entry.
                                    bgMembers.clear();
                                    Long viewId1 = rule.getViewMap().get(bpDimNumber);
                                    // The shifted members depend on the metric's aggregation flag,
                                    // and the shared dimAllMemberMap is passed along.
                                    bgMembers.addAll(AlgoCalcUtils.getNewBpMemSetByOffset(modelCache, finalIsYearOffset, finalOffset, finalDefinePeriod, v,bpMemberYearMap, true, metMember.hasAgg(), dimAllMemberMap, viewId1));
                                    rightMemberScope.put(bpDimNumber, bgMembers);
                                } else {
                                    rightMemberScope.put(k, v);
                                }
                            }
                        }
                    });

                    // 非末级且度量有聚合时，将右侧成员展开为全部下级成员
                    if (rule.getLeafFeature() != kd.epm.eb.algo.olap.LeafFeature.LEAF && metMember.hasAgg()) {
                        List<FormulaCondition> useScopeList = JSON.parseArray(rule.getUseScope(), FormulaCondition.class);
                        // A dimension listed twice in the use scope keeps its first condition.
                        Map<String, FormulaCondition> dimScopeMap = useScopeList.stream().collect(Collectors.toMap(FormulaCondition::getDimensionNumber, e -> e, (v1, v2) -> v1));
                        // The loop only replaces values under keys already present and never adds
                        // a key, so the map is not structurally changed while it is iterated.
                        for (Map.Entry<String, Set<String>> entry : rightMemberScope.entrySet()) {
                            Set<String> rMemSet = entry.getValue();
                            String dimNumber = entry.getKey();
                            Set<String> newSet = Sets.newHashSet();
                            Long viewId = rule.getViewMap().get(dimNumber);
                            boolean opt = false;
                            // 平移维按适用范围展开成员
                            if (movDimSet.contains(dimNumber)) {
                                // The use scope must contain every moved dimension. A missing
                                // entry makes formulaCondition null, and the rule fails with the
                                // business error.
                                FormulaCondition formulaCondition = dimScopeMap.get(dimNumber);
                                boolean notOnlyMember = formulaCondition.getMemberList().stream().anyMatch(e -> e.isProp() || TemplateVarCommonUtil.checkIsVar(e.getNumber(), dimNumber));
                                // 适用范围中不含属性和变量时才展开成员
                                if (!notOnlyMember) {
                                    opt = true;
                                    int memSize = formulaCondition.getMemberList().size();
                                    for (MemberCondition memberCondition : formulaCondition.getMemberList()) {
                                        // The cache key joins dimension, view and member. For
                                        // example, dimension "Entity", view 12 and member "E01"
                                        // give "Entity_12_E01", and a null view gives
                                        // "Entity_null_E01". The branch below builds the same
                                        // format, so both branches reuse one expansion per member.
                                        String key = dimNumber + "_" +  viewId + "_" + memberCondition.getNumber();
                                        Set<String> allMember = dimAllMemberMap.computeIfAbsent(key, v ->
                                                modelCache.getMember(dimNumber, viewId, memberCondition.getNumber(), RangeEnum.ALL.getIndex()).stream()
                                                        .map(BaseCache::getNumber).collect(Collectors.toCollection(ConcurrentHashMap::newKeySet)));
                                        // With a single scope member the set held in
                                        // dimAllMemberMap is put into the scope as is, so the
                                        // scope and the cache share one instance. With several
                                        // members, each expansion is merged into the fresh set.
                                        if (memSize == 1) {
                                            newSet = allMember;
                                        } else {
                                            newSet.addAll(allMember);
                                        }
                                    }
                                }
                            }
                            // This branch runs for dimensions that were not moved, and for moved
                            // dimensions whose scope holds a property or variable. Leaf members
                            // stay as they are, and non-leaf members are replaced by all members
                            // in range ALL.
                            if (!opt) {
                                int memSize = rMemSet.size();
                                for (String rMem : rMemSet) {
                                    if (modelCache.getMember(dimNumber, viewId, rMem).isLeaf()) {
                                        newSet.add(rMem);
                                    } else {
                                        String key = dimNumber + "_" +  viewId + "_" + rMem;
                                        Set<String> allMember = dimAllMemberMap.computeIfAbsent(key, v ->
                                                modelCache.getMember(dimNumber, viewId, rMem, RangeEnum.ALL.getIndex()).stream()
                                                        .map(BaseCache::getNumber).collect(Collectors.toCollection(ConcurrentHashMap::newKeySet)));
                                        // For a single non-leaf member the cached expansion set is
                                        // used directly. A single leaf member is only added to the
                                        // fresh set.
                                        if (memSize == 1) {
                                            newSet = allMember;
                                        } else {
                                            newSet.addAll(allMember);
                                        }
                                    }
                                }
                            }
                            rightMemberScope.put(dimNumber, newSet);
                        }
                    }
                }

            }
            catch (Exception e){
                log.error("rebuildRightMember_error:", e);
                throw new KDBizException(ResManager.loadResFormat("规则%1解析错误，请检查。", "RuleRelationService_2", "epm-eb-business" ,new Object[]{rule.getNumber()}));
            }
        }

        return null;
    }

    /**
     * Every listed dimension must overlap, and the first miss returns false. An empty dimNumbers
     * list returns true.
     */
    public boolean checkRelate(Map<String, Set<String>> dataScope, Map<String, Set<String>> ruleScope,  List<String> dimNumbers){

        // 判断维度是否有相交
        for(String dimNumber : dimNumbers){
            Set<String> dataCurrentDimMembers =  dataScope.get(dimNumber);
            Set<String> ruleCurrentDimMembers =  ruleScope.get(dimNumber);
            boolean intersect = checkIntersect(dataCurrentDimMembers, ruleCurrentDimMembers);
            if(!intersect){
                return false;
            }
        }
        return true;
    }

    /**
     * 校验数据关联成员和规则公式关联成员 是否存在交集
     * 一侧为null时，另一侧为空集合则无交集，否则算有交集
     */
    private static boolean checkIntersect(Set<String> dataCurrentDimMembers, Set<String> ruleCurrentDimMembers) {
        // A null side means the dimension is unrestricted, so only an explicitly empty other side
        // rules out overlap. Two null sides count as overlapping.
        if(dataCurrentDimMembers == null){
            if(ruleCurrentDimMembers == null){
                return true;
            }
            if(ruleCurrentDimMembers.isEmpty()){
                return false;
            }
            return true;
        }
        if (ruleCurrentDimMembers == null) {
            if (dataCurrentDimMembers.isEmpty()) {
                return false;
            } else {
                return true;
            }
        }
        if (checkIntersection(dataCurrentDimMembers, ruleCurrentDimMembers)) {
            return true;
        }
        return false;
    }

    /**
     * 判断两个集合是否有交集
     */
    private static boolean checkIntersection(Set<String> smallerSet, Set<String> largerSet) {
        return kd.epm.eb.common.utils.CollectionUtils.checkIntersection(smallerSet, largerSet);
    }

    /**
     * 刷新规则旧数据，每一步在独立事务中执行，出错时汇总抛出
     */
    public void updateOldData(long modelId, boolean hasModelTrans) {
        // The three groups run in separate new transactions, so a failed group rolls back only its
        // own steps and the later groups still run. Each failure replaces errMsg, and after all
        // groups the latest stack trace is thrown as IllegalArgumentException.
        String errMsg = "";
        try (TXHandle tx = TX.requiresNew(getClass().getName())) {
            try {
                upMainTable(modelId);
                upMembTable(modelId);
                upFunctionTable(modelId);
                updateHasAccountFunction(modelId);
                updateShowRuleFuncAggType(modelId);
                updatePeriodShiftAggType(modelId);
            } catch (Exception e) {
                log.error("updateRuleOldDataError:", e);
                tx.markRollback();
                errMsg = ExceptionUtils.getStackTrace(e);
            }
        }
        try (TXHandle tx1 = TX.requiresNew(getClass().getName())) {
            try {
                updateRuleView(modelId, hasModelTrans);
            } catch (Exception e) {
                log.error("updateRuleView:", e);
                tx1.markRollback();
                errMsg = ExceptionUtils.getStackTrace(e);
            }
        }
        try (TXHandle tx2 = TX.requiresNew(getClass().getName())) {
            try {
                updateRuleDim(modelId);
            } catch (Exception e) {
                log.error("updateRuleDim:", e);
                tx2.markRollback();
                errMsg = ExceptionUtils.getStackTrace(e);
            }
        }
        if (StringUtils.isNotBlank(errMsg)) {
            throw new IllegalArgumentException(errMsg);
        }
    }

    /**
     * 右侧科目所在数据集与左侧不同时，去掉右侧数据集没有的维度，并为右侧独有的维度补齐空成员
     */
    private void updateRuleDim(long modelId) {
        QFilter ruleQf = new QFilter("model", "=", modelId);
        DynamicObjectCollection rules = QueryServiceHelper.query("eb_bizruleset", "id,usescope", ruleQf.toArray());
        Map<Long, List<FormulaCondition>> ruleMap = rules.stream()
                .filter(row -> StringUtils.isNotBlank(row.getString("usescope")))
                .collect(Collectors.toMap(row -> row.getLong("id"),
                        row -> JSON.parseArray(row.getString("usescope"), FormulaCondition.class)));
        QFilter ruleAccQf = new QFilter("ruleid", "in", ruleMap.keySet());
        DynamicObjectCollection ruleAccList = QueryServiceHelper.query("eb_bizrulesetacc",
                "id,ruleid,dimenstionjsonfix,isleft", ruleAccQf.toArray());
        // The key is the rule id plus a side flag. For example, rule 1001 gives "1001_1" for the
        // left rows and "1001_0" for the right rows.
        Map<String, List<DynamicObject>> accRuleMap = ruleAccList.stream()
                .collect(Collectors.groupingBy(row -> row.getLong("ruleid") + "_" + (row.getBoolean("isleft") ? "1" : "0")));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(Long.valueOf(modelId));
        List<Pair<Long, List<FormulaMemberDto>>> updateList = Lists.newArrayListWithExpectedSize(10);
        for (Map.Entry<Long, List<FormulaCondition>> ruleEntry : ruleMap.entrySet()) {
            try {
                Long ruleId = ruleEntry.getKey();
                Long leftDataSetId = null;
                List<FormulaCondition> ruleScopeList = ruleEntry.getValue();
                // The left dataset comes from the first account in the use scope. The left
                // formula's account is used only when the scope has no account dimension at all.
                // An account entry with an empty member list leaves the dataset unknown, and the
                // rule is skipped.
                Optional<FormulaCondition> accScope = ruleScopeList.stream()
                        .filter(cond -> SysDimensionEnum.Account.getNumber().equals(cond.getDimensionNumber())).findFirst();
                if (accScope.isPresent()) {
                    List<MemberCondition> memberList = accScope.get().getMemberList();
                    if (CollectionUtils.isNotEmpty(memberList)) {
                        Member luckyAcc = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null,
                                memberList.get(0).getNumber());
                        leftDataSetId = luckyAcc.getDatasetId();
                    }
                } else {
                    // 适用范围没有科目时，取左侧的科目
                    List<DynamicObject> leftItem = accRuleMap.get(ruleId + "_1");
                    if (CollectionUtils.isNotEmpty(leftItem)) {
                        String dimenstionjsonfix = leftItem.get(0).getString("dimenstionjsonfix");
                        if (StringUtils.isNotBlank(dimenstionjsonfix)) {
                            List<FormulaMemberDto> formulaMemberDtos = JSON.parseArray(dimenstionjsonfix,
                                    FormulaMemberDto.class);
                            Optional<FormulaMemberDto> optAcc = formulaMemberDtos.stream()
                                    .filter(dto -> SysDimensionEnum.Account.getNumber().equals(dto.getDimNumber()))
                                    .findFirst();
                            if (optAcc.isPresent()) {
                                Member leftAccMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null,
                                        optAcc.get().getNumber());
                                leftDataSetId = leftAccMember.getDatasetId();
                            }
                        }
                    }
                }
                // Rules whose left dataset cannot be determined are left unchanged.
                if (leftDataSetId == null) {
                    continue;
                }
                List<DynamicObject> rightItems = accRuleMap.get(ruleId + "_0");
                if (rightItems == null) {
                    continue;
                }
                for (DynamicObject rightItem : rightItems) {
                    String dimenstionjsonfix = rightItem.getString("dimenstionjsonfix");
                    if (StringUtils.isNotBlank(dimenstionjsonfix)) {
                        List<FormulaMemberDto> formulaMemberDtos = JSON.parseArray(dimenstionjsonfix,
                                FormulaMemberDto.class);
                        Optional<FormulaMemberDto> optAcc = formulaMemberDtos.stream()
                                .filter(dto -> SysDimensionEnum.Account.getNumber().equals(dto.getDimNumber()))
                                .findFirst();
                        if (optAcc.isPresent()) {
                            Member rightAccMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null,
                                    optAcc.get().getNumber());
                            Long rightDataSetId = rightAccMember.getDatasetId();
                            // When the right account lies in the left dataset, the formula already
                            // matches and is kept.
                            if (leftDataSetId.equals(rightDataSetId)) {
                                continue;
                            }
                            Set<String> leftDims = modelCache.getDimensionMap(leftDataSetId).keySet();
                            Set<String> rightDims = modelCache.getDimensionMap(rightDataSetId).keySet();
                            Map<String, FormulaMemberDto> rightDimMap = formulaMemberDtos.stream()
                                    .collect(Collectors.toMap(FormulaMemberDto::getDimNumber, dto -> dto, (v1, v2) -> v1));
                            List<FormulaMemberDto> newList = Lists.newArrayList();
                            boolean needUpdate = false;
                            // Any right dimension that is not in the right dataset forces a
                            // rewrite, and the loop below drops those dimensions.
                            boolean gtDim = rightDimMap.keySet().stream().anyMatch(dim -> !rightDims.contains(dim));
                            if (gtDim) {
                                needUpdate = true;
                            }
                            for (FormulaMemberDto rItem : formulaMemberDtos) {
                                if (rightDims.contains(rItem.getDimNumber())) {
                                    newList.add(rItem);
                                }
                            }
                            Map<String, Long> rightViewMap = modelCache.getViewsByDataSet(rightDataSetId);
                            for (String rightDim : rightDims) {
                                // A dimension that only the right dataset has, and that the right
                                // formula lacks, gets that dimension's none member in the right
                                // dataset's view. If the none member is not found, nothing is
                                // added.
                                if (!leftDims.contains(rightDim) && !rightDimMap.containsKey(rightDim)) {
                                    Dimension rDim = modelCache.getDimension(rightDim);
                                    String noneNumber = rDim.getNoneNumber();
                                    Long viewId = rightViewMap.get(rightDim);
                                    Member noneMember = modelCache.getMember(rightDim, viewId, noneNumber);
                                    if (noneMember != null) {
                                        FormulaMemberDto newItem = new FormulaMemberDto(noneMember.getId(), noneNumber,
                                                noneMember.getLongNumber(), noneMember.getName(), rightDim,
                                                rDim.getShortNumber());
                                        newItem.setViewId(viewId);
                                        View view = rDim.getView(viewId);
                                        if (view != null) {
                                            newItem.setViewNumber(view.getNumber());
                                        }
                                        newList.add(newItem);
                                        needUpdate = true;
                                    }
                                }
                            }
                            if (needUpdate) {
                                // The rebuilt list is keyed by the id of the formula row, which is
                                // written to fpkid below.
                                updateList.add(Pair.of(Long.valueOf(rightItem.getLong("id")), newList));
                            }
                        }
                    }
                }
                if (!updateList.isEmpty()) {
                    List<Object[]> param = new ArrayList<>(10);
                    for (Pair<Long, List<FormulaMemberDto>> row : updateList) {
                        param.add(new Object[]{JSON.toJSONString(row.getRight()), row.getLeft()});
                    }
                    // The parameter arrays put the JSON first and the id second, matching the two
                    // placeholders.
                    String sql = "update t_eb_bizruleformulaacc set fdimenstionjsonfix=?  where fpkid=?";
                    DB.executeBatch(BgBaseConstant.epm, sql, param);
                }
            } catch (Exception e) {
                // A failure on one rule is only logged. The next rule still runs, and
                // updateOldData does not see the error.
                log.error(e);
            }
        }
    }


}
