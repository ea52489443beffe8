package kd.epm.eb.business.bizrule;

import com.alibaba.fastjson.JSON;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.log.EpmLogFactory;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NumberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.PeriodShiftFun;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Works out relations between business rules, and adds dimension none members to the use scope of
 * rules and batch rules.
 */
public class RuleRelationService {

    private static final Log log = EpmLogFactory.getLog(RuleRelationService.class);

    /**
     * Returns true as soon as one plain right item's members relate to the preceding node's left
     * members. With no matching item, it returns false.
     */
    public boolean checkRuleRightMemberRelate(RuleDto preNode, List<String> dimNumbers) {
        Map<String, Map<String, Set<String>>> nextRightMembers = preNode.getRightMembers();
        Map<String, Map<String, Set<String>>> oriRightMembers = preNode.getOriRightMembers();
        Map<String, Set<String>> preLeftMembers = preNode.getLeftMembers();
        // Only plain right items take part in the check.
        List<RuleRightItemDto> ruleRightItemDto = preNode.getRuleRightItemDto();
        Set<String> memberKeySet = new HashSet<>(ruleRightItemDto.size());
        Map<String, Integer> offsetMap = preNode.getOffsetMap();
        // only plain right items count: no period shift, no referenced function, no offset
        for (RuleRightItemDto rightItemDto : ruleRightItemDto) {
            String memberKey = rightItemDto.getMemberKey();
            if (!rightItemDto.isPeriodshift() && !StringUtils.isNotEmpty(rightItemDto.getRefFunctionKey())
                    && (offsetMap == null || !offsetMap.containsKey(memberKey))) {
                memberKeySet.add(memberKey);
            }
        }
        boolean relate = false;
        for (Map.Entry<String, Map<String, Set<String>>> entry : nextRightMembers.entrySet()) {
            String memberKey = entry.getKey();
            if (!memberKeySet.contains(memberKey)) {
                continue;
            }
            Map<String, Set<String>> nextRightMember = entry.getValue();
            // The original right members take precedence over the current ones for the same key.
            if (oriRightMembers.containsKey(memberKey)) {
                nextRightMember = oriRightMembers.get(memberKey);
            }
            boolean memberRelate = checkRelate(preLeftMembers, nextRightMember, dimNumbers);
            if (memberRelate) {
                relate = true;
                break;
            }
        }
        return relate;
    }

