/*
 * Loads business rules from the rule table and fills each one with its left member scope,
 * right-side items, functions and period offsets, then returns the rules that pass its checks.
 * listRule reads the rows, asks for an old-rule update if none is recorded, and builds one shared
 * QueryRuleDtoBizContext whose left and right formula members are loaded once for all rules by
 * setFormulaMember. Rules are split into pages of four and handed to a thread pool, where
 * handleRuleDto works out each rule's scopes and mutates the RuleDto in place. Workers share a
 * remove set and an error set; after every task ends, the errors are thrown as one message or the
 * flagged rules are removed. The context is closed in a finally block, and the service is a lazily
 * created singleton.
 */
package kd.epm.eb.olap.impl.bizrule;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.extension.ConcurrentHashSet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.cache.utils.CollectionCache;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.variable.OffsetTypeEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.pojo.CustomAttributeRelationTypeEnum;
import kd.epm.eb.common.rule.ruleFunction.FunctionRefMember;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.AnalyzeRangeUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UpdateRecordHelper;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.var.ReportVarUtil;
import kd.epm.eb.olap.impl.bizrule.context.QueryRuleDtoBizContext;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.dao.RuleManageJsonUtil;
import kd.epm.eb.olap.service.LeafFeature;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds no state apart from the logger, so one instance serves every caller; all per-call state
 * travels in the context and the collections passed between methods.
 */
public class RuleService {

    private static final Log log = LogFactory.getLog(RuleService.class);

    /**
     * Holder idiom: the JVM loads InnerClass only on the first getInstance call, so the instance
     * is created lazily and thread-safely without explicit locking.
     */
    private static class InnerClass {
        private static RuleService instance = new RuleService();
    }

    public static RuleService getInstance() {
        return InnerClass.instance;
    }

    /**
     * The private constructor leaves getInstance as the only way to get the service.
     */
    private RuleService() {

    }

    /**
     * 获得业务规则
     */
    public Set<Long> getDirectRuleByTempId(Long templateId) {
        // Wraps the single id in a one-element list; a null templateId becomes a list holding
        // null, which goes into the "in" filter as is.
        return getDirectRuleByTempIdList(Lists.newArrayList(templateId));
    }

    /**
     * 获得业务规则
     */
    public Set<Long> getDirectRuleByTempIdList(List<Long> templateIds) {
        // A set is used so a rule given out through several templates appears only once.
        Set<Long> returnSet = new HashSet<>(16);
        QFilter qFilter = new QFilter("template.id", "in", templateIds);
        // Reads the bizrule id from the template-distribution entity; try-with-resources closes
        // the DataSet even when the iteration throws.
        try (DataSet dataset = QueryServiceHelper.queryDataSet("getDirectRuleByTempIds", "eb_leafbizruletemplatedis",
                "bizrule.id as id", qFilter.toArray(), null)) {
            if (dataset != null) {
                for (Row row : dataset) {
                    returnSet.add(row.getLong("id"));
                }
            }
        }
        return returnSet;
    }

    public List<RuleDto> listRule(Long bizctrlrangeid, Boolean status, Collection<Long> ids) {
        // Rules of type "1" are always left out; status, control range and ids add optional
        // clauses on top.
        QFilter qFilter = new QFilter("ruletype", "!=", "1");
        if (status != null) {
            qFilter.and("status", "=", status);
        }
        if (IDUtils.isNotNull(bizctrlrangeid)) {
            qFilter.and("bizctrlrange", "=", bizctrlrangeid);
        }
        if (CollectionUtils.isNotEmpty(ids)) {
            qFilter.and("id", "in", ids);
        }
        // With neither a control range nor ids, returns an empty list instead of querying every
        // rule in the system; the filter built above is then discarded. Example: listRule(null,
        // true, null) returns an empty list without touching the database.
        if (IDUtils.isEmptyLong(bizctrlrangeid) && CollectionUtils.isEmpty(ids)) {
            return new ArrayList<>(0);
        }
        // Passes needCheckEmpty as true so rules with an empty left dimension are dropped, and
        // null varValues so the overload loads variable values itself.
        return listRule(qFilter, true, null);
    }

