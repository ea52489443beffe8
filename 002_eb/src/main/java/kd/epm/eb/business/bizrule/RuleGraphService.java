/*
 * Maintains the dependency graph among a business model's rules: it works out which rules consume
 * each rule's results, stores those edges as comma-joined id strings on the rule rows, and
 * rebuilds Guava directed graphs from them for execution. updateGraphByModel and
 * updateGraphByBizCtrlRange run getGraphNodes, which rewrites right-hand ranges, checks YearValue
 * self-dependencies and has buildAdjNodeList compare rule pairs on pool tasks before offset edges
 * are promoted. saveSuccessors writes the result, then the rule cache is cleared.
 * getDagGraphByBizmodel, getSyncGraph and the subgraph helpers read the saved edges to cut
 * execution graphs for a template or a set of start rules.
 */
package kd.epm.eb.business.bizrule;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.graph.Graph;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.util.ConcurrentHashSet;
import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.PeriodEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleRelationEnum;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LockUtils;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleCacheContext;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleGraphService {

    private static final Log log = LogFactory.getLog(RuleGraphService.class);

    /**
     * Holder class: the JVM initializes it on the first getInstance call, so the single instance
     * is created lazily and only once without explicit locking.
     */
    private static class InnerClass {
        private static RuleGraphService instance = new RuleGraphService();
    }

    public static RuleGraphService getInstance() {
        return InnerClass.instance;
    }

    private RuleGraphService() {
    }
    
    
    /**
     * Wraps the full rebuild in LockUtils.lock with a key made of a fixed prefix plus the model
     * id, and runs template reassignment inline rather than on the pool.
     */
    public void updateGraphByModel(long modelId) {
    	LockUtils.lock("kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3" + modelId, () -> updateGraphByModel(modelId, false));
    }

    /**
     * For every business model of the model, rebuilds that business model's whole rule graph and
     * then reassigns rules to templates. With asyncTemplate true the reassignment is handed to
     * MIDDLE_POOL, so this method can return, and move on to the next business model, before that
     * reassignment has finished.
     */
    public void updateGraphByModel(long modelId, boolean asyncTemplate) {
        // 当存在此模型下的报表类型才执行。
        List<Long> bizmodelIds = BusinessModelServiceHelper.getInstance().getBusModelIdsByModelId(modelId);
        // A model with no business models has no rule graph to rebuild.
        if (CollectionUtils.isEmpty(bizmodelIds)) {
            return;
        }

       

        for (Long bizmodelId : bizmodelIds) {
        	
        	// Passing null as the current rule set makes filterRelationRule return an inactive
        	// tester, so every enabled rule's successors are recomputed from scratch.
        	updateGraphByBizCtrlRange(bizmodelId, null, modelId);
        	

            if (asyncTemplate) {
                EpmThreadPools.MIDDLE_POOL.execute(() -> RuleRelationService.getInstance().reassignRuleToTemplateByBizctrlrange(bizmodelId, null, true));
            } else {
                RuleRelationService.getInstance().reassignRuleToTemplateByBizctrlrange(bizmodelId, null, true);
            }
        }

    }

    /**
     * 更新业务模型下整个规则的关系图
     *
     * @param bizModelId 业务模型id
     * @param currRuleIds 当前操作的规则id
     * @param modelId 模型id
     */
    public void updateGraphByBizCtrlRange(long bizModelId, Set<Long> currRuleIds, Long modelId) {
        List<RuleDto> allRules = RuleService.getInstance().listRule(bizModelId, true, null);

        // With no rules at all nothing is saved and, unlike the no-enabled-rules case in
        // getGraphNodes, the rule cache is not cleared.
        if (allRules.isEmpty()) {
            log.info("查询不到规则");
            return;
        }

        updateGraphByBizCtrlRange(bizModelId, allRules, currRuleIds, modelId);
    }

    /**
     * Computes the nodes, writes their edges, then clears the business model's rule cache; an
     * empty node list writes nothing but the cache is still cleared.
     */
    public void updateGraphByBizCtrlRange(long bizModelId, List<RuleDto> allRules, Set<Long> currRuleIds, Long modelId) {
        List<GraphNode> nodes = getGraphNodes(bizModelId, allRules, currRuleIds, modelId);

        //保存结点前后继
        saveSuccessors(bizModelId, nodes);
        //清空缓存
        RuleCacheService.getInstance().clearCache(bizModelId);

    }

	/**
	 * Each node becomes one batch row: successors and offset successors joined as decimal strings,
	 * keyed by the node id as fid. For example successors {12, 15} with no offset successors give
	 * ("12,15", "", id); id order follows the sets' iteration order. Rows of rules not present in
	 * nodes, such as disabled rules, keep their previous strings.
	 */
	public void saveSuccessors(long bizModelId, List<GraphNode> nodes) {
		
		//把图保存到规则表里面
        List<Object[]> adjObjs = new ArrayList<>(10);
        for (GraphNode node : nodes) {
            Long ruleId = node.getNodeId();
            List<String> successors = node.getSuccessors().stream().map(e->e+"").collect(Collectors.toList());
            List<String> offSuccessors = node.getOffsetSuccessors().stream().map(e->e+"").collect(Collectors.toList());
            adjObjs.add(new Object[]{String.join(",", successors), String.join(",", offSuccessors), ruleId});
        }
        // An empty node list issues no update at all.
        if (CollectionUtils.isNotEmpty(adjObjs)) {
            String sql = " update t_eb_bizruleset set fsuccessors=? , foffsetsuccessors=? where fid=?";
            DB.executeBatch(BgBaseConstant.epm, sql, adjObjs);
        }
	}

	/**
	 * Order matters: right members are rebuilt on all rules, partial-refresh filtering then edits
	 * the saved successor strings of those rule objects, the YearValue check fills
	 * oriRightMembers, and dealRebuildFilterRightMembers reads those overrides before
	 * buildAdjNodeList compares rule pairs. Disabled rules take part in the first two steps but
	 * not in the graph.
	 */
	public List<GraphNode> getGraphNodes(long bizModelId, List<RuleDto> allRules, Set<Long> currRuleIds, Long modelId) {
		//找出启用的业务规则
        List<RuleDto> enableRules = allRules.stream().filter(RuleDto::getStatus).collect(Collectors.toList());

        // With no enabled rule the cache is cleared and an empty list returned, so saveSuccessors
        // writes nothing and the old strings on the rows stay.
        if (CollectionUtils.isEmpty(enableRules)) {
            // 规则列表清空, 并返回
            log.info("enableRules 为空");
            RuleCacheService.getInstance().clearCache(bizModelId);
            return Lists.newArrayListWithExpectedSize(0);
        }

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        // 重写右项成员
        List<RuleDto> copyRules = RuleRelationService.getInstance().rebuildRightMember(allRules, modelCache);

        // 是否开启了优化部分规则后续刷新的参数, 然后获取当前规则到前序的关系
        AccountRelationTester relationTester = filterRelationRule(copyRules, currRuleIds);

        // The later steps work on the enabled rules of the rebuilt list, whose objects carry the
        // rewritten ranges and trimmed strings.
        List<RuleDto> enableCopyRules = copyRules.stream().filter(RuleDto::getStatus).collect(Collectors.toList());

        // 检查每个报表类型 yearValue函数是否存在循环依赖
        checkYearValueFun(enableCopyRules, modelCache);
        //预处理过滤后的右项范围
        dealRebuildFilterRightMembers(enableCopyRules);
        // 构建依赖关系
        return buildAdjNodeList(enableCopyRules, modelCache, relationTester);
	}

    /**
     * 提前处理规则的重构范围
     */
    private void dealRebuildFilterRightMembers(List<RuleDto> enableCopyRules) {
        // For each group key of a rule's right members that has a non-empty filter range, builds a
        // rebuilt range into getRebuildFilterRightMembers. The base is the oriRightMembers entry
        // when present, else the right members entry; each filter dimension with a non-empty set
        // replaces the base set and other base dimensions are kept. Example: base {D1:{a,b},
        // D2:{c}} with filter {D1:{a}} gives {D1:{a}, D2:{c}}.
        for (RuleDto enableCopyRule : enableCopyRules) {
            //提取右项范围
            Map<String, Map<String, Set<String>>> rightMembers = enableCopyRule.getRightMembers();
            //原始右项范围
            Map<String, Map<String, Set<String>>> oriRightMembers = enableCopyRule.getOriRightMembers();
            //拿到过滤条件的右项范围值(不为空的才处理)
            Map<String, Map<String, Set<String>>> filterRightMembers = enableCopyRule.getFilterRightMembers();
            //重建后的过滤右项范围
            Map<String, Map<String, Set<String>>> rebuildFilterRightMembers = enableCopyRule.getRebuildFilterRightMembers();
            for (Map.Entry<String, Map<String, Set<String>>> entry : rightMembers.entrySet()) {
                //公式分组key
                String memberKey = entry.getKey();
                //过滤下一次的右项范围,要先判断是否有自动处理过的右项范围,有的话使用另外
                Map<String, Set<String>> nextRightMember = entry.getValue();
                // oriRightMembers holds ranges rewritten by checkYearValueFun, which is why that
                // check runs before this method.
                if (oriRightMembers.containsKey(memberKey)) {
                    nextRightMember = oriRightMembers.get(memberKey);
                }
                //筛选的右项范围:按公式分组处理
                Map<String, Set<String>> filterMemberMap = filterRightMembers.get(memberKey);
                if (MapUtils.isNotEmpty(filterMemberMap)) {
                    //把筛选的维度的范围提取出来,然后再按此范围去重新设置过滤条件
                    Map<String, Set<String>> _nextRightMember = new ConcurrentHashMap<>(nextRightMember.size());

                    boolean funcMemEmpty = false;//函数过滤之后,维度是否被过滤干净
                    for (Map.Entry<String, Set<String>> setEntry : filterMemberMap.entrySet()) {
                        //过滤维度
                        String dimNum = setEntry.getKey();
                        //提取这个维度的成员范围
                        Set<String> members = setEntry.getValue();
                        // Null means the filter does not constrain this dimension, empty means it
                        // excludes everything, so one empty dimension leaves the whole group
                        // without a rebuilt range.
                        if (members == null) {
                            //没有设置值则不管
                        } else if (members.isEmpty()) {
                            //过滤维度被清空,不重建过滤范围
                            funcMemEmpty = true;
                            break;
                        } else {
                            _nextRightMember.put(dimNum, members);
                        }
                    }

                    // Filter dimensions that the base range lacks stay in the result as the
                    // filter's own set, unwrapped; base dimensions without a filter set keep the
                    // base set.
                    if (!funcMemEmpty) {
                        //过滤后的维度范围未被清空时,以过滤范围为准,未设置的维度使用原右项范围
                        nextRightMember.forEach((dimNum, members) -> {
                            Set<String> _members = _nextRightMember.get(dimNum);
                            if (CollectionUtils.isNotEmpty(_members)) {
                                //包装为只读集合
                                _nextRightMember.put(dimNum, Collections.unmodifiableSet(new HashSet<>(_members)));
                            } else {
                                //对于函数没有设置范围的情况，则使用自己的条件
                                _nextRightMember.put(dimNum, members);
                            }

                        });
                        //把这个筛选好的范围给提取出来
                        rebuildFilterRightMembers.put(memberKey, _nextRightMember);
                    }

                }
            }
        }
    }

    /**
     * 检查每个报表类型 yearValue函数是否存在循环依赖
     */
    public void checkYearValueFun(List<RuleDto> enableCopyRules, IModelCacheHelper modelCache) {
        // 是否报错的提示
        Set<String> errorMsg = new HashSet<>(16);
        // 循环检查每个规则
        for (RuleDto ruleDto : enableCopyRules) {
            // For each enabled rule this does two things per YearValue function: it rewrites the
            // budget period of the referenced right range into oriRightMembers, and for a
            // same-year call it checks whether the function reads back cells the rule itself
            // writes. A KDBizException from one rule is caught, its message collected, and the
            // collected message thrown once that rule's functions are done, so rules after it are
            // not examined.
            String formulaString = ruleDto.getFormulaString();
            // A substring test on the formula text skips rules without a YearValue call before
            // their function list is read.
            if (!formulaString.contains("@YearValue")) {
                // 只处理yearValue的函数
                continue;
            }
            try {
                List<RuleFunction> ruleFunctions = ruleDto.getFunctions().stream()
                        .filter(x -> RuleFunctionEnum.YearValue.getName().equals(x.getFunctionName()))
                        .collect(Collectors.toList());
                for (RuleFunction ruleFunction : ruleFunctions) {
                    Map<String, Object> allVals = ruleFunction.getAllVals();

                    // 重置引用范围中预算期间的值
                    Object refMemKey = allVals.get("refMemKey");
                    // refMemKey, when it is a string, names the group key in the right members
                    // that this function reads from; other values leave the ranges unchanged.
                    if (refMemKey instanceof String) {
                        String refMemKeyStr = (String)refMemKey;
                        Map<String, Map<String, Set<String>>> rightMembers = ruleDto.getRightMembers();
                        Map<String, Set<String>> rightMembersMap = rightMembers.get(refMemKeyStr);
                        if (rightMembersMap != null && rightMembersMap.size() > 0) {
                            // Shallow copy: rightMembers keeps its original budget period, while
                            // the copy, with only the BudgetPeriod entry replaced, is stored under
                            // the same key in oriRightMembers, which later steps prefer.
                            Map<String, Set<String>> oriRightMembersMap = new HashMap<>(16);
                            // 拷贝右项的范围,后面如果修改则把原始的放进去oriRightMembers中
                            oriRightMembersMap.putAll(rightMembersMap);

                            // 确定左项的预算期间范围
                            Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
                            Set<String> memberNums = leftMembers.get(SysDimensionEnum.BudgetPeriod.getNumber());
                            // Without a budget period in the left range, every member at level 2
                            // of the budget period dimension is used as the set of writing
                            // periods.
                            if (CollectionUtils.isEmpty(memberNums)) {
                                memberNums = modelCache.getMembers(SysDimensionEnum.BudgetPeriod.getNumber(), 2)
                                        .stream().filter(e -> e.getLevel() == 2).map(Member::getNumber)
                                        .collect(Collectors.toSet());
                            }

                            // 获取bp目标成员列表
                            Set<String> bpSet = RuleFunctionUtils.getYearValueBpNumberSet(modelCache, allVals,
                                    memberNums);

                            // 确定当前yearValue函数的度量
                            String metMemNum = rightMembersMap.get(SysDimensionEnum.Metric.getNumber()).iterator().next();
                            // Only the first metric member is used, taken from the referenced
                            // right range and falling back to the left range when blank; with
                            // several metrics the pick follows set iteration order.
                            if (StringUtils.isBlank(metMemNum)) {
                                metMemNum = leftMembers.get(SysDimensionEnum.Metric.getNumber()).iterator().next();
                            }
                            Member metMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null,
                                    metMemNum);

                            // For a metric with aggregation, each target period is expanded
                            // through getMember with RangeEnum.ALL and the numbers of all returned
                            // members are merged; otherwise the target periods are used as
                            // returned.
                            if (metMember != null && metMember.hasAgg()) {
                                // 度量有汇总
                                Set<String> newSet = Sets.newHashSetWithExpectedSize(bpSet.size());
                                bpSet.forEach(e1 -> newSet.addAll(modelCache
                                        .getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, e1, RangeEnum.ALL.getIndex())
                                        .stream().map(Member::getNumber).collect(Collectors.toSet())));
                                oriRightMembersMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), newSet);
                            } else {
                                oriRightMembersMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), bpSet);
                            }

                            // 更新右项的范围
                            ruleDto.getOriRightMembers().put(refMemKeyStr, oriRightMembersMap);
                        }
                    }

                    // Only a call with year offset 0 reads the rule's own year, so only then can
                    // it read its own output; yearoffset is stored as a string and parsed, and a
                    // missing or non-numeric value raises an exception that is not a
                    // KDBizException and so is not collected.
                    if (Integer.parseInt((String)allVals.get("yearoffset")) != 0) {
                        continue;
                    }

                    // 获取科目判断是否自己依赖自己
                    String account = (String)allVals.get("account");
                    // The account argument is JSON; its referenced dimension members are what the
                    // function reads.
                    FormulaMemberPojo accountMemberPojo =
                            JsonUtils.readValue(account, FormulaMemberPojo.class);
                    List<DimMemberPojo> refDimMembers = accountMemberPojo.getRefDimMembers();
                    boolean isCircle = true;// 引用成员是否都落在左项范围内:验证循环依赖需要

                    // isCircle stays true only if every referenced member lies inside the left
                    // range, a dimension the left range does not restrict counting as inside.
                    // Example: references D1=a and D2=x against left {D1:{a,b}, D2:{c}} give false
                    // because x is outside; an empty reference list leaves it true.
                    for (DimMemberPojo dimMemberPojo : refDimMembers) {
                        Set<String> members = ruleDto.getLeftMembers().get(dimMemberPojo.getDimNumber());
                        if (members == null || members.isEmpty()) {
                            continue;
                        }
                        if (members.contains(dimMemberPojo.getNumber())) {
                            continue;
                        } else {
                            isCircle = false;
                            break;
                        }
                    }

                    // 确定特定期间
                    String specifiedperiod = (String)allVals.get("specifiedperiod");
                    // The specified period decides which left budget periods count as overlapping
                    // the function's period.
                    PeriodEnum periodEnum = PeriodEnum.getEnumByKey(specifiedperiod);// 期间枚举(上半年,第一季度)

                    // 精确范围就看一下获取的是否包含所选中的精确的期间
                    Set<String> periods = ruleDto.getLeftMembers().get(SysDimensionEnum.BudgetPeriod.getNumber());

                    // 左项有精确的预算期间成员
                    boolean anyMatch;
                    // An unrestricted left budget period is treated as overlapping any specified
                    // period.
                    if (periods == null) {
                        anyMatch = true;
                    } else {
                        // Halves and quarters match when any left period number contains the key
                        // of one of their months, for example Q2 matches a number containing the
                        // M04, M05 or M06 key; the full year always matches and any other value
                        // matches on its own key.
                        switch (periodEnum) {
                            case Y:
                                anyMatch = true;
                                break;
                            case HF1:
                                // 上半年
                                anyMatch = periods.stream()
                                        .anyMatch(x -> x.contains(PeriodEnum.M01.getKey()) || x.contains(PeriodEnum.M02.getKey())
                                                || x.contains(PeriodEnum.M03.getKey()) || x.contains(PeriodEnum.M04.getKey())
                                                || x.contains(PeriodEnum.M05.getKey()) || x.contains(PeriodEnum.M06.getKey()));
                                break;
                            case HF2:
                                // 下半年
                                anyMatch = periods.stream()
                                        .anyMatch(x -> x.contains(PeriodEnum.M07.getKey()) || x.contains(PeriodEnum.M08.getKey())
                                                || x.contains(PeriodEnum.M09.getKey())
                                                || x.contains(PeriodEnum.M10.getKey())
                                                || x.contains(PeriodEnum.M11.getKey())
                                                || x.contains(PeriodEnum.M12.getKey()));
                                break;
                            case Q1:
                                // 一季度
                                anyMatch = periods.stream().anyMatch(x -> x.contains(PeriodEnum.M01.getKey())
                                        || x.contains(PeriodEnum.M02.getKey()) || x.contains(PeriodEnum.M03.getKey()));
                                break;
                            case Q2:
                                // 二季度
                                anyMatch = periods.stream().anyMatch(x -> x.contains(PeriodEnum.M04.getKey())
                                        || x.contains(PeriodEnum.M05.getKey()) || x.contains(PeriodEnum.M06.getKey()));
                                break;
                            case Q3:
                                // 三季度
                                anyMatch = periods.stream().anyMatch(x -> x.contains(PeriodEnum.M07.getKey())
                                        || x.contains(PeriodEnum.M08.getKey()) || x.contains(PeriodEnum.M09.getKey()));
                                break;
                            case Q4:
                                // 四季度
                                anyMatch = periods.stream()
                                        .anyMatch(x -> x.contains(PeriodEnum.M10.getKey())
                                                || x.contains(PeriodEnum.M11.getKey())
                                                || x.contains(PeriodEnum.M12.getKey()));
                                break;
                            default:
                                anyMatch = periods.stream().anyMatch(x -> x.contains(periodEnum.getKey()));
                                break;
                        }
                    }

                    // A self-dependency needs both overlapping periods and all references inside
                    // the left range; the exception is caught below and its message collected.
                    if (anyMatch) {
                        if (isCircle) {
                            throw new KDBizException(ResManager.loadResFormat("规则“%1”存在循环依赖。",
                                    "RuleGraphService_4", "epm-eb-business", ruleDto.getNumber()));
                        }
                    }
                }
            } catch (KDBizException e) {
                log.error("yearValue fun is error:", e);
                errorMsg.add(e.getMessage());
            }
            // Collecting into a set drops identical messages; the rest are concatenated without a
            // separator.
            if (!errorMsg.isEmpty()) {
                StringBuilder msgString = new StringBuilder();
                for (String msg : errorMsg) {
                    msgString.append(msg);
                }
                throw new KDBizException(msgString.toString());
            }
        }
    }

    /**
     * 获取入度为零的结点列表
     *
     * @param graph - 图
     * @return 入度为零的结点列表
     */
    public Set<GraphNode> getZeroNodes(Graph<GraphNode> graph) {
        // Nodes with no incoming edge; in a graph whose edges point from a rule to its successor
        // these are rules no other rule in the graph feeds. The result is a new set, so later
        // removals from the graph do not change it.
        return graph.nodes().stream().filter(node -> graph.inDegree(node) == 0).collect(Collectors.toSet());
    }

    /**
     * 根据模板范围与业务规则，创建一个新的执行图
     * 
     * <pre>
     * 模板的范围可以是: Scope项, 或者是业务规则报表类型依赖节点的左项
     * 
     * 因此, 根据以下需求进行调整:
     * 	（1）根据全局图，剪枝出一个移调图； [模板相关的开始到终点的范围]
     *  （2）找到移调图的入度为零的节点，如果节点跟模板的左项或者业务规则存在交集，则作为起始节点[模板第一层涉及的范围]
     * 	（3）对起始节点，构造一个subGraph (从起始节点出发DFS)，从而构建出新的图。 [包含流转需要的范围]
     * </pre>
     *
     * @param templateNodes 模板相关的开始到终点的范围
     * @param graph 所有图
     * @param ruleTemplateInfo 模板相关信息
     * @param allEnableRule 所有有效的计算规则
     */
    public MutableGraph<GraphNode> getSyncGraph(Collection<GraphNode> templateNodes, MutableGraph<GraphNode> graph,
            RuleTemplateInfo ruleTemplateInfo, List<RuleDto> allEnableRule, IModelCacheHelper modelCache) {

        // 空的图, 则返回
        if (CollectionUtils.isEmpty(templateNodes)) {
            // No template nodes means an empty, self-loop-free graph.
            return initEmptyGraph();
        }
        // 反转图
        Graph<GraphNode> transpose = Graphs.transpose(graph);
        // Transposing makes edges point from a rule to its predecessors, so reachability from the
        // template nodes collects the rules that feed them; the transpose is a view over graph. At
        // the end the kept nodes are expanded again over the sub graph and transposed back with a
        // copy, so the returned graph points in execution order.
        log.info("反转图transposeGraph:" + transpose);

        // 模板的相关节点图
        MutableGraph<GraphNode> subTransposeGraph = getSubGraphForStarNode(templateNodes, transpose, allEnableRule);

        // 过滤业务规则满足条件的节点
        Set<GraphNode> filterNodes = Sets.newHashSet();
        // 如果没有模板范围信息, filterNodes 都是空
        if (ruleTemplateInfo != null && ruleTemplateInfo.getTemplateScope() != null) {
            // Without a template scope filterNodes stays empty and the method returns a graph with
            // no nodes. With a scope, the sub graph is peeled from its in-degree-zero nodes, which
            // in the transposed direction are rules with no successor inside the sub graph.
            List<String> dimNumbers =
                    modelCache.getDimensionList().stream().map(Dimension::getNumber).collect(Collectors.toList());
            // toMap without a merge function throws on duplicate rule ids, and every node must map
            // to a rule here or nodeRule below is null.
            Map<Long, RuleDto> ruleMap = allEnableRule.stream().collect(Collectors.toMap(RuleDto::getId, e -> e));
            Map<String, Set<String>> templateScope = ruleTemplateInfo.getTemplateScope();
            // 逐个取入度为零的节点进行判断
            MutableGraph<GraphNode> tempGraph = Graphs.copyOf(subTransposeGraph);
            // Each pass decides one zero node. Removing nodes creates new zero nodes, so an
            // acyclic copy drains completely; if only nodes on a cycle remained, zeroNodes would
            // be empty and next() would throw NoSuchElementException.
            while (!tempGraph.nodes().isEmpty()) {
                Set<GraphNode> zeroNodes = getZeroNodes(tempGraph);
                // Which zero node is taken first follows set iteration order.
                GraphNode zNode = zeroNodes.iterator().next();
                // 节点对应的规则
                RuleDto nodeRule = ruleMap.get(zNode.getNodeId());
                // 与报表类型范围(左项)是否存在关联
                boolean relate = RuleRelationService.getInstance().checkRelate(nodeRule.getLeftMembers(), templateScope,
                    dimNumbers);
                // 如果与模板范围有关。
                if (relate) {// 直接放进过滤结果列表,注意放进结果列表的所有后续节点
                    // reachableNodes includes zNode itself, so a related rule and all rules
                    // feeding it are kept and removed together. Example: transposed C→B→A with C
                    // related gives filterNodes {C, B, A} in one pass.
                    Set<GraphNode> reachableNodes = Graphs.reachableNodes(tempGraph, zNode);
                    filterNodes.addAll(reachableNodes);
                    // 删除当前节点
                    tempGraph.removeNode(zNode);
                    // 删除其所有可达节点
                    reachableNodes.forEach(tempGraph::removeNode);
                } else {
                    // 如果与模板范围无关, 则删除该节点
                    tempGraph.removeNode(zNode);
                }

            }
        }

        // 1、根据过滤出的节点生成反转图的子图
        MutableGraph<GraphNode> filterGraph = getSubGraphForStarNode(filterNodes, subTransposeGraph, allEnableRule);

        // 2、对子图进行反转,生成最后需要的图
        return Graphs.copyOf(Graphs.transpose(filterGraph));
    }

    // 初始化一个空的图
    public MutableGraph<GraphNode> initEmptyGraph() {
        // Directed and without self loops: putEdge(n, n) on it throws IllegalArgumentException,
        // which is why buildDagGraph rejects self successors first.
        return GraphBuilder.directed().allowsSelfLoops(false).build();
    }

  
    /**
     * 根据起始节点，以及原始图，获取DFS子图
     *
     * @param nodes 开始节点
     * @param graph 原始图
     * @param rules 规则
     * @return 新的图
     */
    public MutableGraph<GraphNode> getSubGraphForStarNode(Collection<GraphNode> nodes, Graph<GraphNode> graph, List<RuleDto> rules) {
        // offsetMap maps a rule to the ids in its saved offset-successor string, and beOffsetMap
        // is its inverse. Example: rule 5 with "7,9" gives offsetMap {5:{7,9}} and beOffsetMap
        // {7:{5}, 9:{5}}. Duplicate rule ids keep the first rule.
        Map<Long, RuleDto> ruleMap = rules.stream().collect(Collectors.toMap(RuleDto::getId, e -> e, (v1, v2) -> v1));
        Map<Long, Set<Long>> offsetMap = Maps.newHashMap();
        for (RuleDto ruleDto : rules) {
            // An empty string splits into no ids, so such rules get no offsetMap entry.
            String[] split = StringUtils.split(ruleDto.getOffSuccessors(), ",");
            if (split.length > 0) {
                offsetMap.put(ruleDto.getId(), Arrays.stream(split).map(Long::parseLong).collect(Collectors.toSet()));
            }
        }
        Map<Long, Set<Long>> beOffsetMap = Maps.newHashMap();
        for (Map.Entry<Long, Set<Long>> entry : offsetMap.entrySet()) {
            Long ruleId = entry.getKey();
            Set<Long> offsetRuleIds = entry.getValue();
            for (Long offId : offsetRuleIds) {
                Set<Long> beOffSets = beOffsetMap.computeIfAbsent(offId, v -> Sets.newHashSet());
                beOffSets.add(ruleId);
            }
        }

        // 根据节点，构建子图
        Set<GraphNode> nodeSet = new HashSet<>(16);
        // 收集各起始节点的可达节点
        for (GraphNode node : nodes) {
            // 补充后续节点
            Set<GraphNode> reachableNodes = Graphs.reachableNodes(graph, node);
            // Graphs.reachableNodes includes the start node, which must belong to graph or Guava
            // throws IllegalArgumentException.
            nodeSet.addAll(reachableNodes);
            // For each reached rule, both the rules it offsets to and the rules that offset to it
            // are added, since offset relations are not edges of graph and reachability alone
            // would miss them.
            for (GraphNode reachableNode : reachableNodes) {
                // 对于偏移的结点,需要把偏移的所有前序后继全部包含进来
                // 处理偏移规则的后继
                Set<Long> offsetRules = offsetMap.get(reachableNode.getNodeId());
                if (offsetRules != null) {
                    for (Long offsetRule : offsetRules) {
                        RuleDto offRule = ruleMap.get(offsetRule);
                        if (offRule != null) {
                            // The added node is built from the rule's id and number; it matches
                            // the graph's node only through GraphNode equality, and must be a node
                            // of graph for the second pass.
                            nodeSet.add(new GraphNode(offRule.getId(), offRule.getNumber()));
                        }
                    }
                }

                // 处理偏移规则的前驱
                offsetRules = beOffsetMap.get(reachableNode.getNodeId());
                if (offsetRules != null) {
                    for (Long offsetRule : offsetRules) {
                        RuleDto offRule = ruleMap.get(offsetRule);
                        if (offRule != null) {
                            nodeSet.add(new GraphNode(offRule.getId(), offRule.getNumber()));
                        }
                    }
                }
            }
        }
        // Second pass: the offset rules added above were not expanded, so reachability is taken
        // again from every collected node. Example: A→B with B offsetting to C and C→D gives
        // {A,B,C} first and {A,B,C,D} here.
        Set<GraphNode> nodeSet2 = new HashSet<>(16);
        for (GraphNode graphNode : nodeSet) {
            Set<GraphNode> reachableNodes = Graphs.reachableNodes(graph, graphNode);
            nodeSet2.addAll(reachableNodes);
        }
        // inducedSubgraph keeps only the edges whose both ends were collected.
        return Graphs.inducedSubgraph(graph, nodeSet2);
    }

    /**
     * 根据业务模型id构建DAG图
     *
     * @param bizmodelId 业务模型id
     * @return DAG图
     */
    public MutableGraph<GraphNode> getDagGraphByBizmodel(long bizmodelId) {
        // 从本地缓存获取规则列表
        RuleCacheContext ruleCacheContext = RuleCacheService.getInstance().listRuleFromLocalCache(bizmodelId);
        // An empty cached list yields an empty graph instead of the exception the list overload
        // throws.
        if (CollectionUtils.isEmpty(ruleCacheContext.getRuleDtoList())) {
            return initEmptyGraph();
        }
        return getDagGraphByBizmodel(ruleCacheContext.getRuleDtoList());
    }

    /**
     * 根据规则列表构建DAG图
     *
     * @param ruleDtos - 规则列表
     * @return DAG图
     */
    public MutableGraph<GraphNode> getDagGraphByBizmodel(List<RuleDto> ruleDtos) {
        // Only the saved plain successor strings become edges; offset successors are not part of
        // this graph.
        if (CollectionUtils.isEmpty(ruleDtos)) {
            throw new KDBizException(ResManager.loadKDString("规则列表不能为空。", "RuleGraphService_0", "epm-eb-business"));
        }
        // 按规则已保存的后继构建结点
        List<GraphNode> nodes = getAdjNodeList(ruleDtos);
        Long modelId = ruleDtos.get(0).getModelId();
        QFilter qFilter = new QFilter("modelid", "=", modelId);
        // buildDagGraph rejects duplicate rule ids and a rule listed as its own successor, and
        // logs and skips successor ids that are not in the list.
        return buildDagGraph(nodes);
    }

    /**
     * 构建图
     *
     * @param ruleDtos 规则列表
     * @return 结点列表
     */
    public List<GraphNode> buildAdjNodeList(List<RuleDto> ruleDtos, IModelCacheHelper modelCache, AccountRelationTester accountRelationTester) {
        // Two phases: first, per rule and on CommPools, whether each right-range group touches a
        // non-leaf member; then the pairwise successor test in buildAdjNode, run either for all
        // rules or, under partial refresh, only around the current rules. nodes is a concurrent
        // set because worker tasks add to it.
        ConcurrentHashSet<GraphNode> nodes = new ConcurrentHashSet<>();

        //各规则右项范围是否包含非叶子成员
        Map<Long, Map<String, Boolean>> ruleRightMemberNotLeafMap = new ConcurrentHashMap<>(16);
        // Cache of non-leaf member numbers shared by all tasks, keyed by dimension number and view
        // id, e.g. "D1_0" when the rule's view map has no entry for D1.
        Map<String, Set<String>> notLeafMap = new ConcurrentHashMap<>(16);
        List<Future<Void>> futures = Lists.newArrayListWithExpectedSize(ruleDtos.size());
        log.info("ruleRightMemberNotLeafMap  start");
        for (RuleDto ruleDto : ruleDtos) {
            Future<Void> future = EpmThreadPools.CommPools.submit(() -> {
                //叶子特性为非叶子或全部的规则无需计算
                LeafFeature leafFeature = ruleDto.getLeafFeature();
                // Rules whose leaf feature is NOTLEAF or ALL get no entry in
                // ruleRightMemberNotLeafMap.
                if (leafFeature ==LeafFeature.NOTLEAF || leafFeature==LeafFeature.ALL) {
                    return null;
                }

                Map<String, Long> viewMap = ruleDto.getViewMap();

                Map<String, Boolean> rightMemberNotLeafMap = new ConcurrentHashMap<>(16);
                //获取下一次的右项范围
                Map<String, Map<String, Set<String>>> rightMembers = ruleDto.getRightMembers();
                Map<String, Map<String, Set<String>>> oriRightMembers = ruleDto.getOriRightMembers();
                for (Map.Entry<String, Map<String, Set<String>>> entry : rightMembers.entrySet()) {
                    //公式分组key
                    String memberKey = entry.getKey();
                    //过滤下一次的右项范围,要先判断是否有自动处理过的右项范围,有的话使用另外
                    Map<String, Set<String>> nextRightMember = entry.getValue();
                    if (oriRightMembers.containsKey(memberKey)) {
                        nextRightMember = oriRightMembers.get(memberKey);
                    }

                    boolean isNotLeaf = false;
                    //后一个规则的右项范围
                    for (Map.Entry<String, Set<String>> setEntry : nextRightMember.entrySet()) {
                        String dimNumber = setEntry.getKey();
                        Set<String> members = setEntry.getValue();
                        Long viewId = viewMap.getOrDefault(dimNumber, 0L);
                        //构建维度视图id下的非叶子节点缓存
                        String key = dimNumber + "_" + viewId;
                        // ConcurrentHashMap.computeIfAbsent runs the loader at most once per key
                        // while other tasks asking for the same key wait, so each dimension-view
                        // pair is scanned once.
                        Set<String> notLeafSet = notLeafMap.computeIfAbsent(key, v -> {
                            Dimension dimension = modelCache.getDimension(dimNumber);
                            View view = dimension.getView(viewId);
                            List<Member> allMembers;
                            // When the view id does not resolve to a view, the members of the
                            // whole dimension are scanned.
                            if (view == null) {
                                allMembers = dimension.getAllMembers();
                            } else {
                                allMembers = view.getAllMembers();
                            }
                            return allMembers.stream().filter(e -> ! e.isLeaf()).map(Member::getNumber).collect(Collectors.toSet());
                        });
                        // The first dimension whose range shares a member with the non-leaf set
                        // marks the group as non-leaf and ends the scan of that group.
                        if (kd.epm.eb.common.utils.CollectionUtils.checkIntersection(notLeafSet, members)) {
                            isNotLeaf = true;
                            break;
                        }

                        if (isNotLeaf) {
                            break;
                        }
                    }
                    rightMemberNotLeafMap.put(memberKey, isNotLeaf);
                }
                ruleRightMemberNotLeafMap.put(ruleDto.getId(), rightMemberNotLeafMap);
                return null;
            });
            futures.add(future);
        }
        // Waits for every task; the first failure is logged and replaced by a generic business
        // exception, and futures after it are not awaited.
        for (Future<Void> future : futures) {
            try {
                future.get();
            } catch (Exception e) {
                log.error(e);
                throw new KDBizException(ResManager.loadKDString("业务规则多线程处理后继出错。", "RuleGraphService_41", "epm-eb-business"));
            }
        }
        log.info("ruleRightMemberNotLeafMap  end");

        //如果开启了部分规则的后续刷新,则构建前序关系所需的计算规则集合
        List<RuleDto> modRules = ruleDtos;
        // Partial refresh applies only when the tester is active and fewer than 20 current rules
        // are set; with 20 or more, or none, every rule is compared against every rule.
        if (accountRelationTester.isInit()
            && CollectionUtils.isNotEmpty(accountRelationTester.getCurrentRule())
            && 20 > accountRelationTester.getCurrentRule().size()) {
            modRules = ruleDtos.stream().filter(e -> accountRelationTester.getCurrentRule().contains(e.getId())).collect(Collectors.toList());
            // Current rules as predecessors against all rules give the current rules' new
            // successors.
            buildAdjNode(modRules, ruleDtos, modelCache, accountRelationTester, nodes, ruleRightMemberNotLeafMap);
            //再以全部规则为前序、当前规则为后继建立一次关系
            buildAdjNode(ruleDtos, modRules, modelCache, accountRelationTester, nodes, ruleRightMemberNotLeafMap);
            //非当前规则保留已保存的后继
            Map<Long, RuleDto> savedRuleMap = ruleDtos.stream().collect(Collectors.toMap(RuleDto::getId, e -> e, (v1, v2) -> v1));
            // Other rules are not recomputed: their saved strings, already stripped of current
            // rule ids by filterRelationRule, are added back, while their edges into current rules
            // come from the second buildAdjNode call.
            for (GraphNode node : nodes) {
                RuleDto savedRule = savedRuleMap.get(node.getNodeId());
                if (savedRule == null || accountRelationTester.getCurrentRule().contains(node.getNodeId())) {
                    continue;
                }
                if (StringUtils.isNotBlank(savedRule.getSuccessors())) {
                    for (String su : StringUtils.split(savedRule.getSuccessors(), ",")) {
                        node.addSuccessor(Long.parseLong(su));
                    }
                }
                if (StringUtils.isNotBlank(savedRule.getOffSuccessors())) {
                    for (String su : StringUtils.split(savedRule.getOffSuccessors(), ",")) {
                        node.addOffsetSuccessor(Long.parseLong(su));
                    }
                }
            }
        } else {
            // Full rebuild: every rule is tested as predecessor against every rule.
            buildAdjNode(modRules, ruleDtos, modelCache, accountRelationTester, nodes, ruleRightMemberNotLeafMap);
        }

        // 偏移后继转换成正常后继
        // 修复过程中可能会增加直接后继, 也可能不修复(可会出现偏移后继在DAG中, 存在循环依赖的情况)。
        resetOffsetSuccessor2Successor(nodes, ruleDtos, modelCache);
        // Offset successors have been promoted by this point; the list order follows the
        // concurrent set's iteration order.
        return new ArrayList<>(nodes);
    }

    /**
     * Submits one CommPools task per predecessor in modRules, each comparing it against all of
     * ruleDtos. The trace id is read on the calling thread and handed to each task so the workers
     * log under the same id; dimNumbers is computed once for all tasks.
     */
    public void buildAdjNode(List<RuleDto> modRules, List<RuleDto> ruleDtos, IModelCacheHelper modelCache,
            AccountRelationTester accountRelationTester, ConcurrentHashSet<GraphNode> nodes, Map<Long, Map<String, Boolean>> ruleRightMemberNotLeafMap) {
        ConcurrentHashSet<String> errorMsg = new ConcurrentHashSet<>(16);

        List<Future<Void>> futures = Lists.newArrayListWithExpectedSize(modRules.size());

        String traceId = RequestContext.getOrCreate().getTraceId();
        List<String> dimNumbers = modelCache.getDimensionList().stream().map(Dimension::getNumber).collect(Collectors.toList());

        for (RuleDto preNode : modRules) {

            Future<Void> future = EpmThreadPools.CommPools.submit(() -> buildAdjNode(ruleDtos, nodes, ruleRightMemberNotLeafMap, errorMsg, traceId, dimNumbers, preNode));
            futures.add(future);

        }

        // Exceptions inside a task's comparison loop are caught there and end up in errorMsg, so a
        // failed future here comes from outside that loop; it is logged and turned into a generic
        // message.
        for (Future<Void> future : futures) {
            try {
                future.get();
            } catch (Exception e) {
                log.error(e);
                throw new KDBizException(ResManager.loadKDString("业务规则多线程处理后继出错。", "RuleGraphService_41", "epm-eb-business"));
            }
        }

        // All collected cycle or relation messages are thrown together, concatenated without a
        // separator.
        if (!errorMsg.isEmpty()) {
            StringBuilder msgString = new StringBuilder();
            for (String msg : errorMsg) {
                msgString.append(msg);
            }
            throw new KDBizException(msgString.toString());
        }
    }

    /**
     * For one predecessor, asks isRuleSuccessor about every rule: NONE adds nothing, SUCCESSOR
     * adds a plain edge, and any other result adds an offset successor. The node is added to nodes
     * only when the loop finishes without an exception; otherwise the message is recorded and the
     * rule is missing from nodes.
     */
    public Void buildAdjNode(List<RuleDto> ruleDtos, ConcurrentHashSet<GraphNode> nodes,
                                     Map<Long, Map<String, Boolean>> ruleRightMemberNotLeafMap, ConcurrentHashSet<String> errorMsg, String traceId, List<String> dimNumbers,
                                     RuleDto preNode) {
        // Set before the null check so every worker carries the caller's trace id.
        RequestContext.getOrCreate().setTraceId(traceId);
        if (preNode == null) {
            return null;
        }

        GraphNode preGraphNode = new GraphNode(preNode.getId(), preNode.getNumber(), preNode.getName());

        try {
            for (RuleDto nextNode : ruleDtos) {
                RuleRelationEnum ruleRelationEnum = RuleRelationService.getInstance()
                        .isRuleSuccessor(preNode, nextNode, dimNumbers, ruleRightMemberNotLeafMap);
                if (ruleRelationEnum == RuleRelationEnum.NONE) {
                    continue;
                }
                if (ruleRelationEnum == RuleRelationEnum.SUCCESSOR) {
                    // A rule succeeding itself adds no edge; it is an error only when its right
                    // range depends on itself, or when it does not skip itself and shifts periods.
                    if (!preNode.getId().equals(nextNode.getId())) {
                        preGraphNode.addSuccessor(nextNode.getId());
                    } else {
                        boolean checkRuleRightMemberRelate = RuleRelationService.getInstance()
                            .checkRuleRightMemberRelate(preNode, dimNumbers);
                        // 判断规则右项是否依赖自身
                        if (checkRuleRightMemberRelate || (!preNode.isSkipSelf() && RuleRelationService.getInstance().checkPeriodShiftRule(preNode))) {
                            // 没有设置跳过自身，且自身存在期间偏移的规则，自身就存在依赖
                            throw new KDBizException(ResManager.loadResFormat("规则“%1”存在循环依赖。",
                                "RuleGraphService_4", "epm-eb-business", preNode.getNumber()));
                        }
                    }
                } else {
                    // This branch also takes self relations, so a rule may list itself as an
                    // offset successor; resetOffsetSuccessor2Successor passes over that entry.
                    preGraphNode.addOffsetSuccessor(nextNode.getId());
                }
            }
            nodes.add(preGraphNode);
        } catch (Exception e) {
            log.error("业务规则处理后继出错", e);
            errorMsg.add(e.getMessage() + "");
        }
        return null;
    }

	/**
	 * Current rules lose both strings; every other rule keeps its strings minus the current ids.
	 * Example: current {7} turns "5,7,9" into "5,9", and a string listing only 7 into "". Empty
	 * strings are left as they are.
	 */
	private void delPredecessor(List<RuleDto> ruleDtos, Set<Long> currRules) {
		for (RuleDto r : ruleDtos) {
			// 当前需要计算的规则清空后继
			if (currRules.contains(r.getId())) {
				r.setSuccessors("");
				r.setOffSuccessors("");
				continue;
			}
			// 其他规则的后继中去掉当前规则
			String[] split = StringUtils.split(r.getSuccessors(), ",");
			if (split.length > 0) {
				String exclude = Arrays.stream(split).map(Long::parseLong).filter(e -> ! currRules.contains(e))
						.map(String::valueOf).collect(Collectors.joining(","));
				r.setSuccessors(exclude);
			}

			split = StringUtils.split(r.getOffSuccessors(), ",");
			if (split.length > 0) {
				String exclude = Arrays.stream(split).map(Long::parseLong).filter(e -> ! currRules.contains(e))
						.map(String::valueOf).collect(Collectors.joining(","));
				r.setOffSuccessors(exclude);
			}
		}
	}


	private AccountRelationTester filterRelationRule(List<RuleDto> ruleList, Set<Long> currRules) {
        // Reads parameter BG019 from the first rule's model, so ruleList must not be empty.
        boolean partSwitch = ParamQueryServiceHelper.getBoolean(ruleList.get(0).getModelId(), ParamEnum.BG019);
        if (!partSwitch) {
            // 未开启部分规则后续刷新参数
            return new AccountRelationTester(false);
        }
        // Only a switched-on parameter plus a non-empty current set gives an active tester; only
        // then are the saved strings trimmed, and the tester keeps its own copy of the ids.
        if (CollectionUtils.isNotEmpty(currRules)) {
            AccountRelationTester accountRelationTester = new AccountRelationTester(true);
			delPredecessor(ruleList, currRules);
			accountRelationTester.setCurrentRule(new HashSet<>(currRules));
			return accountRelationTester;
        }
        return new AccountRelationTester(false);
    }

    /**
     * Builds a graph from plain successors, rejects cycles in it unless the model's cyclicswitch
     * allows them, then moves each offset successor into the plain successors when that cannot
     * close a cycle. Example: A offsets to B; if B cannot reach A, edge A→B is added and B moves
     * to A's successors, but if B→C→A exists B stays an offset successor.
     */
    private void resetOffsetSuccessor2Successor(Set<GraphNode> nodes, List<RuleDto> ruleDtos,
            IModelCacheHelper modelCache) {
        MutableGraph<GraphNode> graph = buildDagGraph(nodes);
        QFilter qFilter = new QFilter("modelid", "=", modelCache.getModelobj().getId());
        DynamicObject obj =
                QueryServiceHelper.queryOne("eb_ruleparamconfig", "cyclicswitch", qFilter.toArray());

        // A model without a config row does not allow cycles.
        boolean allowCycle = false;
        if (obj != null) {
            allowCycle = obj.getBoolean("cyclicswitch");
        }

        if (!allowCycle) {
            // 未允许循环情况下才校验，允许情况下偏移后继保留在偏移字段中
            MutableGraph<GraphNode> originExeGraph = Graphs.copyOf(graph);
            validCycle(originExeGraph);
        }

        // 偏移后继无法到达当前节点时，转为正常后继
        for (GraphNode currNode : nodes) {
            // Changes are made through the sets returned by the node's getters and through the
            // shared working graph.
            Set<Long> offsetSuccessors = currNode.getOffsetSuccessors();
            if (CollectionUtils.isEmpty(offsetSuccessors)) {
                continue;
            }

            Iterator<Long> ite = offsetSuccessors.iterator();
            while (ite.hasNext()) {
                Long offsetSuccessor = ite.next();
                // A self offset entry stays where it is.
                if (offsetSuccessor.equals(currNode.getNodeId())) {
                    continue;
                }
                GraphNode offNode = new GraphNode(offsetSuccessor);
                // Graphs.reachableNodes needs the id to be a node of graph, matched through
                // GraphNode equality; each promoted edge is added to graph at once, so later
                // checks see it and one promotion can keep a later one from happening.
                Set<GraphNode> reachNodes = Graphs.reachableNodes(graph, offNode);
                if (!reachNodes.contains(currNode)) {
                    currNode.getSuccessors().add(offsetSuccessor);
                    if (!currNode.equals(offNode)) {
                        graph.putEdge(currNode, offNode);
                    }
                    ite.remove();
                }
            }
        }
    }


    /**
     * Builds nodes from saved plain successor strings only; a non-numeric id makes Long.parseLong
     * throw.
     */
    private List<GraphNode> getAdjNodeList(List<RuleDto> ruleDtos) {
        List<GraphNode> nodes = new ArrayList<>(10);
        for (RuleDto currRule : ruleDtos) {
            GraphNode node = new GraphNode(currRule.getId(), currRule.getNumber(), currRule.getName());
            String successors = currRule.getSuccessors();
            if (StringUtils.isNotBlank(successors)) {
                for (String su : StringUtils.split(successors, ",")) {
                    node.addSuccessor(Long.parseLong(su));
                }
            }
            nodes.add(node);
        }
        return nodes;
    }

    /**
     * 根据子结点列表，构建DAG图
     *
     * @param nodes 子结点列表
     */
    public MutableGraph<GraphNode> buildDagGraph(Collection<GraphNode> nodes) {
        // An empty or null collection yields an empty graph.
        MutableGraph<GraphNode> graph = initEmptyGraph();
        if (CollectionUtils.isEmpty(nodes)) {
            return graph;
        }

        // Two nodes with the same id make the merge function throw.
        Map<Long, GraphNode> ruleMap = nodes.stream().collect(Collectors.toMap(GraphNode::getNodeId, e -> e, (v1, v2) -> {
            throw new KDBizException(ResManager.loadKDString("nodes节点列表里面有重复节点。", "RuleGraphService_1", "epm-eb-business"));
        }));

        for (GraphNode node : nodes) {
            // Every node is added, so rules with no edges still appear as isolated nodes.
            if (!graph.nodes().contains(node)) {
                graph.addNode(node);
            }
            for (Long successorRuleId : node.getSuccessors()) {
                GraphNode n1 = ruleMap.get(successorRuleId);
                // A successor id without a node, for example one whose rule is not in this list,
                // is logged and skipped.
                if (n1 == null) {
                    log.warn("规则后继节点不存异常。节点id:{}", successorRuleId);
                    continue;
                }
                // A self successor is reported rather than passed to putEdge, which the
                // self-loop-free graph would reject.
                if (!node.getNodeId().equals(n1.getNodeId())) {
                    graph.putEdge(node, n1);
                } else {
                    throw new KDBizException(
                        ResManager.loadResFormat("规则：%s存在自循环。", "RuleGraphService_2", "epm-eb-business", n1.getNodeNumber()));
                }
            }
        }
        // Returns a copy of the built graph.
        MutableGraph<GraphNode> originExeGraph = Graphs.copyOf(graph);

        log.info("graph创建成功:" + originExeGraph);
        return originExeGraph;
    }

    /**
     * 检测是否存在循环依赖
     */
    public void validCycle(MutableGraph<GraphNode> graph) {
        // Graphs.hasCycle is checked first, so the detector only runs when a cycle exists.
        if (!Graphs.hasCycle(graph)) {
            return;
        }

        GraphCycleDetector<GraphNode> detector = new GraphCycleDetector<>(graph);
        Optional<List<GraphNode>> cycle = detector.findFirstCycle();
        // The message lists the cycle's node numbers joined with "->"; without a path a generic
        // cycle message is used.
        if (cycle.isPresent()) {
            List<GraphNode> graphNodes = cycle.get();
            String pathStr = graphNodes.stream().map(GraphNode::getNodeNumber).collect(Collectors.joining("->"));
            throw new KDBizException(
                ResManager.loadResFormat("规则“%1”存在循环依赖。", "RuleGraphService_4", "epm-eb-business", pathStr));
        } else {
            throw new KDBizException(
                ResManager.loadKDString("规则存在循环依赖。", "RuleGraphService_5", "epm-eb-business"));
        }
    }

    /**
     * Depth-first walk appending to pathList: from nextStartNode it stops when originNode is a
     * direct successor, otherwise it recurses into the first successor, in set order, that can
     * still reach originNode and is not in the path. Example: A→B→C→A started at A gives [A, B, C,
     * A]. If no successor qualifies, the path ends without originNode.
     */
    public void getCyclePath(MutableGraph<GraphNode> graph, GraphNode originNode, GraphNode nextStartNode, List<GraphNode> pathList) {
        pathList.add(nextStartNode);

        Set<GraphNode> successors = graph.successors(nextStartNode);

        if (successors.contains(originNode)) {
            pathList.add(originNode);
            return;
        }

        for (GraphNode successor : successors) {
            Set<GraphNode> reachNodes = Graphs.reachableNodes(graph, successor);
            if (reachNodes.contains(originNode) && !pathList.contains(successor)) {
                getCyclePath(graph, originNode, successor, pathList);
                break;
            }
        }

    }

    /**
     * 根据图，获取其零节点为开头的其所有后续节点范围MAP
     *
     * @param graph - 图
     * @return map
     */
    public Map<GraphNode, Set<GraphNode>> getChildGraphNodesMap(MutableGraph<GraphNode> graph) {
        // A null or empty graph gives an empty, immutable map.
        if (graph == null || graph.nodes().isEmpty()) {
            return Collections.emptyMap();
        }

        // 根据各个后续结点把所有零结点列表连城一个树,相互关联的挂在同一个树下
        List<GraphNode> zeroNodeList = new ArrayList<>(16);
        // 获取该零结点的所有后续节点
        Map<GraphNode, Set<GraphNode>> reachableNodesMap = new HashMap<>(16);

        // Each in-degree-zero root is mapped to everything reachable from it, itself included.
        Set<GraphNode> zeroNodes = getInstance().getZeroNodes(graph);
        for (GraphNode zeroNode : zeroNodes) {
            Set<GraphNode> reachableNodes = Graphs.reachableNodes(graph, zeroNode);

            reachableNodesMap.put(zeroNode, reachableNodes);
            zeroNodeList.add(zeroNode);
        }

        // 随后如果还有 某个树下的结点集没有交集的, 则把其结点集放到另一个树,找到其树根结点:
        Map<GraphNode, Set<GraphNode>> resultNodesMap = new HashMap<>(16);

        //用来存放有交集的后序结点,减少无效遍历
        Set<GraphNode> hasIntersectionNodes = new HashSet<>(16);
        // 对树根结点进行查找,两两对比，不相交则放到另一个树
        for (int i = 0; i < zeroNodeList.size(); i++) {
            // Roots are merged when their downstream sets overlap; a merged root is marked and not
            // added as a key afterwards. Example: R1 reaching {R1,A,B}, R2 reaching {R2,B,C} and
            // R3 reaching {R3,D} give {R1:{R1,A,B,R2,C}, R3:{R3,D}}.
            final GraphNode zeroNode = zeroNodeList.get(i);
            if (hasIntersectionNodes.contains(zeroNode)) {
                continue;
            }

            //后续范围
            Set<GraphNode> graphNodes = reachableNodesMap.get(zeroNode);

            // 记录后续范围的所有零结点，这里第一个树也记录
            Set<GraphNode> resultNodes = resultNodesMap.computeIfAbsent(zeroNode, k -> new HashSet<>(graphNodes));

            for (int j = 0; j < zeroNodeList.size(); j++) {
                final GraphNode _zeroNode = zeroNodeList.get(j);
                if (_zeroNode.equals(zeroNode) || hasIntersectionNodes.contains(_zeroNode)) {
                    continue;
                }
                // A root that is already a key is compared by its accumulated set rather than its
                // own reachable set.
                Set<GraphNode> _graphNodes = resultNodesMap.getOrDefault(_zeroNode, reachableNodesMap.get(_zeroNode));
                if (resultNodes.stream().anyMatch(_graphNodes::contains)) {
                    resultNodes.addAll(_graphNodes);
                    hasIntersectionNodes.add(_zeroNode);
                }

            }
        }

        return resultNodesMap;
    }

    /**
     * Transposes so that expansion from the start nodes collects the rules feeding them plus their
     * offset-linked rules, then transposes back; the copies turn Guava's transpose views into
     * standalone graphs.
     */
    public MutableGraph<GraphNode> getPreSubGraphForStarNode(Collection<GraphNode> nodes, Graph<GraphNode> graph, List<RuleDto> rules) {
        MutableGraph<GraphNode> filterGraph = getSubGraphForStarNode(nodes, Graphs.copyOf(Graphs.transpose(graph)), rules);
        return Graphs.copyOf(Graphs.transpose(filterGraph));
    }
}