    /**
     * Appends, for each given dimension, its none member with scope ONLY to every rule and batch
     * rule of the model that belongs to the dataset. An empty model id, dataset id or dimension
     * list throws.
     */
    public void addDimensionNoneMember2UseScope(Long modelId, Long dataSetId, Collection<String> dimNumberSet) {
        if (IDUtils.isEmptyLong(modelId) || IDUtils.isEmptyLong(dataSetId) || CollectionUtils.isEmpty(dimNumberSet)) {
            throw new KDBizException("Invalid input parameters.");
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        QFilter modelFilter = new QFilter("model", "=", modelId);
        DynamicObjectCollection businessModels = QueryServiceHelper.query("eb_businessmodel", "id", new QFilter[]{modelFilter});
        Map<Long, Map<String, View>> businessDefaultViewMap = new HashMap<>(16);
        Map<Long, Map<String, Map<String, View>>> businessDimViewsMap = new HashMap<>(16);
        getBusinessModelView(modelCacheHelper, businessModels, businessDefaultViewMap, businessDimViewsMap);
        List<Map<String, Object>> ruleMapList = DbUtils.getRowMapList("queryRule", DBRoute.of("epm"), "select fid,fbizctrlrangeid,fusescope,fmaindimensionid,fnumber,fruleview from t_eb_bizruleset where fmodel = ?", new Object[]{modelId});
        if (CollectionUtils.isNotEmpty(ruleMapList)) {
            ruleAddDimNoneMem2UseScope(modelId, dataSetId, dimNumberSet, modelCacheHelper, businessDefaultViewMap, ruleMapList);
        }
        List<Map<String, Object>> ruleBatchMapList = DbUtils.getRowMapList("queryBatchRule", DBRoute.of("epm"), "select fid,fbizctrlrange,fruletemplate,fnumber,fruleview,fdataset from t_eb_rulebatch where fmodel = ?", new Object[]{modelId});
        if (CollectionUtils.isNotEmpty(ruleBatchMapList)) {
            batchRuleAddDimNoneMem2UseScope(dataSetId, dimNumberSet, modelCacheHelper, businessDefaultViewMap, ruleBatchMapList);
        }
        // The cache is evicted after both tables are updated, so later reads see the new scopes.
        RuleService.getInstance().deleteRuleFromCacheByModel(modelId);
    }

    /**
     * Batch rules are filtered by their own dataset column and have their range template extended.
     */
    private void batchRuleAddDimNoneMem2UseScope(Long dataSetId, Collection<String> dimNumberSet, IModelCacheHelper modelCacheHelper, Map<Long, Map<String, View>> businessDefaultViewMap, List<Map<String, Object>> ruleBatchMapList) {
        List<Object[]> ruleBatchValues = new ArrayList<>(16);
        // Duplicate fid rows keep the first row seen.
        Map<Long, Map<String, Object>> ruleBatchMap = ruleBatchMapList.stream().collect(Collectors.toMap(e -> (Long) e.get("fid"), v -> v, (v1, v2) -> v1));
        for (Map.Entry<Long, Map<String, Object>> entry : ruleBatchMap.entrySet()) {
            Map<String, Object> ruleBatch = entry.getValue();
            Long batchRuleId = entry.getKey();
            String number = (String) ruleBatch.get("fnumber");
            String ruleViewStr = (String) ruleBatch.get("fruleview");
            // A failure is logged and skips only this batch rule. The others are still written.
            try {
                Long bizModel = (Long) ruleBatch.get("fbizctrlrange");
                Long batchRuleDataSet = (Long) ruleBatch.get("fdataset");
                if (!batchRuleDataSet.equals(dataSetId)) {
                    continue;
                }
                Map<String, View> defaultViewMap = businessDefaultViewMap.get(bizModel);
                String ruleTemplate = (String) ruleBatch.get("fruletemplate");
                Map<String, String> ruleViewMap = getRuleViewMap(ruleViewStr);
                RuleManageRowPojo ruleManageRowPojo = (RuleManageRowPojo) JsonUtils.readValue(ruleTemplate, RuleManageRowPojo.class);
                List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
                boolean hasAdd = false;
                for (String dimNum : dimNumberSet) {
                    Dimension dimension = modelCacheHelper.getDimension(dimNum);
                    // InternalCompany is added even though it is preset. Every other preset
                    // dimension is skipped.
                    boolean not = !dimNum.equals(SysDimensionEnum.InternalCompany.getNumber());
                    if (not && dimension.isPreset()) {
                        continue;
                    }
                    hasAdd = true;
                    // When there is no default view, view id 0 is used for the member lookup and
                    // no view is recorded.
                    Long viewId = 0L;
                    View view = defaultViewMap.get(dimNum);
                    if (view != null) {
                        viewId = view.getId();
                        putRuleViewMap(dimNum, ruleViewMap, view.getNumber());
                    }
                    // Each added dimension gets its own range holding exactly one entry, the none
                    // member with scope ONLY.
                    RuleRangePojo ruleRangePojo = getRuleRangePojo(dimension);
                    ruleRangePojoList.add(ruleRangePojo);
                    List<RuleRangMemberPojo> ruleRangMemberPojoList = new ArrayList<>(16);
                    Member noneMember = modelCacheHelper.getMember(dimNum, viewId, dimension.getNoneNumber());
                    RangeEnum onlyRangeEnum = RangeEnum.ONLY;
                    RuleRangMemberPojo ruleRangMemberPojo = getRuleRangMemberPojo(view, noneMember, onlyRangeEnum);
                    ruleRangMemberPojoList.add(ruleRangMemberPojo);
                    ruleRangePojo.setRuleRangMemberPojoList(ruleRangMemberPojoList);
                }
                // Only rows that gained at least one dimension are written back.
                if (hasAdd) {
                    ruleManageRowPojo.setRuleRangePojoList(ruleRangePojoList);
                    // The value order must match the placeholders: template, view map, id.
                    Object[] oneRowRuleBatchVal = {SerializationUtils.toJsonString(ruleManageRowPojo), JSON.toJSONString(ruleViewMap), batchRuleId};
                    ruleBatchValues.add(oneRowRuleBatchVal);
                }
            } catch (Exception e) {
                log.error("batchRuleAddDimNoneMemFail_" + number + ":", e);
            }
        }
        if (ruleBatchValues.size() > 0) {
            String sql = "update t_eb_rulebatch set fruletemplate = ?,fruleview = ? where fid = ?";
            DB.executeBatch(BgFormConstant.DBROUTE, sql, ruleBatchValues);
        }
    }

    private RuleRangePojo getRuleRangePojo(Dimension dimension) {
        if (dimension == null) {
            throw new KDBizException("Invalid input parameters.");
        }
        RuleRangePojo ruleRangePojo = new RuleRangePojo();
        ruleRangePojo.setIdString(dimension.getId().toString());
        ruleRangePojo.setNameString(dimension.getName());
        ruleRangePojo.setNumberString(dimension.getNumber());
        return ruleRangePojo;
    }

    /**
     * View fields are filled only when a view is given. A null member or range throws.
     */
    private RuleRangMemberPojo getRuleRangMemberPojo(View view, Member noneMember, RangeEnum onlyRangeEnum) {
        if (noneMember == null || onlyRangeEnum == null) {
            throw new KDBizException("Invalid input parameters.");
        }
        RuleRangMemberPojo ruleRangMemberPojo = new RuleRangMemberPojo();
        ruleRangMemberPojo.setIdString(ObjUtils.getString(noneMember.getId()));
        ruleRangMemberPojo.setNameString(noneMember.getName());
        ruleRangMemberPojo.setNumberString(noneMember.getNumber());
        ruleRangMemberPojo.setShowNumberString(noneMember.getShowNumber());
        ruleRangMemberPojo.setScopeString(String.valueOf(onlyRangeEnum.getIndex()));
        ruleRangMemberPojo.setRangEnumNumberString(onlyRangeEnum.getNumber());
        ruleRangMemberPojo.setRangEnumNameString(onlyRangeEnum.getName());
        ruleRangMemberPojo.setHasAggBoolean(noneMember.hasAgg());
        if (view != null) {
            ruleRangMemberPojo.setViewIdString(IDUtils.toString(view.getId()));
            ruleRangMemberPojo.setViewNumberString(view.getNumber());
            ruleRangMemberPojo.setViewNameString(view.getName());
        }
        return ruleRangMemberPojo;
    }

    /**
     * Rules are matched to the dataset through their account member, and their use scope list is
     * extended.
     */
    private void ruleAddDimNoneMem2UseScope(Long modelId, Long dataSetId, Collection<String> dimNumberSet, IModelCacheHelper modelCacheHelper, Map<Long, Map<String, View>> businessDefaultViewMap, List<Map<String, Object>> ruleMapList) {
        // Duplicate fid rows keep the first row seen.
        Map<Long, Map<String, Object>> ruleMap = ruleMapList.stream().collect(Collectors.toMap(e -> (Long) e.get("fid"), v -> v, (v1, v2) -> v1));
        // A single query loads the accounting rows for every rule of the model, and they are then
        // grouped by rule id.
        List<Map<String, Object>> ruleAccFuncMapList = DbUtils.getRowMapList("queryRuleFormulaAcc", DBRoute.of("epm"), "select fruleid,fdimenstionjsonfix,fisleft from t_eb_bizruleformulaacc where fruleid in (select fid from t_eb_bizruleset where fmodel = ?)", new Object[]{modelId});
        Map<Long, List<Map<String, Object>>> ruleAccMapGroupRuleId = ruleAccFuncMapList.stream().collect(Collectors.groupingBy(e -> (Long) e.get("fruleid")));
        List<Object[]> ruleValues = new ArrayList<>(16);
        for (Map.Entry<Long, Map<String, Object>> entry : ruleMap.entrySet()) {
            Long ruleId = entry.getKey();
            Map<String, Object> rule = entry.getValue();
            String number = (String) rule.get("fnumber");
            // A failure is logged and skips only this rule. An empty or unparsable use scope makes
            // getAccountMember throw, so that rule is left unchanged.
            try {
                Long bizModel = (Long) rule.get("fbizctrlrangeid");
                Long mainDimId = (Long) rule.get("fmaindimensionid");
                String ruleViewStr = (String) rule.get("fruleview");
                Map<String, String> ruleViewMap = getRuleViewMap(ruleViewStr);
                Map<String, View> defaultViewMap = businessDefaultViewMap.get(bizModel);
                List<Map<String, Object>> ruleAccList = ruleAccMapGroupRuleId.get(ruleId);
                String mainDimNumber = modelCacheHelper.getDimension(mainDimId).getNumber();
                FormulaMemberDto firstFormulaMember = getFirstFormulaMemberByRule(ruleAccList, mainDimNumber);
                String useScope = (String) rule.get("fusescope");
                List<FormulaCondition> useScopeList = JSON.parseArray(useScope, FormulaCondition.class);
                Member accountMember = getAccountMember(modelCacheHelper, firstFormulaMember, useScopeList);
                // The rule's dataset is taken from its account member, so rules with no resolvable
                // account are skipped along with rules from other datasets.
                if (accountMember == null || !dataSetId.equals(accountMember.getDatasetId())) {
                    continue;
                }
                boolean hasAdd = false;
                for (String dimNum : dimNumberSet) {
                    Dimension dimension = modelCacheHelper.getDimension(dimNum);
                    // InternalCompany is added even though it is preset. Every other preset
                    // dimension is skipped.
                    boolean not = !dimNum.equals(SysDimensionEnum.InternalCompany.getNumber());
                    if (not && dimension.isPreset()) {
                        continue;
                    }
                    hasAdd = true;
                    Long viewId = 0L;
                    View view = defaultViewMap.get(dimNum);
                    if (view != null) {
                        viewId = view.getId();
                        putRuleViewMap(dimNum, ruleViewMap, view.getNumber());
                    }
                    Member noneMember = modelCacheHelper.getMember(dimNum, viewId, dimension.getNoneNumber());
                    FormulaCondition formulaCondition = getFormulaCondition(view, dimension, noneMember, RangeEnum.ONLY);
                    useScopeList.add(formulaCondition);
                }
                // Only rows that gained at least one dimension are written back.
                if (hasAdd) {
                    // The value order must match the placeholders: use scope, view map, id.
                    Object[] oneRowRuleVal = {JSON.toJSONString(useScopeList), JSON.toJSONString(ruleViewMap), ruleId};
                    ruleValues.add(oneRowRuleVal);
                }
            } catch (Exception e) {
                log.error("ruleAddDimNoneMemFail_" + number + ":", e);
            }
        }
        if (ruleValues.size() > 0) {
            String sql = "update t_eb_bizruleset set fusescope = ?,fruleview = ? where fid = ?";
            DB.executeBatch(BgFormConstant.DBROUTE, sql, ruleValues);
        }
    }

    /**
     * Builds a condition on one dimension with a single member. The range is stored as the enum
     * index in text form.
     */
    private FormulaCondition getFormulaCondition(View view, Dimension dimension, Member member, RangeEnum rangeEnum) {
        if (dimension == null || member == null || rangeEnum == null) {
            throw new KDBizException("Invalid input parameters.");
        }
        FormulaCondition formulaCondition = new FormulaCondition();
        formulaCondition.setDimension(dimension.getId());
        formulaCondition.setDimensionNumber(dimension.getNumber());
        formulaCondition.setDimShortNumber(dimension.getShortNumber());
        List<MemberCondition> memberConditionList = new ArrayList<>(16);
        MemberCondition memberCondition = new MemberCondition();
        memberConditionList.add(memberCondition);
        memberCondition.setId(member.getId());
        memberCondition.setNumber(member.getNumber());
        memberCondition.setName(member.getName());
        memberCondition.setLongnumber(member.getLongNumber());
        memberCondition.setRange(rangeEnum.getIndex() + "");
        if (view != null) {
            memberCondition.setViewIdLong(view.getId());
            memberCondition.setViewNumber(view.getNumber());
        }
        formulaCondition.setMemberList(memberConditionList);
        return formulaCondition;
    }

    /**
     * The account member is resolved with no view. A null cache helper or an empty use scope
     * throws.
     */
    private Member getAccountMember(IModelCacheHelper modelCacheHelper, FormulaMemberDto firstFormulaMember, List<FormulaCondition> useScopeList) {
        if (modelCacheHelper == null || CollectionUtils.isEmpty(useScopeList)) {
            throw new KDBizException("Invalid input parameters.");
        }
        FormulaCondition accFormulaCondition = null;
        for (FormulaCondition formulaCondition : useScopeList) {
            String dimensionNumber = formulaCondition.getDimensionNumber();
            if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
                accFormulaCondition = formulaCondition;
                break;
            }
        }
        String accountNumber = "";
        if (accFormulaCondition != null) {
            // Only the first member of the account condition decides the account.
            MemberCondition memberCondition = (MemberCondition) accFormulaCondition.getMemberList().get(0);
            accountNumber = memberCondition.getNumber();
        } else if (firstFormulaMember != null) {
            accountNumber = firstFormulaMember.getNumber();
        }
        return modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountNumber);
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> getRuleViewMap(String ruleViewStr) {
        Map<String, String> ruleViewMap = new HashMap<>(16);
        if (StringUtils.isNotEmpty(ruleViewStr)) {
            ruleViewMap = (Map<String, String>) JsonUtils.readValue(ruleViewStr, Map.class);
        }
        return ruleViewMap;
    }