    /**
     * All rules found by the filter are expected to share one model and one control range, because
     * both are taken from the first rule.
     */
    public List<RuleDto> listRule(QFilter qFilter, Boolean needCheckEmpty, Map<String, Map<String, Set<String>>> varValues) {
        List<RuleDto> dtos = getRuleDtos(qFilter);
        if (dtos.isEmpty()) {
            return new ArrayList<>(0);
        }
        Long modelId = dtos.get(0).getModelId();
        // updateOldRule returns the flag as it was before the call; false means an update was just
        // requested, so the rules are read again to pick up the changed rows.
        boolean isUpdated = updateOldRule(modelId);
        if (!isUpdated) {
            dtos = getRuleDtos(qFilter);
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // The model's member property cache is fetched and makeSureNew is called once here, before
        // the worker threads share it through the context.
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
        memberPropCache.makeSureNew();
        CustomAttributeRelationTypeEnum customAttributeRelationTypeEnum =
                KdUtils.getCustomAttributeRelationTypeEnum(modelCache.getModelobj().getId());
        // Variable values are loaded for the rule process type only when the caller gave none; an
        // empty map is treated the same as null.
        if (varValues == null || varValues.isEmpty()) {
            varValues = ReportVarUtil.getVarValuesByRule(String.valueOf(ProcessTypeEnum.RULE.getIndex()), modelId);
        }
        // Budget period variables of the model are read once and handed to every rule's left scope
        // analysis, so no rule queries them again.
        DynamicObjectCollection varList = QueryServiceHelper.query("eb_periodvariable",
                "offset,number,offsettype,defineperiod", new QFilter("model", "=", modelId)
                        .and("dimension.number", "=", SysDimensionEnum.BudgetPeriod.getNumber())
                        .toArray());
        // An effectively final copy is needed because varValues may be reassigned above and the
        // lambda below can capture only effectively final locals.
        Map<String, Map<String, Set<String>>> finalVarValues = varValues;
        // Built once and shared by all worker threads; it already holds each rule's left and right
        // formula members, and it must be closed, which the finally block does.
        QueryRuleDtoBizContext _bizCtx =
                getQueryRuleDtoBizContext(dtos, modelId, modelCache, memberPropCache, customAttributeRelationTypeEnum);
        try {
            // Functions of all rules come from a single query and are grouped by rule id, so a
            // worker can look up its rule's functions without further queries.
            List<RuleFunction> functions = queryFunctionByRuleId(dtos.stream().map(RuleDto::getId).collect(Collectors.toSet()));
            Map<Long, List<RuleFunction>> functionGroup = functions.stream().collect(Collectors.groupingBy(RuleFunction::getBizRuleId));
            // Thread-safe sets, because several pool tasks add to them at the same time.
            ConcurrentHashSet<Long> removeSet = new ConcurrentHashSet<>(16);
            // Lists.partition returns consecutive views of at most four rules; for example 10
            // rules give pages of 4, 4 and 2, and each page becomes one task.
            List<List<RuleDto>> pageList = Lists.partition(dtos, 4);
            ConcurrentHashSet<String> errorMsg = new ConcurrentHashSet<>(16);
            List<Future<Void>> futures = Lists.newArrayListWithExpectedSize(pageList.size());
            for (List<RuleDto> sub : pageList) {
                // The task returns null as a Void result; submitting a Callable lets any exception
                // thrown in the task surface through Future.get.
                Future<Void> future = EpmThreadPools.RULE_HANDLE_POOL.submit(() -> {
                    return handleRuleDto(needCheckEmpty, modelId, modelCache, varList, finalVarValues, _bizCtx, functionGroup, removeSet,
                            errorMsg, sub);
                });
                futures.add(future);
            }
            //阻塞获取结果。
            for (Future<Void> future : futures) {
                try {
                    //设置超时时间，避免整个进程无限阻塞。
                    future.get(30, TimeUnit.MINUTES);
                } catch (Exception e) {
                    // A task that fails, times out or is interrupted is logged and turned into one
                    // business exception; the loop ends there, so later futures are not waited
                    // for.
                    log.error(e);
                    throw new KDBizException(ResManager.loadKDString("业务规则多线程处理后继出错。", "RuleGraphService_41",
                            "epm-eb-business", new Object[]{}));
                }
            }
            // Per-rule errors are caught inside handleRuleDto and only collected, so every rule is
            // processed first; they are joined with "!" into one exception, e.g.
            // "R01:msg!R02:msg!", in hash set order rather than rule order.
            if (!errorMsg.isEmpty()) {
                StringBuilder msgString = new StringBuilder();
                for (String msg : errorMsg) {
                    msgString.append(msg).append("!");
                }
                throw new KDBizException(msgString.toString());
            }
            // Removal waits until every task has finished, because the pages are views over dtos
            // and changing the list while tasks still walk their views could shift or break them.
            dtos.removeIf(e -> removeSet.contains(e.getId()));
            return dtos;
        } finally {
            // Closes the shared context on every path, including the exceptions thrown above.
            _bizCtx.close();
        }
    }

    /**
     * Works through one page of rules on a pool thread. For each rule it reads the period offsets,
     * builds the left scope, may flag the rule for removal, finds its account and dataset, checks
     * that the use scope covers the view dimensions, applies the functions to the right items,
     * copies offset settings onto those items and resolves the right member scopes. Each exception
     * is caught per rule and recorded as "number:message", so one bad rule does not stop the rest
     * of the page.
     */
    public Void handleRuleDto(Boolean needCheckEmpty, Long modelId, IModelCacheHelper modelCache,
                              DynamicObjectCollection varList,
                              Map<String, Map<String, Set<String>>> finalVarValues, QueryRuleDtoBizContext _bizCtx,
                              Map<Long, List<RuleFunction>> functionGroup, ConcurrentHashSet<Long> removeSet,
                              ConcurrentHashSet<String> errorMsg, List<RuleDto> sub) {
        // Thread-local state of the calling thread is not visible on a pool thread, so the model
        // flag is set here before any cache lookup.
        EpmThreadLocalUtils.setDimNoCheckVersion(modelId);
        if (sub == null) {
            return null;
        }
        for (RuleDto obj : sub) {
            try {
                String useScope = obj.getUseScope();
                // Must run before the offset, year-offset and define-period maps are read further
                // down.
                setOffsetMap(obj);
                Map<String, Set<String>> leftMemberScope =
                        getLeftMemberScope(_bizCtx.getLeftMemberObjs()
                                .get(obj.getId()), obj, _bizCtx, finalVarValues, varList);
                // When needCheckEmpty is set, a rule whose scope has any dimension with no members
                // is dropped quietly instead of reported; needCheckEmpty is a Boolean, so a null
                // value fails on unboxing and is recorded as an error for the rule.
                if (needCheckEmpty && leftMemberScope.values().stream().anyMatch(CollectionUtils::isEmpty)) {
                    removeSet.add(obj.getId());
                    continue;
                }
                // A rule limited to non-leaf execution is also dropped when its left metric
                // aggregates, or when its left scope has no metric, since leftMetricIsAgg returns
                // true in that case.
                if (obj.getNewLeafFeature() == LeafFeature.NOTLEAF && leftMetricIsAgg(modelCache, leftMemberScope)) {
                    removeSet.add(obj.getId());
                    continue;
                }
                obj.setLeftMembers(leftMemberScope);
                // The account comes from the left scope first and from the first account condition
                // of the use scope otherwise; a blank result means the rule cannot be tied to a
                // dataset and is reported as an error.
                String accountMemberNumberString = getAccountMemberNumberString(useScope, leftMemberScope);
                if (StringUtils.isBlank(accountMemberNumberString)) {
                    throw new KDBizException(
                            ResManager.loadResFormat("“%1”规则有错误，请检查。", "RuleService_2", "epm-eb-olap",
                                    obj.getNumber()));
                }
                Member accountMember =
                        modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, accountMemberNumberString);
                // The account member's dataset becomes the rule's dataset; it decides which
                // dimensions the use scope must cover below and is the default for right items
                // that have none.
                obj.setDataSetId(accountMember.getDatasetId());
                Set<String> scopeHasViewDimSet = new HashSet<>(16);
                Set<String> hasViewDimSet = new HashSet<>(16);
                // The coverage check runs only when a use scope exists. Each view-bearing
                // dimension of the dataset must either be the main dimension or appear in the use
                // scope. Example: dataset dimensions {Entity, Account, Product}, main dimension
                // Account, use scope {Entity}: Product remains and the rule is reported with it.
                if (StringUtils.isNotBlank(useScope)) {
                    List<FormulaCondition> useScopeList = JSON.parseArray(useScope, FormulaCondition.class);
                    scopeHasViewDimSet = useScopeList.stream().map(FormulaCondition::getDimensionNumber)
                            .filter(dimensionNumber -> !View.NoViewDimNums.contains(dimensionNumber))
                            .collect(Collectors.toSet());
                    Set<String> _hasViewDimSet = modelCache.getDimensionList(obj.getDataSetId())
                            .stream()
                            .map(BaseCache::getNumber)
                            .filter(number -> !View.NoViewDimNums.contains(number)).collect(Collectors.toSet());
                    // A copy is kept as hasViewDimSet before _hasViewDimSet is cut down, because
                    // the full set is still needed to build the rule's view map.
                    hasViewDimSet = new HashSet<>(_hasViewDimSet);
                    Long mainDimensionId = obj.getMainDimensionId();
                    Dimension dimension = modelCache.getDimension(mainDimensionId);
                    _hasViewDimSet.remove(dimension.getNumber());
                    _hasViewDimSet.removeAll(scopeHasViewDimSet);
                    if (CollectionUtils.isNotEmpty(_hasViewDimSet)) {
                        throw new KDBizException(
                                ResManager.loadResFormat("%1规则%2维度适用范围未选择成员，请检查。", "CalcBizTemplate_4", "epm-eb-olap",
                                        obj.getNumber(), StringUtils.join(_hasViewDimSet, ",")));
                    }
                }
                // Right items were built per rule by setFormulaMember; a rule with none gets an
                // immutable empty list.
                List<RuleRightItemDto> ruleRightItemDtos = _bizCtx.getRightMemberObjs().get(obj.getId());
                if (ruleRightItemDtos == null) {
                    ruleRightItemDtos = Collections.emptyList();
                }
                List<RuleFunction> ruleDtoFunctions = functionGroup.get(obj.getId());
                if (ruleDtoFunctions == null) {
                    ruleDtoFunctions = new ArrayList<>(0);
                }
                obj.setFunctions(ruleDtoFunctions);
                // New maps are put on the rule before the functions run, so the function step
                // fills the same instances the rule holds.
                Map<String, Set<String>> dimRefProp = Maps.newHashMapWithExpectedSize(1);
                obj.setDimRefProp(dimRefProp);
                Map<String, Set<String>> calcRefMember = Maps.newHashMapWithExpectedSize(1);
                obj.setCalcRefMember(calcRefMember);
                // The view map on the shared context is replaced here for each rule. The context is
                // held while it is set and read, so the functions resolve with this rule's views.
                synchronized (_bizCtx) {
                    _bizCtx.setViewMap(RuleFunctionUtils.getRuleViewMapByViewNumber(modelCache, obj.getRuleView(),
                            scopeHasViewDimSet, obj.getNumber(), hasViewDimSet));
                    setFunctionMemberToRightMember(leftMemberScope, ruleRightItemDtos, _bizCtx, ruleDtoFunctions,
                            dimRefProp,
                            calcRefMember);
                }
                // A rule with no right items is kept, but all its right-side maps are set empty
                // and the offset and right scope steps are skipped.
                if (ruleRightItemDtos.isEmpty()) {
                    obj.setRuleRightItemDto(Collections.emptyList());
                    obj.setRightMemberCacheNav(Collections.emptyMap());
                    obj.setRightPageMembers(Collections.emptyMap());
                    obj.setUnionPageRightMembers(Collections.emptyMap());
                    obj.setDimRefProp(dimRefProp);
                    continue;
                }
                // Right items whose own members hold no account take the dataset of the left
                // account.
                for (RuleRightItemDto ruleRightItemDto : ruleRightItemDtos) {
                    if (ruleRightItemDto.getDataSetId() == null) {
                        ruleRightItemDto.setDataSetId(accountMember.getDatasetId());
                    }
                }
                // Offsets are matched to right items by member key, and the break applies each key
                // to the first matching item only. Example: offset map {"k2": -1} sets a period
                // offset of -1 on the item whose memberKey is "k2"; other items keep their
                // default.
                Map<String, Integer> offsetMap = obj.getOffsetMap();
                if (MapUtils.isNotEmpty(offsetMap)) {
                    for (Map.Entry<String, Integer> offsetEntry : offsetMap.entrySet()) {
                        String offsetKey = offsetEntry.getKey();
                        for (RuleRightItemDto ruleRightItemDto : ruleRightItemDtos) {
                            if (offsetKey.equals(ruleRightItemDto.getMemberKey())) {
                                ruleRightItemDto.setPeriodOffset(offsetEntry.getValue());
                                break;
                            }
                        }
                    }
                }
                // Same key matching as above, here for the year-offset flag.
                Map<String, Boolean> yearOffsetMap = obj.getYearOffsetMap();
                if (MapUtils.isNotEmpty(yearOffsetMap)) {
                    for (Map.Entry<String, Boolean> yearOffsetEntry : yearOffsetMap.entrySet()) {
                        String yearOffsetKey = yearOffsetEntry.getKey();
                        for (RuleRightItemDto ruleRightItemDto : ruleRightItemDtos) {
                            if (yearOffsetKey.equals(ruleRightItemDto.getMemberKey())) {
                                ruleRightItemDto.setYearOffsetVar(yearOffsetEntry.getValue());
                                break;
                            }
                        }
                    }
                }

                // Same key matching again, here for the fixed period definition.
                Map<String, String> definePeriodMap = obj.getDefinePeriodMap();
                if (MapUtils.isNotEmpty(definePeriodMap)) {
                    for (Map.Entry<String, String> definePeriodEntry : definePeriodMap.entrySet()) {
                        String definePeriodKey = definePeriodEntry.getKey();
                        for (RuleRightItemDto ruleRightItemDto : ruleRightItemDtos) {
                            if (definePeriodKey.equals(ruleRightItemDto.getMemberKey())) {
                                ruleRightItemDto.setDefinePeriod(definePeriodEntry.getValue());
                                break;
                            }
                        }
                    }
                }

                obj.setRuleRightItemDto(ruleRightItemDtos);
                // The first metric of the left scope is passed as the fallback metric; a left
                // scope without a metric entry makes this call throw, and the catch below records
                // it as an error for the rule.
                setRightMemberScope(obj, ruleRightItemDtos, _bizCtx,
                        leftMemberScope.get(SysDimensionEnum.Metric.getNumber()).iterator().next());
                // The union map gathers, per dimension, the members referenced by any right item,
                // while rightPageMembers keeps them per item key. Example: items k1 {Entity:[E1]}
                // and k2 {Entity:[E2]} give the union {Entity:[E1,E2]} and the per-item map
                // {k1:{Entity:[E1]}, k2:{Entity:[E2]}}.
                Map<String, Set<String>> unionPageRightMembers = new HashMap<>(16);
                Map<String, Map<String, Set<String>>> rightPageMembers = new HashMap<>(16);
                for (RuleRightItemDto itemDto : ruleRightItemDtos) {
                    Map<String, Set<String>> members = new HashMap<>(10);
                    rightPageMembers.put(itemDto.getMemberKey(), members);
                    Map<String, Set<String>> refMemberMap = itemDto.getRefMemberMap();
                    for (Map.Entry<String, Set<String>> entry : refMemberMap.entrySet()) {
                        String dimNumber = entry.getKey();
                        Set<String> refMember = entry.getValue();
                        unionPageRightMembers.computeIfAbsent(dimNumber, v -> new HashSet<>(10)).addAll(refMember);
                        // A copy is stored, so later changes to the per-item map do not reach the
                        // item's refMemberMap.
                        members.put(dimNumber, Sets.newHashSet(refMember));
                    }
                    // A skip dimension on any right item that is not a loop marks the whole rule
                    // as skipSelf.
                    if (CollectionUtils.isNotEmpty(itemDto.getSkipDimList()) && !itemDto.isLoop()) {
                        obj.setSkipSelf(true);
                    }
                }
                obj.setUnionPageRightMembers(unionPageRightMembers);
                obj.setRightPageMembers(rightPageMembers);
            } catch (Exception e) {
                // Business exceptions carry messages meant for users and are only collected; other
                // exceptions are also logged with their stack trace.
                if (!(e instanceof KDBizException)) {
                    log.error(String.format("业务规则[%s]处理后继出错", obj.getNumber()), e);
                }
                errorMsg.add(obj.getNumber() + ":" + e.getMessage());
            }
        }
        return null;
    }

