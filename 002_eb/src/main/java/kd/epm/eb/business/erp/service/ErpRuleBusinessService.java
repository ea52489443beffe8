/*
 * Serves rule records of the rule-set table for ERP data loading: it reads the dataset ids that
 * rules reference, checks which formula members fall outside a selected load area, filters rules
 * whose use scope overlaps that area, and guards controlled rules against modification or
 * deletion. For filtering, the returned function loads each rule's use-scope JSON, groups its
 * member conditions by dimension, passes them to getRemoveMemberMap to collect excluded members,
 * and then to hasIntersection for the keep-or-drop decision. The control checks first ask
 * ErpMappingRelationService which rule numbers are controlled for the model. Modification is then
 * allowed only when the model's BIZ_RULE strategy permits it, while deletion of a controlled rule
 * is always refused. The single shared instance keeps no per-call state apart from three static
 * lists of column names.
 */
package kd.epm.eb.business.erp.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.erp.dto.ErpRuleConsumerPojo;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.EbStrategyEnum;
import kd.epm.eb.business.erp.helper.ErpLogHelper;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.tip.RuleTipHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.BatchUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import kd.epm.epbs.business.erp.bean.McStrategyBean;
import kd.epm.epbs.business.erp.service.ErpMcStrategyHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class ErpRuleBusinessService {

    /**
     * Eagerly created singleton; every method works only on its arguments and the static lists, so
     * callers share this one instance.
     */
    private static final ErpRuleBusinessService instance = new ErpRuleBusinessService();

    private ErpRuleBusinessService(){};

    public static ErpRuleBusinessService getInstance(){
        return instance;
    }

    /**
     * Column names of the rule-set table, in a fixed order, filled once by the static block; it
     * includes fid and fbizmodels, the columns the query in getRuleDatasetIdLongSet reads.
     */
    private static final List<String> ebBizrulesetFieldStringList;

    /**
     * Column names for rows linked to a rule through fruleid, filled once in the static block and
     * exposed through getBizrulesetaccFieldStringList.
     */
    private static final List<String> bizrulesetaccFieldStringList;

    /**
     * Column names for function rows linked to a rule through fruleid, filled once in the static
     * block and exposed through getRulefunctionentityFieldStringList.
     */
    private static final List<String> rulefunctionentityFieldStringList;

    static {
        ebBizrulesetFieldStringList = new ArrayList<>(23);
        ebBizrulesetFieldStringList.add("fid");
        ebBizrulesetFieldStringList.add("fmodel");
        ebBizrulesetFieldStringList.add("fname");
        ebBizrulesetFieldStringList.add("fnumber");
        ebBizrulesetFieldStringList.add("fcreater");
        ebBizrulesetFieldStringList.add("fcreatedate");
        ebBizrulesetFieldStringList.add("fmodifier");
        ebBizrulesetFieldStringList.add("fmodifydate");
        ebBizrulesetFieldStringList.add("fbizctrlrangeid");
        ebBizrulesetFieldStringList.add("fdescription");
        ebBizrulesetFieldStringList.add("fstatus");
        ebBizrulesetFieldStringList.add("fexecuterange");
        ebBizrulesetFieldStringList.add("fmaindimensionid");
        ebBizrulesetFieldStringList.add("fbizmodels");
        ebBizrulesetFieldStringList.add("frulebatch");
        ebBizrulesetFieldStringList.add("fusescope");
        ebBizrulesetFieldStringList.add("fruleview");
        ebBizrulesetFieldStringList.add("fnotleafstoredim");
        ebBizrulesetFieldStringList.add("fifhasnotparam");
        ebBizrulesetFieldStringList.add("fformulastring");
        ebBizrulesetFieldStringList.add("fformulastringforparse");
        ebBizrulesetFieldStringList.add("fformulashow");
        ebBizrulesetFieldStringList.add("fperiodoffset");
        ebBizrulesetFieldStringList.add("findex");

        bizrulesetaccFieldStringList = new ArrayList<>(10);
        bizrulesetaccFieldStringList.add("fpkid");
        bizrulesetaccFieldStringList.add("fruleid");
        bizrulesetaccFieldStringList.add("fmemberkey");
        bizrulesetaccFieldStringList.add("faccountid");
        bizrulesetaccFieldStringList.add("fdimenstionjsonfix");
        bizrulesetaccFieldStringList.add("fdimenstionjsonvar");
        bizrulesetaccFieldStringList.add("fisleft");
        bizrulesetaccFieldStringList.add("fmemberid");
        bizrulesetaccFieldStringList.add("faggtype");
        bizrulesetaccFieldStringList.add("fperiodshift");

        rulefunctionentityFieldStringList = new ArrayList<>(6);
        rulefunctionentityFieldStringList.add("fid");
        rulefunctionentityFieldStringList.add("fruleid");
        rulefunctionentityFieldStringList.add("ffunctiontype");
        rulefunctionentityFieldStringList.add("ffunctionkey");
        rulefunctionentityFieldStringList.add("ffunctionshowstr");
        rulefunctionentityFieldStringList.add("ffunctioninfostr");
    }

    // 获取取数口径公式中使用的数据集ID
    public Set<Long> getRuleDatasetIdLongSet(Collection<Long> ruleIdLongSet) {
        // A null or empty id collection returns an empty set at once, so no query is built with an
        // empty IN list.
        if(CollectionUtils.isEmpty(ruleIdLongSet)) {
            return Collections.emptySet();
        }

        // The ids are written straight into the SQL text as an IN list, e.g. [5, 7] becomes
        // "(5,7)"; the ids are not split into batches, so all of them go into one statement.
        String inSqlRule = ruleIdLongSet.stream()
                .map(ObjUtils::getString)
                .collect(Collectors.joining(",", "(", ")"));
        // The distinct keyword makes rules that share one dataset yield a single row.
        String sqlString = "select distinct fbizmodels from t_eb_bizruleset where fid in " + inSqlRule;

        Set<Long> datasetIdLongSet = new HashSet<>(16);
        try(DataSet ds = DB.queryDataSet("getRuleDatasetIdLongSet", DbUtils.EPM_DBROUTE, sqlString)) {
            while (ds.hasNext()){
                // fbizmodels is read as a string and converted to a Long; rows where it is null or
                // zero are skipped by the check below.
                Long datasetIdLong = ObjUtils.getLong(ds.next().getString("fbizmodels"));
                if(ObjUtils.notNullOrZero(datasetIdLong)){
                    datasetIdLongSet.add(datasetIdLong);
                }
            }
        }
        return datasetIdLongSet;
    }

    // 引用数据批量检查公式中使用的成员
    public Consumer<ErpRuleConsumerPojo> getFormulaMemberCheckConsumer(
            IModelCacheHelper modelCacheHelper,
            Map<String, Map<Long, Set<Member>>> selectedMemberMap,
            Map<Long, Map<String, Map<Long, Set<Long>>>> absentMemberRuleIdFormulaMemberMap){
        // The returned consumer writes into the caller's absentMemberRuleIdFormulaMemberMap, which
        // is nested as rule id, then dimension number, then view id, then the set of absent member
        // ids; it returns nothing itself.
        return erpRuleConsumerPojo -> {
            Map<String, Map<Long, Set<Long>>> ruleFormulaMemberMap = erpRuleConsumerPojo.getFormulaMemberMap();
            // A rule whose formula uses no members adds nothing to the result.
            if(MapUtils.isEmpty(ruleFormulaMemberMap)){
                return;
            }

            Long ruleIdLong = ObjUtils.getLong(erpRuleConsumerPojo.getRuleManageRowPojo().getIdString());
            // 勾选成员map为空，所有成员均不存在
            if(MapUtils.isEmpty(selectedMemberMap)){
                // With no selection at all, every formula member counts as absent; putAll replaces
                // any earlier dimension entry for this rule instead of merging the member sets.
                absentMemberRuleIdFormulaMemberMap.computeIfAbsent(ruleIdLong, item -> new HashMap<>(16)).putAll(ruleFormulaMemberMap);
                return;
            }
            for(Map.Entry<String, Map<Long, Set<Long>>> ruleFormulaMemberMapEntry : ruleFormulaMemberMap.entrySet()) {
                String dimensionNumberString = ruleFormulaMemberMapEntry.getKey();

                Map<Long, Set<Long>> ruleViewAndMemberMap = ruleFormulaMemberMapEntry.getValue();

                if(MapUtils.isEmpty(ruleViewAndMemberMap)){
                    continue;
                }

                Map<Long, Set<Member>> selectedViewAndMemberMap = selectedMemberMap.get(ruleFormulaMemberMapEntry.getKey());

                // 选定取数区域不存在相应维度
                if(MapUtils.isEmpty(selectedViewAndMemberMap)){
                    // The dimension is not in the selection, so each member of each view of this
                    // dimension is merged into the absent sets.
                    Map<Long, Set<Long>> absentRuleViewAndMemberMap = absentMemberRuleIdFormulaMemberMap.computeIfAbsent(ruleIdLong,
                            item -> new HashMap<>(16)).computeIfAbsent(dimensionNumberString, item -> new HashMap<>(16));
                    for(Map.Entry<Long, Set<Long>> entry : ruleViewAndMemberMap.entrySet()){
                        absentRuleViewAndMemberMap.computeIfAbsent(entry.getKey(),
                                item -> new HashSet<>(16)).addAll(entry.getValue());
                    }
                    continue;
                }

                // dimensionNumberString-> dim
                Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);

                // Account members are looked up under view 0, as are members whose view id is
                // null, so the selection must key Account members by 0; the absent entries below
                // still use the formula's own view key.
                boolean accountBoolean = SysDimensionEnum.Account.getNumber().equals(dimensionNumberString);

                for(Map.Entry<Long, Set<Long>> ruleMemberMapEntry : ruleViewAndMemberMap.entrySet()){

                    Set<Long> ruleMemberIdLongSet = ruleMemberMapEntry.getValue();

                    if(CollectionUtils.isEmpty(ruleMemberIdLongSet)){
                        continue;
                    }

                    Long viewIdLong = ruleMemberMapEntry.getKey();
                    if(accountBoolean || viewIdLong == null){
                        viewIdLong = 0L;
                    }

                    // Example: an Account member 101 recorded under view 88 is looked up here
                    // under view 0, but if it is absent it is stored under view 88.
                    Set<Member> selectedMemberSet = selectedViewAndMemberMap.get(viewIdLong);

                    // 选定取数区域内无成员
                    if(CollectionUtils.isEmpty(selectedMemberSet)){
                        Map<Long, Set<Long>> absentRuleViewAndMemberMap = absentMemberRuleIdFormulaMemberMap.computeIfAbsent(ruleIdLong,
                                item -> new HashMap<>(16)).computeIfAbsent(dimensionNumberString, item -> new HashMap<>(16));
                        absentRuleViewAndMemberMap.computeIfAbsent(ruleMemberMapEntry.getKey(), item -> new HashSet<>(16)).addAll(ruleMemberIdLongSet);
                        continue;
                    }

                    Set<Long> selectedMemberIdLongSet = selectedMemberSet.stream().map(item -> item.getId())
                            .collect(Collectors.toSet());

                    List<Member> rootMemberList;
                    // Dimensions listed in View.NoViewDimNums take their root members from the
                    // dimension; all others need the view to exist in the dimension, otherwise a
                    // KDBizException naming the dimension and view id stops the whole consumer.
                    if(View.NoViewDimNums.contains(dimensionNumberString)){
                        rootMemberList = dimension.getRootMember();
                    } else {
                        View view = dimension.getView(viewIdLong);
                        if(view == null){
                            throw new KDBizException(ResManager.loadResFormat("%1维度%2视图不存在，请检查。", "ErpRuleBusinessService_2", "epm-eb-business"
                                    , dimension.getName(), viewIdLong));
                        }
                        rootMemberList = view.getRootMember();
                    }
                    // Root members are treated as always available, so a formula member that is a
                    // root is never reported absent, even when it was not selected.
                    Set<Long> rootMemberIdLongSet = rootMemberList.stream().map(item -> item.getId()).collect(Collectors.toSet());

                    for(Long ruleMemberIdLong : ruleMemberIdLongSet){
                        // A member is recorded as absent only if it is neither a root nor among
                        // the selected member ids of the matching view.
                        if(!rootMemberIdLongSet.contains(ruleMemberIdLong) && !selectedMemberIdLongSet.contains(ruleMemberIdLong)){
                            Map<Long, Set<Long>> absentRuleViewAndMemberMap = absentMemberRuleIdFormulaMemberMap.computeIfAbsent(ruleIdLong,
                                    item -> new HashMap<>(16)).computeIfAbsent(dimensionNumberString, item -> new HashMap<>(16));
                            absentRuleViewAndMemberMap.computeIfAbsent(ruleMemberMapEntry.getKey(), item -> new HashSet<>(16))
                                    .add(ruleMemberIdLong);
                        }
                    }

                }

            }
        };
    }

    public List<String> getRulefunctionentityFieldStringList() {
        return rulefunctionentityFieldStringList;
    }

    public List<String> getBizrulesetaccFieldStringList() {
        return bizrulesetaccFieldStringList;
    }

    public List<String> getEbBizrulesetFieldStringList() {
        return ebBizrulesetFieldStringList;
    }

    /**
     * Returns a function that takes rule ids and keeps only those whose use scope overlaps the
     * user's selection; every rule is checked against the same modelCacheHelper and selection.
     */
    public Function<Set<Long/** ruleIdLong**/>, Set<Long/** ruleIdLong**/>> getFilterTemplateBindRuleIdLongSetFunction(IModelCacheHelper modelCacheHelper, Map<String, Map<Long, Set<Member>>> selectedMemberMap) {
        return ruleIdLongSet -> {
            // 用户勾选的维度、视图、成员和取数范围内存在交集的取数范围才需要加载公式设置
            Set<Long> keepRuleIdLongSet = new HashSet<>(16);

            // Rules are loaded in batches of 50 ids so each IN query stays small, and only id,
            // number and use scope are read; kept ids from all batches collect in one set.
            BatchUtils.batchConsume(ruleIdLongSet, 50, itemRuleIdLongList -> {
                List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                        .field(new String[]{"fid","fnumber","fusescope"})
                        .whereIn("fid", itemRuleIdLongList)
                        .toRowList();

                keepRuleIdLongSet.addAll(
                        ebBizrulesetList.stream()
                                .filter(item -> {
                                    String usescopeString = item.getUsescopeString();
                                    // Rules with a blank use scope or an empty parsed condition
                                    // list are dropped, and each drop is logged with the rule's
                                    // number and id.
                                    if(StringUtils.isBlank(usescopeString)){
                                        ErpLogHelper.log("getFilterTemplateBindRuleIdLongSetFunction", () -> "The usescope is blank:" + item.getNumberString() + "("+item.getIdLong()+")");
                                        return false;
                                    }
                                    List<FormulaCondition> formulaConditionList = JsonUtils.readValue(usescopeString, new TypeReference<List<FormulaCondition>>() {});
                                    if(CollectionUtils.isEmpty(formulaConditionList)){
                                        ErpLogHelper.log("getFilterTemplateBindRuleIdLongSetFunction", () -> "The formulaConditionList is empty:" + item.getNumberString() + "("+item.getIdLong()+")");
                                        return false;
                                    }

                                    // Member conditions are grouped by dimension number;
                                    // conditions with no members are skipped, and several
                                    // conditions on the same dimension are concatenated into one
                                    // list.
                                    Map<String/** dimNumber**/, List<MemberCondition>> memberConditionListMap = new HashMap<>(16);
                                    for(FormulaCondition formulaCondition : formulaConditionList){
                                        List<MemberCondition> memberConditionList = formulaCondition.getMemberList();
                                        if(CollectionUtils.isEmpty(memberConditionList)){
                                            continue;
                                        }
                                        memberConditionListMap.computeIfAbsent(formulaCondition.getDimensionNumber(), v -> new ArrayList<>(16))
                                                .addAll(memberConditionList);
                                    }

                                    // Excluded members are computed once per rule and handed to
                                    // hasIntersection, which subtracts them from each include
                                    // condition.
                                    Map<String, Map<Long, Set<Long>>> removeMemberMap = getRemoveMemberMap(modelCacheHelper, memberConditionListMap);

                                    // If every condition had an empty member list, the grouped map
                                    // is empty and hasIntersection returns true, so the rule is
                                    // kept.
                                    return hasIntersection(item, modelCacheHelper, memberConditionListMap, removeMemberMap, selectedMemberMap);
                                })
                                .map(item -> item.getIdLong())
                                .collect(Collectors.toSet())
                );

            });
            return keepRuleIdLongSet;
        };
    }

    /**
     * Builds dimension number, then view id, then the member ids removed by exclusion conditions;
     * a null or empty input gives an empty immutable map.
     */
    public Map<String, Map<Long, Set<Long>>> getRemoveMemberMap(IModelCacheHelper modelCacheHelper, Map<String/**dimNumber**/, List<MemberCondition>> rangeConditions) {
        if(kd.epm.eb.common.utils.CollectionUtils.isEmpty(rangeConditions)){
            return Collections.emptyMap();
        }
        Map<String, Map<Long, Set<Long>>> removeMemberMap = new HashMap<>(16);
        for (Map.Entry<String, List<MemberCondition>> entry : rangeConditions.entrySet()) {

            String dimNumber = entry.getKey();
            Map<Long, Set<Long>> viewMemIdMap = new HashMap<>(16);
            for(MemberCondition condition : entry.getValue()){

                // Variable and property conditions are never expanded into excluded members, even
                // when they are flagged as removals.
                if(condition.isVariable() || condition.isProp()){
                    // 变量或属性条件不参与排除
                    continue;
                }

                // Only conditions whose remove flag is exactly TRUE contribute; a null flag counts
                // as an include.
                if (!Boolean.TRUE.equals(condition.getRemoveBoolean())) {
                    continue;
                }

                Long viewId = IDUtils.toLong(condition.getViewIdLong());
                Set<Long> removeMemIds = viewMemIdMap.computeIfAbsent(viewId, v -> new HashSet<>(16));

                // The condition's number and range are expanded into concrete members through the
                // cache; the range string must parse as an int, otherwise NumberFormatException is
                // thrown.
                List<Member> members = modelCacheHelper.getMember(dimNumber, viewId,
                        condition.getNumber(), Integer.parseInt(condition.getRange()));

                Set<Long> memberIds = members.stream().map(BaseCache::getId).collect(Collectors.toSet());

                removeMemIds.addAll(memberIds);
            }
            // Dimensions without any exclusions are left out, so later lookups for them return
            // null rather than an empty map.
            if (!viewMemIdMap.isEmpty()) {
                removeMemberMap.put(dimNumber, viewMemIdMap);
            }
        }
        return removeMemberMap;
    }
    /**
     * Returns true only when every dimension in the rule's scope is part of the selection and, for
     * each selected dimension that the scope also uses, at least one include condition overlaps
     * the selected members.
     */
    public boolean hasIntersection(EbBizruleset ebBizruleset, IModelCacheHelper modelCacheHelper,
                                   Map<String/** dimNumber**/, List<MemberCondition>> rangeConditionMap,
                                   Map<String, Map<Long, Set<Long>>> removeMemberMap,
                                   Map<String/** dimNumber**/, Map<Long/** viewIdLong**/, Set<Member>>> selectedDimMemMap) {

        // Any scope dimension missing from the selection rejects the rule at once and logs the
        // missing dimension numbers.
        List<String> notContainDimensionNumberStringList = rangeConditionMap.keySet().stream()
                .filter(item -> !selectedDimMemMap.containsKey(item)).collect(Collectors.toList());

        if(CollectionUtils.isNotEmpty(notContainDimensionNumberStringList)){
            ErpLogHelper.log("hasIntersection", () -> "erp_filter_rule:" + ebBizruleset.getNumberString() + "("+ebBizruleset.getIdLong()+"), notContainDimensionNumberStringList:" + JsonUtils.getJsonString(notContainDimensionNumberStringList));
            return false;
        }

        for (Map.Entry<String, Map<Long, Set<Member>>> selectedEntry : selectedDimMemMap.entrySet()) {
            String dimNumber = selectedEntry.getKey();
            Map<Long, Set<Member>> selectedMemberMap = selectedEntry.getValue();

            // Selected dimensions that the scope does not mention impose no constraint.
            if (!rangeConditionMap.containsKey(dimNumber)) {
                continue;
            }

            List<MemberCondition> memberConditionList = rangeConditionMap.get(dimNumber);
            // 维度存在 取数范围存在维度成员字段 则不卸载
            if (CollectionUtils.isEmpty(memberConditionList)) {
                continue;
            }
            Map<Long, Set<Long>> removeViewMemMap = removeMemberMap.get(dimNumber);
            boolean hasIntersection = false;
            for (MemberCondition memberCondition : memberConditionList) {
                // 排除 不包含维度成员 若从均不包含则则卸载
                if (Boolean.TRUE.equals(memberCondition.getRemoveBoolean())) {
                    continue;
                }
                // Property and variable conditions, including numbers that TemplateVarCommonUtil
                // recognises as variables, count as overlapping without any member expansion.
                if (memberCondition.isProp() || memberCondition.isVariable() || TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(), dimNumber)) {
                    // 变量或属性条件视为存在交集
                    hasIntersection = true;
                    break;
                }
                // 成员取数方式包含排除 则该维度成员集合 应减去排除成员
                Long viewId = IDUtils.toLong(memberCondition.getViewIdLong());
                // 存在维度成员的情况下
                if (selectedMemberMap.containsKey(viewId)) {
                    List<Member> members = modelCacheHelper.getMember(dimNumber, viewId,
                            memberCondition.getNumber(), Integer.parseInt(memberCondition.getRange()));
                    // 公式作用域的维度成员集合
                    Set<Long> memberIds = members.stream().map(BaseCache::getId).collect(Collectors.toSet());
                    // Example: the condition expands to {1,2,3}, the exclusion for that view is
                    // {3} and the selection is {3,4}; {1,2} and {3,4} share nothing, so this
                    // condition does not count.
                    if (kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(removeViewMemMap) && removeViewMemMap.containsKey(viewId)) {
                        memberIds.removeAll(removeViewMemMap.get(viewId));
                    }

                    Set<Member> selectedMembers = selectedMemberMap.get(viewId);
                    Set<Long> selectedMemberIds = selectedMembers.stream().map(BaseCache::getId).collect(Collectors.toSet());
                    // 是否存在包含维度成员的交集
                    if (kd.epm.eb.common.utils.CollectionUtils.checkIntersection(memberIds, selectedMemberIds)) {
                        hasIntersection = true;
                        break;
                    }
                }
            }

            // When no include condition of this dimension overlaps, the rule is rejected and its
            // conditions for the dimension are logged.
            if(!hasIntersection){
                ErpLogHelper.log("hasIntersection", () -> "erp_filter_rule:" + ebBizruleset.getNumberString() + "("+ebBizruleset.getIdLong()+"),dimNumber:" + dimNumber + " , memberConditionList:" + JsonUtils.getJsonString(memberConditionList));
                return false;
            }
        }

        // Also reached when the condition map is empty, since then neither the missing-dimension
        // check nor the loop can reject the rule.
        return true;
    }

    /**
     * Returns those input rule numbers that the mapping service reports as controlled for the rule
     * record entity in this model; empty input or no controlled numbers gives an empty set.
     */
    public Set<String> getControlRuleNumberStringSet(Long modelIdLong, Collection<String> ruleNumberStringCollection){
        if(CollectionUtils.isNotEmpty(ruleNumberStringCollection)){
            Set<String> controlledNumberStringSet = ErpMappingRelationService.getInstance().
                    getControlledNumbers(BizEntityLoadProperty.RULE_RECORD.getEntityNumber(), modelIdLong, ruleNumberStringCollection);
            if(CollectionUtils.isNotEmpty(controlledNumberStringSet)){
                return ruleNumberStringCollection.stream().filter(controlledNumberStringSet::contains).collect(Collectors.toSet());
            }
        }
        return Collections.emptySet();
    }

    /**
     * The model strategy is read only when some rule is controlled, and an exception is thrown
     * only if the strategy also forbids modification.
     */
    public void checkModifyControlRule(Long modelIdLong, Collection<String> ruleNumberStringCollection) {
        Set<String> controlRuleNumberStringSet  = getControlRuleNumberStringSet(modelIdLong, ruleNumberStringCollection);
        if (CollectionUtils.isNotEmpty(controlRuleNumberStringSet) && !getCanModifyControlRuleBoolean(modelIdLong)) {
            throw new KDBizException(RuleTipHelper.canNotModifyControlRule(controlRuleNumberStringSet));
        }
    }

    /**
     * Deletion is refused for any controlled rule, whatever the strategy says.
     */
    public void checkDeleteControlRule(Long modelIdLong, Collection<String> ruleNumberStringCollection) {
        Set<String> controlRuleNumberStringSet  = getControlRuleNumberStringSet(modelIdLong, ruleNumberStringCollection);
        if(CollectionUtils.isNotEmpty(controlRuleNumberStringSet)) {
            throw new KDBizException(RuleTipHelper.canNotDeleteControlRule(controlRuleNumberStringSet));
        }
    }

    /**
     * Same check as the model-based version, but the caller supplies the controlled numbers and
     * the permission; a null canModifyBoolean counts as not allowed.
     */
    public void checkModifyControlRule(Collection<String> needCheckRuleNumberStringCollection,
                                       Collection<String> controlRuleNumberStringCollection,
                                       Boolean canModifyBoolean) {

        List<String> afterCleanRuleNumberStringList = getAfterCleanRuleNumberStringList(needCheckRuleNumberStringCollection, controlRuleNumberStringCollection);

        if (CollectionUtils.isNotEmpty(afterCleanRuleNumberStringList) && !Boolean.TRUE.equals(canModifyBoolean)) {
            throw new KDBizException(RuleTipHelper.canNotModifyControlRule(afterCleanRuleNumberStringList));
        }
    }

    public void checkDeleteControlRule(Collection<String> needCheckRuleNumberStringCollection,
                                       Collection<String> controlRuleNumberStringCollection) {
        List<String> afterCleanRuleNumberStringList = getAfterCleanRuleNumberStringList(needCheckRuleNumberStringCollection, controlRuleNumberStringCollection);
        if(CollectionUtils.isNotEmpty(afterCleanRuleNumberStringList)) {
            throw new KDBizException(RuleTipHelper.canNotDeleteControlRule(afterCleanRuleNumberStringList));
        }
    }

    /**
     * Maps each number to check to the controlled rule it refers to: "R001.edit" yields "R001"
     * when "R001" is controlled, and a plain number is kept only if it is itself controlled.
     * "R001" and "R001.edit" together give "R001" twice, and an ".edit" number whose base is not
     * controlled is dropped even if the full string is in the control list.
     */
    public List<String> getAfterCleanRuleNumberStringList(Collection<String> needCheckRuleNumberStringCollection,
                                                          Collection<String> controlRuleNumberStringCollection) {
        if(CollectionUtils.isEmpty(needCheckRuleNumberStringCollection)
            || CollectionUtils.isEmpty(controlRuleNumberStringCollection)) {
            return Collections.emptyList();
        }
        return needCheckRuleNumberStringCollection.stream().map(item -> {
            if(item.endsWith(".edit")) {
                String normalRuleNumberString = StringUtils.substringBeforeLast(item, ".edit");
                if(controlRuleNumberStringCollection.contains(normalRuleNumberString)) {
                    return normalRuleNumberString;
                }
            } else {
                if (controlRuleNumberStringCollection.contains(item)) {
                    return item;
                }
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    public boolean getCanModifyControlRuleBoolean(Long modelIdLong) {
        // Permission comes from the model's strategy beans; with no beans or no BIZ_RULE bean the
        // answer is false, otherwise the bean's modify flag decides.
        Map<String, McStrategyBean> mcStrategyBeanMap = ErpMcStrategyHelper.getTargetBeans(modelIdLong);
        if(MapUtils.isEmpty(mcStrategyBeanMap)){
            return false;
        }
        McStrategyBean mcStrategyBean = mcStrategyBeanMap.get(EbStrategyEnum.BIZ_RULE.getNumber());
        if(mcStrategyBean == null){
            return false;
        }

        return mcStrategyBean.isModify();
    }

    /**
     * Keeps each id-to-number entry whose number is controlled; several ids sharing one controlled
     * number are all kept.
     */
    public Map<Long, String> getControlRuleIdAndNumberMap(Long modelIdLong, Map<Long, String> ruleIdAndNumberMap) {
        if(MapUtils.isEmpty(ruleIdAndNumberMap)){
            return Collections.emptyMap();
        }
        Set<String> controlRuleNumberStringSet  = getControlRuleNumberStringSet(modelIdLong, ruleIdAndNumberMap.values());
        if(CollectionUtils.isEmpty(controlRuleNumberStringSet)){
            return Collections.emptyMap();
        }
        // Sized from the controlled set, which can be smaller than the result when several ids
        // share a number.
        Map<Long, String> controlRuleIdAndNumberMap = Maps.newHashMapWithExpectedSize(controlRuleNumberStringSet.size());
        for(Map.Entry<Long, String> entry : ruleIdAndNumberMap.entrySet()) {
            if(controlRuleNumberStringSet.contains(entry.getValue())){
                controlRuleIdAndNumberMap.put(entry.getKey(), entry.getValue());
            }
        }
        return controlRuleIdAndNumberMap;
    }

}