    /**
     * Returns true when there is no node, no right items or no period-shift item.
     */
    public boolean checkPeriodShiftRule(RuleDto preNode) {
        if (preNode == null || preNode.getRuleRightItemDto() == null) {
            return true;
        }
        List<RuleRightItemDto> ruleRightItemDto = preNode.getRuleRightItemDto();
        boolean isPeriodShift = ruleRightItemDto.stream().anyMatch(RuleRightItemDto::isPeriodshift);
        if (!isPeriodShift) {
            return true;
        }
        Parse2RPN parse = new Parse2RPN(preNode.getFormulaString());
        parse.parse();
        IExpress expr = parse.getExpr();
        List<PeriodShiftFun> periodShiftFunList = new ArrayList<>(16);
        // Only the right side of a top-level binary expression is searched, since the left side is
        // the target. A formula that is not binary leaves the map empty, and the method then
        // returns false.
        if (expr instanceof BinaryExpr) {
            BinaryExpr binaryExpr = (BinaryExpr) expr;
            IExpress right = binaryExpr.getRight();
            addPeriodShiftFun(right, periodShiftFunList);
        }
        // member name of each period shift function -> its offset
        Map<String, Integer> periodShiftFunMap = new HashMap<>(16);
        for (PeriodShiftFun periodShiftFun : periodShiftFunList) {
            List<IExpress> args = periodShiftFun.getArgs();
            IExpress iExpress = args.get(0);
            String name = "";
            if (iExpress instanceof MdxMemberExpr) {
                MdxMemberExpr mdxMemberExpr = (MdxMemberExpr) iExpress;
                name = mdxMemberExpr.getName();
            }
            iExpress = args.get(1);
            Integer offset = null;
            if (iExpress instanceof NumberExpr) {
                NumberExpr numberExpr = (NumberExpr) iExpress;
                String numStr = numberExpr.getNumber().toString();
                offset = Integer.parseInt(numStr);
            }
            // The key is the first argument's member name, or an empty name when that argument is
            // not a member. The offset stays null when the second argument is not a number. A
            // later function on the same member overwrites the offset of an earlier one.
            periodShiftFunMap.put(name, offset);
        }
        Long mainDimensionId = preNode.getMainDimensionId();
        QFilter qFilter = new QFilter("id", "=", mainDimensionId);
        // Account is the fallback when the main dimension is not found in the cache.
        String dimNum = SysDimensionEnum.Account.getNumber();
        Map<Object, DynamicObject> dimensionMap = BusinessDataServiceHelper.loadFromCache("epm_dimension", "number", qFilter.toArray());
        if (MapUtils.isNotEmpty(dimensionMap)) {
            DynamicObject dynamicObject = dimensionMap.get(mainDimensionId);
            if (dynamicObject != null) {
                dimNum = dynamicObject.getString("number");
            }
        }
        Map<String, Set<String>> leftMembers = preNode.getLeftMembers();
        Set<String> leftMemSet = leftMembers.get(dimNum);
        for (RuleRightItemDto rightItemDto : ruleRightItemDto) {
            if (!rightItemDto.isPeriodshift()) {
                continue;
            }
            String memberKey = rightItemDto.getMemberKey();
            Map<String, Set<String>> refMemberMap = rightItemDto.getRefMemberMap();
            Set<String> rightMemSet = refMemberMap.get(dimNum);
            Integer integer = periodShiftFunMap.get(memberKey);
            // Only a period shift with offset 0 counts, and only when checkIntersection holds for
            // the left and right member sets on the main dimension. The null check comes before
            // the comparison so that unboxing a missing offset cannot throw.
            if (integer != null && integer == 0 && checkIntersection(leftMemSet, rightMemSet)) {
                return true;
            }
        }
        return false;
    }

    // collects the period shift functions found in a tree of binary expressions
    public void addPeriodShiftFun(IExpress iExpress, List<PeriodShiftFun> periodShiftFuns) {
        // Recursion goes only through binary nodes, left before right, so the list follows formula
        // order. A shift function nested inside any other node is not collected.
        if (iExpress instanceof BinaryExpr) {
            addPeriodShiftFun(((BinaryExpr) iExpress).getLeft(), periodShiftFuns);
            addPeriodShiftFun(((BinaryExpr) iExpress).getRight(), periodShiftFuns);
        } else if (iExpress instanceof PeriodShiftFun) {
            periodShiftFuns.add((PeriodShiftFun) iExpress);
        }
    }
}