    /**
     * The left scope wins; with several accounts in it, the first in set iteration order is used.
     * Otherwise the first member of the first account condition in the use scope is returned, and
     * null when any step finds nothing.
     */
    public String getAccountMemberNumberString(String useScope, Map<String, Set<String>> leftMemberScope) {
        return LambdaUtils.get(() -> {
            Set<String> accountNumbers = leftMemberScope.get(SysDimensionEnum.Account.getNumber());
            if (CollectionUtils.isNotEmpty(accountNumbers)) {
                return accountNumbers.iterator().next();
            }
            if (StringUtils.isBlank(useScope)) {
                return null;
            }
            // The use scope is parsed here through RuleManageJsonUtil, while handleRuleDto parses
            // it directly with fastjson.
            List<FormulaCondition> formulaConditions = RuleManageJsonUtil.getConditionList(useScope);
            if (CollectionUtils.isEmpty(formulaConditions)) {
                return null;
            }
            List<FormulaCondition> accountFormulaConditionList = formulaConditions.stream()
                    .filter(item -> item != null && SysDimensionEnum.Account.getNumber().equals(item.getDimensionNumber()))
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(accountFormulaConditionList)) {
                return null;
            }
            List<MemberCondition> memberConditionList = accountFormulaConditionList.get(0).getMemberList();
            if (CollectionUtils.isEmpty(memberConditionList)) {
                return null;
            }
            return memberConditionList.get(0).getNumber();
        });
    }

    /**
     * Returns the update flag as it was before this call; the remote update service is called with
     * the model id and true only when no update is recorded yet.
     */
    private boolean updateOldRule(Long modelId) {
        boolean isUpdated = UpdateRecordHelper.isUpdated("oldrule_" + modelId);
        if (!isUpdated) {
            // 如果存在原规则的部分数据未更新就更新一下
            DispatchServiceHelper.invokeBizService("epm", "eb", "UpdateOldRuleService"
                    , "autoUpdateOldRule", new Object[]{modelId, true});
        }
        return isUpdated;
    }

    /**
     * Order matters: the dtos must be set before setFormulaMember, which reads them to choose the
     * rows to load; the control range is taken from the first rule.
     */
    private QueryRuleDtoBizContext getQueryRuleDtoBizContext(List<RuleDto> dtos, Long modelId,
                                                             IModelCacheHelper modelCache,
                                                             MemberPropCache memberPropCache,
                                                             CustomAttributeRelationTypeEnum customAttributeRelationTypeEnum) {
        QueryRuleDtoBizContext bizCtx = new QueryRuleDtoBizContext(modelId, modelCache, memberPropCache);
        Long bizCtrlRangeId = dtos.get(0).getBizCtrlRangeId();
        bizCtx.setBusinessModelId(bizCtrlRangeId);
        // The control range's views form the first shared view map; handleRuleDto replaces it for
        // each rule while holding the context lock.
        Map<String, Long> viewMap = modelCache.getViewsByBusModel(bizCtrlRangeId);
        bizCtx.setViewMap(viewMap);
        bizCtx.setDtos(dtos);
        bizCtx.setCustomAttributeRelationTypeEnum(customAttributeRelationTypeEnum);
        setFormulaMember(bizCtx);
        // Maps a dimension id to its view numbers and their view ids; used to turn view numbers of
        // left members, conditions and functions into ids.
        Map<Long, Map<String, Long>> dimViewMap = DimensionViewServiceHelper.getInstance().queryDimViewMap(modelId);
        bizCtx.setDimViewMap(dimViewMap);
        return bizCtx;
    }

    /**
     * Turns each row of the rule table into a RuleDto; both LeafFeature types are filled from the
     * same executerange column.
     */
    public List<RuleDto> getRuleDtos(QFilter qFilter) {
        String field =
                "id,model.id,number,name,usescope,index,groupid,status,executerange,applicationscenario,formulastring,formulastringforparse,"
                        + "mdxleft,mdxright,periodoffset,successors,offsetsuccessors,bizctrlrange.id,leftmember,maindimension.id,ifhasnotparam,"
                        + "ruleview,notleafstoredim";
        List<RuleDto> dtos = new ArrayList<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "eb_bizruleset", field, qFilter.toArray(), null)) {
            for (Row row : ds) {
                RuleDto obj = new RuleDto();
                obj.setId(row.getLong("id"));
                obj.setModelId(row.getLong("model.id"));
                obj.setNumber(row.getString("number"));
                obj.setName(row.getString("name"));
                obj.setGroupId(row.getLong("groupid"));
                obj.setUseScope(row.getString("usescope"));
                obj.setStatus(row.getBoolean("status"));
                // The parse-specific formula text wins; the display formula is used only when it
                // is blank.
                String formulaString = row.getString("formulastringforparse");
                if (StringUtils.isBlank(formulaString)) {
                    formulaString = row.getString("formulastring");
                }
                obj.setFormulaString(formulaString);
                obj.setMdxLeft(row.getString("mdxleft"));
                obj.setMdxRight(row.getString("mdxright"));
                // An empty executerange means ALL for both the algo and the service LeafFeature.
                obj.setLeafFeature(StringUtils.isEmpty(row.getString("executerange")) ? kd.epm.eb.algo.olap.LeafFeature.ALL :
                        kd.epm.eb.algo.olap.LeafFeature.of(row.getString("executerange")));
                obj.setNewLeafFeature(StringUtils.isEmpty(row.getString("executerange")) ? LeafFeature.ALL :
                        LeafFeature.of(row.getString("executerange")));
                obj.setPeriodOffset(row.getString("periodoffset"));
                // Null successors become empty strings, so later string handling needs no null
                // check.
                obj.setSuccessors(row.getString("successors") == null ? "" : row.getString("successors"));
                obj.setOffSuccessors(row.getString("offsetsuccessors") == null ? "" : row.getString("offsetsuccessors"));
                obj.setGroupId(row.getLong("groupid"));
                obj.setBizCtrlRangeId(row.getLong("bizctrlrange.id"));
                obj.setMainDimensionId(row.getLong("maindimension.id"));
                obj.setIfHasNotParam(row.getBoolean("ifhasnotparam"));
                obj.setRuleView(row.getString("ruleview"));
                obj.setNotLeafStoreDim(row.getString("notleafstoredim"));
                dtos.add(obj);
            }
        }
        return dtos;
    }

    /**
     * A lighter read that loads only what use-scope work needs: id, number, name, use scope and
     * main dimension.
     */
    public List<RuleDto> getRuleDtos2UserScope(QFilter qFilter) {
        String field = "id,number,name,usescope,maindimension.id";
        List<RuleDto> dtos = new ArrayList<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "eb_bizruleset", field, qFilter.toArray(), null)) {
            for (Row row : ds) {
                RuleDto obj = new RuleDto();
                obj.setId(row.getLong("id"));
                obj.setNumber(row.getString("number"));
                obj.setName(row.getString("name"));
                obj.setUseScope(row.getString("usescope"));
                obj.setMainDimensionId(row.getLong("maindimension.id"));
                dtos.add(obj);
            }
        }
        return dtos;
    }

    /**
     * Only the first metric is looked at; no metric counts as aggregated, so the caller drops a
     * non-leaf rule that has no metric.
     */
    private boolean leftMetricIsAgg(IModelCacheHelper modelCache, Map<String, Set<String>> leftMemberScope) {
        Set<String> metricNumbers = leftMemberScope.get(SysDimensionEnum.Metric.getNumber());
        if (CollectionUtils.isEmpty(metricNumbers)) {
            return true;
        }
        Member metricMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metricNumbers.iterator().next());
        return metricMember.hasAgg();
    }

    /**
     * For each function, genRefMemberFirst resolves the referenced members with the rule's current
     * view map. When the function skips on missing values or names a dimension and its refMemKey
     * points to a right item, that item gets its reference and filtered members, skip and
     * reference dimensions, loop flag and dimension view; without a refMemKey the members go into
     * the rule-level calcRefMember map. Properties referenced by the function are merged into
     * dimRefProp. The caller runs this while holding the context lock.
     */
    private void setFunctionMemberToRightMember(Map<String, Set<String>> leftMemberScope,
                                                List<RuleRightItemDto> ruleRightItemDtos,
                                                QueryRuleDtoBizContext bizCtx, List<RuleFunction> functions,
                                                Map<String, Set<String>> dimRefProp,
                                                Map<String, Set<String>> calcRefMember) {
        if (CollectionUtils.isEmpty(functions)) {
            return;
        }
        RuleRightItemDto currentRightDto = null;
        Map<String, Long> viewMap = bizCtx.getViewMap();
        IModelCacheHelper modelCache = bizCtx.getModelCache();
        Map<Long, Map<String, Long>> dimViewMap = bizCtx.getDimViewMap();
        for (RuleFunction function : functions) {
            FunctionRefMember
                    functionRefMember = function.genRefMemberFirst(leftMemberScope, modelCache, viewMap, bizCtx.getDimViewMemberMap(), dimViewMap);
            FunctionRefMember otherFuncRefMem = functionRefMember.getOtherFuncRefMem();
            // 仅在无值跳过或有引用维度时处理引用成员
            if (functionRefMember.isSkip() || functionRefMember.getDimNumber() != null) {
                // refMemKey ties the function to a right item by memberKey; the first item with
                // that key is used.
                String refMemKey = (String) function.getValue("refMemKey");
                if (StringUtils.isNotEmpty(refMemKey)) {
                    for (RuleRightItemDto ruleRightItemDto : ruleRightItemDtos) {
                        if (refMemKey.equals(ruleRightItemDto.getMemberKey())) {
                            currentRightDto = ruleRightItemDto;
                            break;
                        }
                    }
                    // With no item matched the function is passed over entirely, and continue also
                    // skips the property collection at the end of the loop.
                    if (currentRightDto == null) {
                        continue;
                    }
                    currentRightDto.setRefFunctionKey(function.getFunctionKey());
                    Map<String, Object> allValues = function.getAllVals();
                    // A dimension view is stored only when the function's values hold both the
                    // dimension list entry and "allvals_view_number"; the view id is resolved
                    // against that dimension's view-number map.
                    if (allValues.containsKey(FunctionItemEnum.DIMENSIONLIST.getKey()) &&
                            allValues.containsKey("allvals_view_number")) {
                        HashMap<String, Long> refFunctionDimView = Maps.newHashMapWithExpectedSize(16);
                        String dimNumber = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
                        Dimension dimension = modelCache.getDimension(dimNumber);
                        Map<String, Long> viewNumberMap = dimViewMap.get(dimension.getId());
                        refFunctionDimView.put(dimNumber, RuleFunctionUtils.getDimensionViewId(allValues, dimNumber,
                                viewMap, "allvals_view_number", modelCache.getModelobj().getId(), viewNumberMap));
                        currentRightDto.setRefFunctionDimView(refFunctionDimView);
                    }
                    // Starts with the main referenced dimension; the related function's dimension
                    // is appended below when there is one.
                    List<String> functionRefDimList = Lists.newArrayList(functionRefMember.getDimNumber());
                    List<String> skipDimList = new ArrayList<>(16);
                    if (functionRefMember.isSkip()) {
                        skipDimList.add(functionRefMember.getDimNumber());
                    }
                    if (functionRefMember.isLoop()) {
                        currentRightDto.setLoop(functionRefMember.isLoop());
                    }

                    Map<String, Set<String>> refMemberMap = currentRightDto.getRefMemberMap();
                    if (refMemberMap == null) {
                        refMemberMap = Maps.newLinkedHashMap();
                        currentRightDto.setRefMemberMap(refMemberMap);
                    }
                    // When first needed, the filtered map starts as a deep copy of refMemberMap,
                    // so later edits to one map do not change the other.
                    Map<String, Set<String>> filterRefMemberMap = currentRightDto.getFilterRefMemberMap();
                    if (filterRefMemberMap == null) {
                        filterRefMemberMap = Maps.newLinkedHashMap();
                        for (Map.Entry<String, Set<String>> entry : refMemberMap.entrySet()) {
                            filterRefMemberMap.put(entry.getKey(), new HashSet<>(entry.getValue()));
                        }
                        currentRightDto.setFilterRefMemberMap(filterRefMemberMap);
                    }
                    // A non-empty set here means an earlier function already filled this dimension
                    // on the same item; that is logged as an error, but the new members are still
                    // merged in.
                    Set<String> refMembers =
                            refMemberMap.computeIfAbsent(functionRefMember.getDimNumber(), v -> new HashSet<>(16));
                    if (!refMembers.isEmpty()) {
                        log.error("memberKey=" + currentRightDto.getMemberKey() + "'s right member is wrong");
                    }
                    // put replaces any earlier filtered entry for the dimension, while refMembers
                    // below grows with addAll.
                    if (functionRefMember.getFilterMembers() == null) {
                        //历史数据，未设置实际可引用成员，仅有原路返回
                        filterRefMemberMap.put(functionRefMember.getDimNumber(), functionRefMember.getMembers());
                    } else {
                        filterRefMemberMap.put(functionRefMember.getDimNumber(), functionRefMember.getFilterMembers());
                    }
                    refMembers.addAll(functionRefMember.getMembers());
                    // When the function carries a related function's reference, that dimension and
                    // its members are added to the same right item, with the same skip and filter
                    // handling.
                    if (otherFuncRefMem != null) {
                        String relFunStr = (String) allValues.get(FunctionItemEnum.RELATIONFUN.getKey());
                        if(StringUtils.isNotBlank(relFunStr)){
                            // The related function is rebuilt from its JSON only to read its
                            // dimension and check for a view number; the resulting view map
                            // replaces the one set above for this item.
                            RuleFunction childFun = RuleFunctionFactory.fromJsonString(relFunStr);
                            Map<String, Object> childFunAllValues = childFun.getAllVals();
                            if(childFunAllValues.containsKey(FunctionItemEnum.DIMENSIONLIST.getKey())&& childFunAllValues.containsKey("allvals_view_number")){
                                String dimNumber = (String) childFunAllValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
                                HashMap<String, Long> refFunctionDimView = Maps.newHashMapWithExpectedSize(16);
                                Dimension dimension = modelCache.getDimension(dimNumber);
                                Map<String, Long> viewNumberMap = dimViewMap.get(dimension.getId());
                                refFunctionDimView.put(dimNumber, RuleFunctionUtils.getDimensionViewId(allValues, dimNumber,
                                        viewMap, "allvals_view_number", modelCache.getModelobj().getId(), viewNumberMap));
                                currentRightDto.setRefFunctionDimView(refFunctionDimView);
                            }
                        }
                        // Records whether the related function actually referenced members.
                        currentRightDto.setYvRelationHasMem(otherFuncRefMem.isHasRefMember());
                        functionRefDimList.add(otherFuncRefMem.getDimNumber());
                        if (otherFuncRefMem.isSkip()) {
                            skipDimList.add(otherFuncRefMem.getDimNumber());
                        }
                        Set<String> otherRefMembers = refMemberMap.computeIfAbsent(otherFuncRefMem.getDimNumber(), v -> new HashSet<>(16));
                        otherRefMembers.addAll(otherFuncRefMem.getMembers());

                        if (otherFuncRefMem.getFilterMembers() == null) {
                            filterRefMemberMap.put(otherFuncRefMem.getDimNumber(), otherFuncRefMem.getMembers());
                        } else {
                            filterRefMemberMap.put(otherFuncRefMem.getDimNumber(), otherFuncRefMem.getFilterMembers());
                        }
                    }
                    currentRightDto.setFunctionRefDimList(functionRefDimList);
                    currentRightDto.setSkipDimList(skipDimList);
                } else {
                    // Functions not tied to a right item add their members to the rule-level
                    // calcRefMember map, merged per dimension; a blank dimension or null members
                    // add nothing.
                    if (StringUtils.isNotEmpty(functionRefMember.getDimNumber())
                            && functionRefMember.getMembers() != null) {
                        calcRefMember.computeIfAbsent(functionRefMember.getDimNumber(),
                                v -> new HashSet<>(16)).addAll(functionRefMember.getMembers());
                    }
                    if (otherFuncRefMem != null &&
                            StringUtils.isNotEmpty(otherFuncRefMem.getDimNumber()) &&
                            otherFuncRefMem.getMembers() != null) {
                        calcRefMember.computeIfAbsent(otherFuncRefMem.getDimNumber(),
                                v -> new HashSet<>(16)).addAll(otherFuncRefMem.getMembers());
                    }
                }
            }

            // 处理函数上引用的属性
            addFuncRefProperties(dimRefProp, functionRefMember, functionRefMember.getDimNumber());
            // The related function's properties are stored under its own dimension.
            if (otherFuncRefMem != null) {
                addFuncRefProperties(dimRefProp, otherFuncRefMem, otherFuncRefMem.getDimNumber());
            }
        }
    }

    /**
     * Merges a function's referenced properties into dimRefProp under the given dimension; a null
     * or empty property set leaves the map untouched, so no empty entries appear.
     */
    private void addFuncRefProperties(Map<String, Set<String>> dimRefProp, FunctionRefMember functionRefMember, String dimNumber) {
        Set<String> refPropSet = functionRefMember.getRefPropSet();
        if (CollectionUtils.isNotEmpty(refPropSet)) {
            Set<String> dimRefPropTemp = dimRefProp.computeIfAbsent(dimNumber, v -> new HashSet<>(16));
            dimRefPropTemp.addAll(refPropSet);
        }
    }


    /**
     * Clears the rule cache of each business model in the model; every primary key is cast to
     * Long.
     */
    public void deleteRuleFromCacheByModel(Long modelId) {
        List<Object> pkIds =
                QueryServiceHelper.queryPrimaryKeys("eb_businessmodel", new QFilter("model", "=", modelId).toArray(),
                        null, 1000);
        for (Object pkId : pkIds) {
            RuleCacheService.getInstance().clearCache((Long) pkId);
        }
    }

    /**
     * For each right item, adds its view ids to the rule's view map, chooses the member range from
     * whether its metric aggregates, expands its reference members through the context cache, and
     * stores the result per member key both unfiltered and filtered. The left metric's aggregation
     * flag is the fallback when an item names no metric.
     */
    private void setRightMemberScope(RuleDto obj, List<RuleRightItemDto> ruleRightItemDtos,
                                     QueryRuleDtoBizContext bizCtx, String metricNumber) {
        Member metricMember = bizCtx.getModelCache()
                .getMember(SysDimensionEnum.Metric.getNumber(), null, metricNumber);
        // 处理右侧成员的范围
        boolean leftMetricHasAgg = metricMember.hasAgg();
        Map<String, Map<String, Set<String>>> rMembers = new ConcurrentHashMap<>(16);
        Map<String, Map<String, Set<String>>> filterRMembers = new ConcurrentHashMap<>(16);
        for (RuleRightItemDto rightItemDto : ruleRightItemDtos) {
            // The rule's own view map is changed in place, and the first view found for a
            // dimension wins: formula member views first, then function views, each only when the
            // dimension has no view yet and the id is not empty.
            Map<String, Long> dimViewMap = obj.getViewMap();
            for (FormulaMemberDto formulaMemberDto : rightItemDto.getFormulaMemberList()) {
                if (!dimViewMap.containsKey(formulaMemberDto.getDimNumber())
                        && IDUtils.isNotEmptyLong(formulaMemberDto.getViewId())) {
                    dimViewMap.put(formulaMemberDto.getDimNumber(), formulaMemberDto.getViewId());
                }
            }

            Map<String, Long> refFunctionDimView = rightItemDto.getRefFunctionDimView();
            if (refFunctionDimView != null && !refFunctionDimView.isEmpty()) {
                for (Map.Entry<String, Long> entry : refFunctionDimView.entrySet()) {
                    if (!dimViewMap.containsKey(entry.getKey()) && IDUtils.isNotEmptyLong(entry.getValue())) {
                        dimViewMap.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            String memberKey = rightItemDto.getMemberKey();
            Map<String, Set<String>> rDimMemMap = rMembers.computeIfAbsent(memberKey, v -> new ConcurrentHashMap<>());
            Map<String, Set<String>> refMemberMap = rightItemDto.getRefMemberMap();
            Set<String> metricNumbers = refMemberMap.get(SysDimensionEnum.Metric.getNumber());
            boolean metricAgg;
            if (CollectionUtils.isNotEmpty(metricNumbers)) {
                // Each right item may name at most one metric; more than one is reported as an
                // error for the rule.
                if (metricNumbers.size() > 1) {
                    throw new KDBizException("rule " + obj.getNumber() + "'s metric is more then one. please check");
                }
                String metricOne = metricNumbers.iterator().next();
                metricMember = bizCtx.getModelCache()
                        .getMember(SysDimensionEnum.Metric.getNumber(), null, metricOne);
                metricAgg = metricMember.hasAgg();
            } else {
                metricAgg = leftMetricHasAgg;
            }
            // Example: an item whose metric aggregates uses RangeEnum.ALL; an item with no metric
            // whose left metric does not aggregate uses RangeEnum.ONLY. The index is handed to
            // getPubMemberCache for each member.
            int rangeIndex;
            if (metricAgg) {
                rangeIndex = RangeEnum.ALL.getIndex();
            } else {
                rangeIndex = RangeEnum.ONLY.getIndex();
            }
            setRefMemberMap(bizCtx, dimViewMap, rDimMemMap, refMemberMap, rangeIndex, false);
            // 处理过滤后的右侧成员范围
            Map<String, Set<String>> filterRefMemberMap = rightItemDto.getFilterRefMemberMap();
            // The filtered scope is built only for items that have a filter map, and
            // filterRightMembers is set on the rule only when at least one item produced one.
            if (MapUtils.isNotEmpty(filterRefMemberMap)) {
                Map<String, Set<String>> filterRDimMemMap = filterRMembers.computeIfAbsent(memberKey, v -> new ConcurrentHashMap<>());
                setRefMemberMap(bizCtx, dimViewMap, filterRDimMemMap, filterRefMemberMap, rangeIndex, true);
            }
        }
        obj.setRightMembers(rMembers);
        if (MapUtils.isNotEmpty(filterRMembers)) {
            obj.setFilterRightMembers(filterRMembers);
        }
    }

    /**
     * Expands each dimension's member numbers into member sets through the context cache, using
     * the range index and the dimension's view id. Empty sets are skipped, or kept as they are
     * when keepEmptyCollection is true, so later checks can still see a dimension filtered down to
     * nothing.
     */
    private void setRefMemberMap(QueryRuleDtoBizContext bizCtx, Map<String, Long> dimViewMap,
                                 Map<String, Set<String>> rDimMemMap,
                                 Map<String, Set<String>> refMemberMap, int rangeIndex,
                                 boolean keepEmptyCollection) {
        if (refMemberMap == null) {
            return;
        }
        for (Map.Entry<String, Set<String>> entry : refMemberMap.entrySet()) {
            String dimNumber = entry.getKey();
            Set<String> memberNumbers = entry.getValue();
            Long viewId = IDUtils.toLong(dimViewMap.get(dimNumber));
            if (memberNumbers.isEmpty()) {
                //保持空集合供检查
                if (keepEmptyCollection) {
                    rDimMemMap.put(dimNumber, memberNumbers);
                }
                continue;
            }
            // A single member stores the set returned by the cache directly, without a copy;
            // several members are gathered into a new concurrent set.
            if (memberNumbers.size() == 1) {
                String memberNumber = memberNumbers.iterator().next();
                Set<String> collect = bizCtx.getPubMemberCache(dimNumber, memberNumber, rangeIndex, viewId);
                rDimMemMap.put(dimNumber, collect);
            } else {
                Set<String> memberSet = rDimMemMap.computeIfAbsent(dimNumber, v -> new ConcurrentHashSet<>(16));
                for (String memberNumber : memberNumbers) {
                    Set<String> collect = bizCtx.getPubMemberCache(dimNumber, memberNumber, rangeIndex, viewId);
                    memberSet.addAll(collect);
                }
            }
        }
    }

    /**
     * Builds the left scope: members of the main dimension from the left formula, then each
     * use-scope condition expanded to members, honouring leaf-only execution, non-leaf store
     * dimensions and variables. Dimensions are then ordered by member count and the result is
     * returned as an unmodifiable map. A rule with no left formula members, or none in its main
     * dimension, is reported as an error.
     */
    private Map<String, Set<String>> getLeftMemberScope(List<FormulaMemberDto> formulaMemberDtos,
                                                        RuleDto ruleDto, QueryRuleDtoBizContext bizCtx,
                                                        Map<String, Map<String, Set<String>>> varValues,
                                                        DynamicObjectCollection varList) {
        CollectionCache<String, Set<String>> memberCache = bizCtx.getCollectionCache();
        Map<String, Set<String>> leftMemberScope = new LinkedHashMap<>(16);
        Map<String, Long> viewMap = ruleDto.getViewMap();
        if (formulaMemberDtos == null) {
            throw new KDBizException(
                    ResManager.loadResFormat("公式“%1”左式无成员，请检查该公式。", "BizruleServiceImpl_3", "epm-eb-olap",
                            ruleDto.getNumber()));
        }
        IModelCacheHelper modelCache = bizCtx.getModelCache();
        Map<Long, Map<String, Long>> dimViewMap = bizCtx.getDimViewMap();
        Long mainDimensionId = ruleDto.getMainDimensionId();
        Dimension mainDimension = modelCache.getDimension(mainDimensionId);
        String mainDimensionNumber = mainDimension.getNumber();
        for (FormulaMemberDto dto : formulaMemberDtos) {
            String dimNumber = dto.getDimNumber();
            // Only left formula members in the rule's main dimension enter the scope here; other
            // dimensions come from the use scope.
            if (mainDimensionNumber.equals(dimNumber)) {
                String number = dto.getNumber();
                leftMemberScope.computeIfAbsent(dto.getDimNumber(), k -> new ConcurrentHashSet<>(10)).add(number);
                String viewNumber = dto.getViewNumber();
                Map<String, Long> _viewMap = dimViewMap.get(mainDimension.getId());
                // The view id is looked up by view number in the main dimension's map and defaults
                // to 0 when either map or number is missing; it is stored only when the dimension
                // has no view yet and the member carries a view id.
                Long viewId = _viewMap == null ? Long.valueOf(0L) : _viewMap.getOrDefault(viewNumber, 0L);
                if (!viewMap.containsKey(dimNumber) && IDUtils.isNotEmptyLong(dto.getViewId())) {
                    viewMap.put(dimNumber, viewId);
                    ruleDto.setMainDimensionViewId(viewId);
                }
                // Set for each main member, so with several members the last one processed decides
                // the flag.
                ruleDto.setLeftMainMemNotCalc(RuleFunctionUtils.leftMainMemberIsNotCalc(dimNumber, number));
            }
        }
        if (MapUtils.isEmpty(leftMemberScope)) {
            throw new KDBizException(
                    ResManager.loadResFormat("公式“%1”左式无成员，请检查该公式。", "BizruleServiceImpl_3",
                            "epm-eb-olap", ruleDto.getNumber()));
        }
        List<FormulaCondition> formulaConditions = RuleManageJsonUtil.getConditionList(ruleDto.getUseScope());
        // Stays 0 when no account member is found, and is passed that way to
        // getNotLeafStoreDimSet.
        Long datasetId = 0L;
        String accountMemberNumberString = getAccountMemberNumberString(ruleDto.getUseScope(), leftMemberScope);
        if (StringUtils.isNotEmpty(accountMemberNumberString)) {
            Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null,
                    accountMemberNumberString);
            if (accountMember != null) {
                datasetId = accountMember.getDatasetId();
            }
        }
        kd.epm.eb.algo.olap.LeafFeature leafFeature = ruleDto.getLeafFeature();
        Set<String> notLeafStoreDimSet = RuleManageJsonUtil.getNotLeafStoreDimSet(modelCache, ruleDto, leafFeature,
                mainDimensionNumber, datasetId);
        if (CollectionUtils.isNotEmpty(formulaConditions)) {
            // Only LEAF execution limits the condition expansion to leaf members.
            boolean onlyLeafBoolean = leafFeature == kd.epm.eb.algo.olap.LeafFeature.LEAF;
            for (FormulaCondition formulaCondition : formulaConditions) {
                String dimNumber = formulaCondition.getDimensionNumber();
                boolean storeSrcRange = notLeafStoreDimSet.contains(dimNumber);
                Dimension dimension = modelCache.getDimension(dimNumber);
                List<MemberCondition> memberList = formulaCondition.getMemberList();
                // The view number of the first member condition picks the view id used for the
                // whole condition.
                MemberCondition firstMemberCondition = memberList.get(0);
                Map<String, Long> _viewMap = dimViewMap.get(dimension.getId());
                Long viewId = _viewMap == null ? Long.valueOf(0L) : _viewMap.getOrDefault(firstMemberCondition.getViewNumber(), 0L);
                if (CollectionUtils.isNotEmpty(memberList) && !viewMap.containsKey(dimNumber)
                        && IDUtils.isNotEmptyLong(viewId)) {
                    viewMap.put(dimNumber, viewId);
                }
                Set<String> memberSet = leftMemberScope.computeIfAbsent(dimNumber, k -> new HashSet<>(10));
                Set<String> analyzeMemberSet = AnalyzeRangeUtils.analyzeMemberConditionToMember(dimNumber, viewId,
                        memberList, modelCache, bizCtx.getMemberPropCache(), varValues,
                        varList, onlyLeafBoolean,
                        bizCtx.getCustomAttributeRelationTypeEnum(), bizCtx.getLeftMemberCache(), storeSrcRange);
                // If the dimension already has members, as the main dimension does from the left
                // formula, the expanded members are added to them; otherwise the expanded set
                // replaces the empty placeholder.
                if (memberSet.isEmpty()) {
                    memberSet = analyzeMemberSet;
                    leftMemberScope.put(dimNumber, memberSet);
                } else {
                    memberSet.addAll(analyzeMemberSet);
                }

                // Members that cannot be calculated are removed after merging; a dimension left
                // empty only logs a warning here, and the caller decides whether to drop the rule.
                RuleFunctionUtils.removeNotCalcMembers(dimNumber, memberSet);

                if (memberSet.isEmpty()) {
                    log.warn("公式范围无成员，请检查或者禁用该公式:" + ruleDto.getNumber());
                }
            }
        }
        // 按成员数量升序排序
        Map<String, Set<String>> sortMap = Maps.newLinkedHashMap();
        // Example: {Account: 3 members, Entity: 1, Period: 12} comes out ordered Entity, Account,
        // Period; each set passes through the context's collection cache and is wrapped as
        // unmodifiable, so worker threads cannot change it.
        leftMemberScope.entrySet()
                .stream()
                .sorted(Comparator.comparingInt(e -> e.getValue().size()))
                .forEach(e -> {
                    Set set =
                            sortMap.put(e.getKey(),
                                    Collections.unmodifiableSet((Set) memberCache.valueOf(e.getValue())));
                });
        return Collections.unmodifiableMap(sortMap);
    }

    /**
     * Loads the formula rows of all rules in one query. A left row stores its member list per rule
     * id, and a later left row for the same rule replaces it. Each right row becomes one
     * RuleRightItemDto appended to the rule's list, whose dataset comes from its account member
     * when it has one. Rows with a blank fixed-dimension JSON are skipped.
     */
    private void setFormulaMember(QueryRuleDtoBizContext bizCtx) {
        QFilter qf = new QFilter("ruleid", "in", bizCtx.getDtos().stream().map(RuleDto::getId)
                .collect(Collectors.toSet()));
        String fieldFormula = "id,ruleid,isleft,memberkey,aggtype,"
                + "periodshift,dimenstionjsonfix,dimenstionjsonvar";
        DynamicObjectCollection ruleDynamicObjectArray = QueryServiceHelper.query("eb_bizrulesetacc", fieldFormula,
                qf.toArray());
        for (DynamicObject formulaDo : ruleDynamicObjectArray) {
            long ruleId = formulaDo.getLong("ruleid");
            String memberKey = formulaDo.getString("memberkey");
            int aggType = formulaDo.getInt("aggtype");
            boolean periodshift = formulaDo.getBoolean("periodshift");
            String dimenstionJsonFix = formulaDo.getString("dimenstionjsonfix");
            if (StringUtils.isNotBlank(dimenstionJsonFix)) {
                List<FormulaMemberDto> formulaMemberDtos = JSON.parseArray(dimenstionJsonFix,
                        FormulaMemberDto.class);
                if (formulaDo.getBoolean("isLeft")) {
                    bizCtx.getLeftMemberObjs().put(ruleId, formulaMemberDtos);
                } else {
                    Map<String, Set<String>> refMemberMap = new LinkedHashMap<>();
                    formulaMemberDtos = formulaMemberDtos.stream().filter(dto -> {
                        boolean isBP = SysDimensionEnum.BudgetPeriod.getNumber().equals(dto.getDimNumber());
                        boolean isPeriodVariable = dto.getVariable();
                        boolean emptyNumber = StringUtils.isBlank(dto.getNumber());
                        boolean isVar = dto.getNumber() != null && dto.getNumber().startsWith("@");
                        // A budget period member is dropped when it is flagged as a variable, has
                        // a blank number or starts with "@"; members of every other dimension are
                        // always kept.
                        return !isBP || (!isPeriodVariable && (!emptyNumber && !isVar));
                    }).collect(Collectors.toList());
                    // Kept members are grouped by dimension into the item's reference map, so
                    // duplicates within a dimension collapse.
                    for (FormulaMemberDto formulaMemberDto : formulaMemberDtos) {
                        refMemberMap.computeIfAbsent(formulaMemberDto.getDimNumber(),
                                v -> new HashSet<>()).add(formulaMemberDto.getNumber());
                    }
                    RuleRightItemDto ruleRightItemDto = new RuleRightItemDto(memberKey, aggType, periodshift,
                            formulaMemberDtos, refMemberMap);
                    // The first kept account member, if any, sets the item's dataset.
                    FormulaMemberDto targetFormulaMemberDto =
                            LambdaUtils.getTarget(formulaMemberDtos, item -> SysDimensionEnum.Account.getNumber()
                                    .equals(item.getDimNumber()));
                    if (targetFormulaMemberDto != null) {
                        ruleRightItemDto.setDataSetId(bizCtx.getModelCache()
                                .getMember(SysDimensionEnum.Account.getNumber(), null,
                                        targetFormulaMemberDto.getNumber())
                                .getDatasetId());
                    }
                    bizCtx.getRightMemberObjs().computeIfAbsent(ruleId, e -> new ArrayList<>(10))
                            .add(ruleRightItemDto);
                }
            }
        }
    }

    /**
     * The period offset JSON maps a member key to a period variable id. The variables are loaded
     * from the cache, and for each one found the key gets its offset, a flag for whether its
     * offset type equals the year-offset key, and its defined period; keys whose variable is
     * missing are skipped. Example: {"k1": 101} where variable 101 has offset -1 gives offsetMap
     * {k1: -1}. Each map is set on the rule only when it is non-empty, so the rule keeps its prior
     * value otherwise.
     */
    private void setOffsetMap(RuleDto obj) {
        if (StringUtils.isNotBlank(obj.getPeriodOffset())) {
            Map<String, Long> periodoffsetMap = JsonUtils.readValue(obj.getPeriodOffset(),
                    new TypeReference<Map<String, Long>>() {
                    });
            if (periodoffsetMap.isEmpty()) {
                return;
            }
            Collection<Long> varIds = periodoffsetMap.values();
            Map<Object, DynamicObject> varMap = BusinessDataServiceHelper.loadFromCache(varIds.toArray(),
                    "eb_periodvariable");
            Map<String, Integer> offsetMap = new HashMap<>(16);
            Map<String, Boolean> yearOffsetMap = new HashMap<>(16);
            Map<String, String> definePeriodMap = new HashMap<>(16);
            periodoffsetMap.forEach((k, v) -> {
                DynamicObject varDo = varMap.get(v);
                if (varDo != null) {
                    offsetMap.put(k, varDo.getInt("offset"));
                    yearOffsetMap.put(k, OffsetTypeEnum.YEAR_OFFSET.getKey().equals(
                            varDo.getString("offsettype")));
                    definePeriodMap.put(k, varDo.getString("defineperiod"));
                }
            });
            if (!offsetMap.isEmpty()) {
                obj.setOffsetMap(offsetMap);
            }
            if (!yearOffsetMap.isEmpty()) {
                obj.setYearOffsetMap(yearOffsetMap);
            }
            if (!definePeriodMap.isEmpty()) {
                obj.setDefinePeriodMap(definePeriodMap);
            }
        }
    }

    /**
     * 查询运算规则中的运算函数
     */
    private List<RuleFunction> queryFunctionByRuleId(Collection<Long> ids) {
        // One query loads the functions of all given rules; each row is built by the factory from
        // its key, info string and type, then tagged with its rule id so listRule can group by it.
        List<RuleFunction> functions = new ArrayList<>(ids.size());
        DynamicObjectCollection functionArr = QueryServiceHelper.query("eb_rulefunctionsentity",
                "ruleid,functionshowstr,functionkey,functioninfostr,functiontype",
                new QFilter("ruleid", "in", ids).toArray());
        for (DynamicObject obj : functionArr) {
            RuleFunction ruleFunction = RuleFunctionFactory.getFunction(obj.getString("functionkey"),
                    obj.getString("functionInfoStr"), obj.getString("functiontype"));
            ruleFunction.setBizRuleId(obj.getLong("ruleid"));
            ruleFunction.setFunctionShowStr(obj.getString("functionshowstr"));
            functions.add(ruleFunction);
        }
        return functions;
    }
}
