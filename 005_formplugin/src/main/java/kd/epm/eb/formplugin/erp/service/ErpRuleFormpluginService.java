/*
 * Three flows share the model cache and the rule tables. On the sending side, template-bound rules
 * are widened to every enabled predecessor through the successor columns. Rules the caller
 * excludes, or whose use scope misses the scheme's selected members, are dropped. Each kept rule's
 * formula and scope members are merged into maps of dimension number to view id to member ids.
 * Target rule numbers come from a prefix plus the highest numeric suffix already stored. On the
 * receiving side, snapshot ids, numbers and views are mapped through the receive context, and
 * parameter rows are appended to batches that rules share by table name.
 */
package kd.epm.eb.formplugin.erp.service;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;

import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.business.erp.dto.ErpRuleConsumerPojo;
import kd.epm.eb.business.erp.dto.ErpRuleParseDto;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.dto.RuleRemarkPojo;
import kd.epm.eb.business.erp.dto.RuleSnapshotDto;
import kd.epm.eb.business.erp.dto.receive.ErpMappingRelationInsertPojo;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.helper.ErpLogHelper;
import kd.epm.eb.business.erp.memreplace.RuleMemberConditionReplaceService;
import kd.epm.eb.business.erp.service.ErpRuleBusinessService;
import kd.epm.eb.business.erp.service.ErpRuleFormpluginServiceInterface;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.orm.EbBizruleformulaacc;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbPeriodvariable;
import kd.epm.eb.common.orm.EbRulefunction;
import kd.epm.eb.common.pojo.DbBatchCorePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Business-rule side of the ERP distribution: finds the rules a scheme sends, parses their formula
 * and use-scope members, and turns a received rule snapshot into insert statements of the target
 * model. Created by name through {@link kd.epm.eb.business.erp.service.ErpRuleFormpluginServiceFactory}.
 */
public class ErpRuleFormpluginService implements ErpRuleFormpluginServiceInterface {

    /**
     * Columns named in the rule query of getRuleList. Callers read id, number, name,
     * business-model range, main dimension and use scope from the rows it returns.
     */
    private static final String[] RULE_FIELDS = {"fid", "fnumber", "fname", "fmodel", "fbizctrlrangeid",
            "fmaindimensionid", "fusescope", "fstatus"};

    /**
     * Columns named in the formula-row query of getRuleFormulaMemberMap, which reads each row's
     * rule id and fixed dimension json.
     */
    private static final String[] FORMULA_FIELDS = {"fpkid", "fruleid", "fmemberkey", "fdimenstionjsonfix", "fisleft"};

    /**
     * 获取公式对应的维度成员集合：所有规则的公式成员合并为 维度编码 -> 视图ID -> 成员ID
     */
    @Override
    public Map<String, Map<Long, Set<Long>>> parseMemberMap(Long modelId, Long bizModelId, Set<Long> ruleIdSet) {
        // No rules means no query; an empty map comes back.
        if (CollectionUtils.isEmpty(ruleIdSet)) {
            return new HashMap<>(0);
        }
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        // Rules outside the model are dropped before their formula rows are read. So are rules
        // outside bizModelId when it is neither null nor 0.
        Set<Long> keepRuleIdSet = getRuleList(modelId, bizModelId, ruleIdSet).stream()
                .map(EbBizruleset::getIdLong).collect(Collectors.toSet());
        Map<String, Map<Long, Set<Long>>> memberMap = new HashMap<>(16);
        // Each rule's map is merged into fresh sets of memberMap, so a member used by several
        // rules appears once per dimension and view.
        for (Map<String, Map<Long, Set<Long>>> ruleMemberMap : getRuleFormulaMemberMap(cacheHelper, keepRuleIdSet).values()) {
            mergeMemberMap(memberMap, ruleMemberMap);
        }
        return memberMap;
    }

    /**
     * Builds the result in stages, each stored on the dto. The stages are: the template-bound ids,
     * those kept by excludeNumbers, the dependency chain, the chain after excludeNumbers again,
     * and then the rules passing the predicate with their merged formula and scope members. A null
     * excludeNumbers, predicate or consumer skips its stage. rulePerm serves as the business-model
     * filter of both the graph walk and the rule query.
     */
    @Override
    public ErpRuleParseDto getErpRuleParseDto(Long modelId, Long rulePerm, Set<Long> formulaIdSet,
                                              Function<Set<Long>, Set<Long>> excludeNumbers,
                                              BiPredicate<RuleManageRowPojo, String> ruleManageRowPojoPredicate,
                                              Consumer<ErpRuleConsumerPojo> updateScopePojoConsumer) {
        // The maps start empty and mutable so later stages can fill them; the LinkedHashMap keeps
        // passing rules in chain order.
        ErpRuleParseDto erpRuleParseDto = new ErpRuleParseDto()
                .setTemplateBindRuleIdLongSet(formulaIdSet == null ? Collections.emptySet() : formulaIdSet)
                .setAfterPredicateRuleSimpleObjectMap(new LinkedHashMap<>(16))
                .setFormulaMemberMap(new HashMap<>(16))
                .setScopeMemberMap(new HashMap<>(16));
        // With no bound rules every list is set empty, so this path never leaves a list null.
        if (CollectionUtils.isEmpty(formulaIdSet)) {
            return erpRuleParseDto.setAfterFilterTemplateBindRuleIdLongSet(Collections.emptySet())
                    .setRelationGraphRuleIdLongList(Collections.emptyList())
                    .setAfterFilterRelationGraphRuleIdList(Collections.emptyList());
        }
        // excludeNumbers returns the ids to keep, not those to drop, and its result seeds the
        // dependency chain.
        Set<Long> afterFilterBindRuleIdSet = excludeNumbers == null ? formulaIdSet : excludeNumbers.apply(formulaIdSet);
        erpRuleParseDto.setAfterFilterTemplateBindRuleIdLongSet(afterFilterBindRuleIdSet);

        // 依赖链：模板规则及其所有前置规则（规则图中以其为后继的规则）
        List<Long> relationGraphRuleIdList = getRelationGraphRuleIdList(modelId, rulePerm, afterFilterBindRuleIdSet);
        erpRuleParseDto.setRelationGraphRuleIdLongList(relationGraphRuleIdList);
        List<Long> afterFilterRelationGraphRuleIdList = relationGraphRuleIdList;
        // The chain is filtered again because predecessors found through the graph never went
        // through excludeNumbers. The stream keeps chain order: chain [7, 5, 3] with kept {3, 7}
        // gives [7, 3].
        if (excludeNumbers != null && !relationGraphRuleIdList.isEmpty()) {
            Set<Long> keepIdSet = excludeNumbers.apply(new LinkedHashSet<>(relationGraphRuleIdList));
            afterFilterRelationGraphRuleIdList = relationGraphRuleIdList.stream().filter(keepIdSet::contains)
                    .collect(Collectors.toList());
        }
        erpRuleParseDto.setAfterFilterRelationGraphRuleIdList(afterFilterRelationGraphRuleIdList);
        // Nothing left to parse: the member maps stay empty and no rule row is read.
        if (afterFilterRelationGraphRuleIdList.isEmpty()) {
            return erpRuleParseDto;
        }

        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        // Duplicate ids keep the first row, so toMap cannot throw on a repeated key. Chain ids
        // missing from the map are skipped in the loop below.
        Map<Long, EbBizruleset> ruleMap = getRuleList(modelId, rulePerm, afterFilterRelationGraphRuleIdList).stream()
                .collect(Collectors.toMap(EbBizruleset::getIdLong, item -> item, (v1, v2) -> v1));
        Map<Long, Map<String, Map<Long, Set<Long>>>> ruleFormulaMemberMap = getRuleFormulaMemberMap(cacheHelper, ruleMap.keySet());
        // Walking the chain list rather than the map keeps the result map and the consumer calls
        // in chain order.
        for (Long ruleId : afterFilterRelationGraphRuleIdList) {
            EbBizruleset ebBizruleset = ruleMap.get(ruleId);
            if (ebBizruleset == null) {
                continue;
            }
            // A blank use scope gives an empty condition list, so the row has no ranges and the
            // predicate passes it.
            List<FormulaCondition> formulaConditionList = readFormulaConditionList(ebBizruleset.getUsescopeString());
            RuleManageRowPojo ruleManageRowPojo = toRuleManageRowPojo(cacheHelper, ebBizruleset, formulaConditionList);
            // A refused rule is neither listed nor merged, and the consumer is not called for it.
            if (ruleManageRowPojoPredicate != null && !ruleManageRowPojoPredicate.test(ruleManageRowPojo, ebBizruleset.getNumberString())) {
                continue;
            }
            erpRuleParseDto.getAfterPredicateRuleSimpleObjectMap().put(ruleId,
                    new SimpleObject(ruleId, ebBizruleset.getNameString(), ebBizruleset.getNumberString()));

            // A rule without formula members gets an empty map, so merging adds nothing.
            Map<String, Map<Long, Set<Long>>> formulaMemberMap = ruleFormulaMemberMap.getOrDefault(ruleId, new HashMap<>(0));
            Map<String, Map<Long, Set<Long>>> scopeMemberMap = getScopeMemberMap(cacheHelper, formulaConditionList);
            mergeMemberMap(erpRuleParseDto.getFormulaMemberMap(), formulaMemberMap);
            mergeMemberMap(erpRuleParseDto.getScopeMemberMap(), scopeMemberMap);
            // The consumer receives this rule's own maps, not the merged totals.
            if (updateScopePojoConsumer != null) {
                updateScopePojoConsumer.accept(new ErpRuleConsumerPojo().setRuleManageRowPojo(ruleManageRowPojo)
                        .setFormulaMemberMap(formulaMemberMap).setScopeMemberMap(scopeMemberMap));
            }
        }
        return erpRuleParseDto;
    }

    /**
     * Scheme entry point: the rules bound to the selected templates are parsed against the
     * scheme's member selection. The scheme bean's business model serves as the filter, and the
     * business service supplies the exclude function and the formula-member consumer.
     */
    @Override
    public ErpRuleParseDto getErpRuleParseDto(DisSchemeContext context, Map<String, Map<Long, Set<Member>>> memberMap, IModelCacheHelper cacheHelper) {
        Long modelId = cacheHelper.getModelobj().getId();
        Set<Long> templateBindRuleIdSet = RuleRelationService.getInstance().listRuleByTemplateIdSet(context.getSelectedTemplateIds());
        ErpRuleBusinessService erpRuleBusinessService = ErpRuleBusinessService.getInstance();

        // Range values are keyed by their index string, the form in which a range member's scope
        // is stored, so the predicate can turn each scope back into its enum.
        Map<String, RangeEnum> rangeEnumMap = new HashMap<>(16);
        for (RangeEnum rangeEnum : RangeEnum.values()) {
            rangeEnumMap.put(rangeEnum.getIndStr(), rangeEnum);
        }
        BiPredicate<RuleManageRowPojo, String> predicate = getRuleManageRowPojoPredicate(cacheHelper, memberMap,
                getPeriodVariableList(modelId), getVariableIdMap(modelId), rangeEnumMap);

        // Handed to the consumer during parsing and then set on the result, so whatever the
        // consumer puts in it travels with the dto.
        Map<Long, Map<String, Map<Long, Set<Long>>>> absentMemberRuleMap = new HashMap<>(16);
        ErpRuleParseDto erpRuleParseDto = getErpRuleParseDto(modelId, context.getSchemeBean().getBizModelId(), templateBindRuleIdSet,
                erpRuleBusinessService.getFilterTemplateBindRuleIdLongSetFunction(cacheHelper, memberMap),
                predicate,
                erpRuleBusinessService.getFormulaMemberCheckConsumer(cacheHelper, memberMap, absentMemberRuleMap));
        erpRuleParseDto.setAbsentMemberRuleMap(absentMemberRuleMap);
        ErpLogHelper.log("getErpRuleParseDto", () -> JsonUtils.getJsonString(erpRuleParseDto));
        return erpRuleParseDto;
    }

    /**
     * 为编码前缀（维度:成员:）生成目标模型中未使用的规则编码，顺序与入参一致；同一前缀多次出现时依次递增。
     */
    @Override
    public List<String> getNewRuleNumberStringList(Long modelId, List<String> baseRuleNumberList) {
        // A null or empty list gives an empty list without a query.
        if (CollectionUtils.isEmpty(baseRuleNumberList)) {
            return new ArrayList<>(0);
        }
        Map<String, Integer> baseMaxSuffixMap = new HashMap<>(16);
        List<String> newRuleNumberList = new ArrayList<>(baseRuleNumberList.size());
        for (String base : baseRuleNumberList) {
            // Each distinct prefix is queried once; later occurrences continue from the remembered
            // suffix. Example: prefixes [A:, A:, B:], where the model holds A:3 and A:7 and no B:
            // number, give A:8, A:9 and B:1.
            Integer maxSuffix = baseMaxSuffixMap.get(base);
            if (maxSuffix == null) {
                maxSuffix = 0;
                // The like pattern matches every stored number in the target model that starts
                // with the prefix.
                List<Map<String, Object>> rowMapList = DbUtils.getRowMapList(getClass().getName(), DbUtils.EPM_DBROUTE,
                        "select fnumber from t_eb_bizruleset where fmodel = ? and fnumber like ?",
                        new Object[]{modelId, base + "%"});
                for (Map<String, Object> rowMap : rowMapList) {
                    String suffix = StringUtils.substringAfter(ObjUtils.getString(rowMap.get("fnumber")), base);
                    // Only a purely numeric suffix counts. A number equal to the prefix leaves an
                    // empty suffix, which isNumeric rejects. The nine-digit limit keeps
                    // Integer.parseInt within int range.
                    if (StringUtils.isNumeric(suffix) && suffix.length() < 10) {
                        maxSuffix = Math.max(maxSuffix, Integer.parseInt(suffix));
                    }
                }
            }
            // The suffix is one past the highest stored or already handed out. The new numbers are
            // not written here, so only this map keeps repeated prefixes apart.
            maxSuffix++;
            baseMaxSuffixMap.put(base, maxSuffix);
            newRuleNumberList.add(base + maxSuffix);
        }
        return newRuleNumberList;
    }

    /**
     * 把接收的规则快照转成目标模型的插入语句：规则、公式成员、函数三张表各一个批量，按表名合并到 map 中。
     */
    @Override
    public void buildDbBatchCorePojo(ReceiveSchemeContext context, Map<String, DbBatchCorePojo> businessKeyDbBatchCorePojoMap,
                                     RuleSnapshotDto ruleSnapshotDto, ErpMappingRelationInsertPojo mappingPojo, Long userId,
                                     RuleRemarkPojo ruleRemarkPojo) {
        EbBizruleset rule = ruleSnapshotDto.getEbBizruleset();
        if (rule == null || mappingPojo == null) {
            return;
        }
        // The new rule id is the target id already chosen in the mapping; every formula and
        // function row of this rule points at it.
        Long newRuleId = mappingPojo.getTargetbizidLong();
        // Target model and business model ids arrive as strings on the notice; Long.valueOf throws
        // if one is not numeric.
        Long tarModelId = Long.valueOf(context.getMcSchemeNoticeBean().getTarModelId());
        Long tarBizModelId = Long.valueOf(context.getMcSchemeNoticeBean().getTarBizModelId());
        // One timestamp from the context serves as both the create date and the modify date.
        Timestamp now = new Timestamp(context.getDate().getTime());

        String usescope = rule.getUsescopeString();
        // When the snapshot carries parsed conditions, they are mapped to target ids and numbers
        // and serialized as the new use scope. Otherwise the stored use scope is copied unchanged.
        if (ruleSnapshotDto.getFormulaConditionList() != null) {
            usescope = JsonUtils.getJsonString(mapFormulaConditionList(context, ruleSnapshotDto.getFormulaConditionList()));
        }
        // A non-blank name or formula text from the remark wins over the snapshot's own.
        String name = ruleRemarkPojo != null && StringUtils.isNotBlank(ruleRemarkPojo.getNameString()) ? ruleRemarkPojo.getNameString() : rule.getNameString();
        String formulashow = ruleRemarkPojo != null && StringUtils.isNotBlank(ruleRemarkPojo.getFormulashowString()) ? ruleRemarkPojo.getFormulashowString() : rule.getFormulashowString();
        // Twenty-four placeholders take one value each, in the same order. The main dimension goes
        // through the dimension mapping and the comma list of business models through the dataset
        // mapping. frulebatch is reset to 0, and the period offset gets target variable ids. The
        // batch is shared by table name, so each received rule adds one parameter row to the same
        // insert.
        getDbBatchCorePojo(businessKeyDbBatchCorePojoMap, "t_eb_bizruleset", BizEntityLoadProperty.RULE_RECORD.getEntityNumber(),
                "INSERT INTO t_eb_bizruleset (fid, fmodel, fname, fnumber, fcreater, fcreatedate, fmodifier, fmodifydate, " +
                        "fbizctrlrangeid, fdescription, fstatus, fexecuterange, fmaindimensionid, fbizmodels, frulebatch, fusescope, " +
                        "fruleview, fnotleafstoredim, fifhasnotparam, fformulastring, fformulastringforparse, fformulashow, " +
                        "fperiodoffset, findex) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
                .getParamArrayList().add(ObjUtils.getObjectArray(
                        newRuleId, tarModelId, name, mappingPojo.getTargetbiznumberString(), userId, now, userId, now,
                        tarBizModelId, rule.getDescriptionString(), rule.getStatusString(), rule.getExecuterangeString(),
                        mapId(context, BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), rule.getMaindimensionidLong()),
                        mapIdString(context, BizEntityLoadProperty.EB_DATASET.getEntityNumber(), rule.getBizmodelsString()),
                        0L, usescope, rule.getRuleviewString(), rule.getNotLeafStoreDimString(), rule.getIfHasNotParamString(),
                        rule.getFormulastringString(), rule.getFormulastringforparseString(), formulashow,
                        mapPeriodOffset(context, rule.getPeriodoffsetString()), rule.getIndexString()));

        // Formula rows are batched only when the snapshot has some, so no empty batch is made for
        // the table.
        if (CollectionUtils.isNotEmpty(ruleSnapshotDto.getEbBizruleformulaaccList())) {
            DbBatchCorePojo formulaDbBatchCorePojo = getDbBatchCorePojo(businessKeyDbBatchCorePojoMap, "t_eb_bizruleformulaacc", "eb_bizrulesetacc",
                    "INSERT INTO t_eb_bizruleformulaacc (fpkid, fruleid, fmemberkey, faccountid, fdimenstionjsonfix, " +
                            "fdimenstionjsonvar, fisleft, fmemberid, faggtype, fperiodshift) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            // 主维度编码取自快照备注（源模型不在接收方）
            String mainDimNumber = ruleRemarkPojo != null && StringUtils.isNotBlank(ruleRemarkPojo.getDimensionNumberString())
                    ? ruleRemarkPojo.getDimensionNumberString() : SysDimensionEnum.Account.getNumber();
            // Each formula row gets a fresh global id. The account id is mapped as an Account tree
            // member with view 0, so it never uses the view-member mapping. The row's member id is
            // mapped in the main dimension named by the remark, which falls back to Account. The
            // variable json is copied as is.
            for (EbBizruleformulaacc formulaacc : ruleSnapshotDto.getEbBizruleformulaaccList()) {
                formulaDbBatchCorePojo.getParamArrayList().add(ObjUtils.getObjectArray(
                        GlobalIdUtil.genGlobalLongId(), newRuleId, formulaacc.getMemberkeyString(),
                        mapMemberId(context, SysDimensionEnum.Account.getNumber(), 0L, formulaacc.getAccountidLong()),
                        mapDimensionJson(context, formulaacc.getDimenstionjsonfixString()),
                        formulaacc.getDimenstionjsonvarString(), formulaacc.getIsleftString(),
                        mapMemberId(context, mainDimNumber, 0L, formulaacc.getMemberidLong()),
                        formulaacc.getAggtypeLong(), formulaacc.getPeriodshiftString()));
            }
        }

        // Functions are copied field by field with fresh ids and the new rule id.
        if (CollectionUtils.isNotEmpty(ruleSnapshotDto.getEbRulefunctionList())) {
            DbBatchCorePojo functionDbBatchCorePojo = getDbBatchCorePojo(businessKeyDbBatchCorePojoMap, "t_eb_rulefunction", "eb_rulefunctionsentity",
                    "INSERT INTO t_eb_rulefunction (fid, fruleid, ffunctiontype, ffunctionkey, ffunctionshowstr, ffunctioninfostr) " +
                            "VALUES(?, ?, ?, ?, ?, ?)");
            for (EbRulefunction ebRulefunction : ruleSnapshotDto.getEbRulefunctionList()) {
                functionDbBatchCorePojo.getParamArrayList().add(ObjUtils.getObjectArray(
                        GlobalIdUtil.genGlobalLongId(), newRuleId, ebRulefunction.getFunctiontypeString(),
                        ebRulefunction.getFunctionkeyString(), ebRulefunction.getFunctionshowstrString(),
                        ebRulefunction.getFunctioninfostrString()));
            }
        }
        // 新规则在接收完成后需要重建规则关系
        context.addNeedReleaseRuleIdLong(newRuleId);
    }

    /**
     * A rule row passes when every dimension of its range is among the selected dimensions and, per
     * dimension, at least one range member is a variable (period variable, dimension variable or
     * template variable, resolved only at run time) or reaches a selected member of its view.
     */
    @Override
    public BiPredicate<RuleManageRowPojo, String> getRuleManageRowPojoPredicate(IModelCacheHelper cacheHelper, Map<String, Map<Long, Set<Member>>> memberMap,
                                                                                List<EbPeriodvariable> periodVariables, Map<Long, Map<String, Long>> variableIdMap,
                                                                                Map<String, RangeEnum> rangeEnumMap) {
        // Built once per predicate, with blank numbers left out, and shared by every call of the
        // returned lambda.
        Set<String> periodVariableNumberSet = periodVariables == null ? Collections.emptySet()
                : periodVariables.stream().map(EbPeriodvariable::getNumberString).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
        // ruleNumberString is used only in the log messages.
        return (ruleManageRowPojo, ruleNumberString) -> {
            // Regular and individual ranges are checked alike; either list may be null.
            List<RuleRangePojo> ruleRangePojoList = new ArrayList<>(16);
            if (ruleManageRowPojo.getRuleRangePojoList() != null) {
                ruleRangePojoList.addAll(ruleManageRowPojo.getRuleRangePojoList());
            }
            if (ruleManageRowPojo.getIndividualRuleRangePojoList() != null) {
                ruleRangePojoList.addAll(ruleManageRowPojo.getIndividualRuleRangePojoList());
            }
            for (RuleRangePojo ruleRangePojo : ruleRangePojoList) {
                String dimNumber = ruleRangePojo.getNumberString();
                List<RuleRangMemberPojo> rangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
                // A range without members places no demand on the selection and is skipped.
                if (CollectionUtils.isEmpty(rangMemberPojoList)) {
                    continue;
                }
                // If a dimension has range members but nothing is selected for it, the whole rule
                // is refused at once.
                Map<Long, Set<Member>> selectedViewMemberMap = memberMap == null ? null : memberMap.get(dimNumber);
                if (MapUtils.isEmpty(selectedViewMemberMap)) {
                    ErpLogHelper.log("getRuleManageRowPojoPredicate", () -> "erp_filter_rule:" + ruleNumberString + ", dimension not selected:" + dimNumber);
                    return false;
                }
                Dimension dimension = cacheHelper.getDimension(dimNumber);
                // Dimension variables are found by the dimension's id; an unknown dimension or a
                // missing variable map leaves this null.
                Map<String, Long> dimVariableMap = dimension == null || variableIdMap == null ? null : variableIdMap.get(dimension.getId());
                boolean matched = false;
                for (RuleRangMemberPojo rangMemberPojo : rangMemberPojoList) {
                    String number = rangMemberPojo.getNumberString();
                    if (StringUtils.isBlank(number)) {
                        continue;
                    }
                    // A variable matches at once, because its member is resolved only at run time
                    // and cannot be checked against the selection.
                    if (periodVariableNumberSet.contains(number) || (dimVariableMap != null && dimVariableMap.containsKey(number))
                            || TemplateVarCommonUtil.checkIsVar(number, dimNumber)) {
                        matched = true;
                        break;
                    }
                    // For a null view or a dimension without views, the selection is read under
                    // view 0, but the cache lookup below still gets the member's own view id.
                    Long viewId = IDUtils.toLong(rangMemberPojo.getViewIdString());
                    Long selectedViewId = viewId;
                    if (viewId == null || View.NoViewDimNums.contains(dimNumber)) {
                        selectedViewId = 0L;
                    }
                    Set<Member> selectedMembers = selectedViewMemberMap.get(selectedViewId);
                    if (CollectionUtils.isEmpty(selectedMembers)) {
                        continue;
                    }
                    // Scope strings map through rangeEnumMap; a missing map or an unknown scope
                    // means the member alone (ONLY).
                    RangeEnum rangeEnum = rangeEnumMap == null ? null : rangeEnumMap.get(rangMemberPojo.getScopeString());
                    if (rangeEnum == null) {
                        rangeEnum = RangeEnum.ONLY;
                    }
                    // The member expanded by its range is compared with the selected members of
                    // the same view. Example: range member E01, with a range that takes in E0101,
                    // matches when view 0 of Entity selects {E0101}. It does not match when only
                    // E02 is selected.
                    List<Member> rangeMembers = cacheHelper.getMember(dimNumber, viewId, number, rangeEnum.getIndex());
                    if (rangeMembers != null && rangeMembers.stream().anyMatch(selectedMembers::contains)) {
                        matched = true;
                        break;
                    }
                }
                // Every dimension must match through at least one member; a rule with no ranges
                // reaches true.
                if (!matched) {
                    ErpLogHelper.log("getRuleManageRowPojoPredicate", () -> "erp_filter_rule:" + ruleNumberString + ", no selected member in range of:" + dimNumber);
                    return false;
                }
            }
            return true;
        };
    }

    /**
     * 规则使用范围按方案已选视图成员替换；某维度未选成员时保留原范围。
     */
    @Override
    public List<FormulaCondition> getReplaceFormulaConditionList(IModelCacheHelper cacheHelper, Map<String, Map<Long, Set<Member>>> memberMap,
                                                                 SimpleObject simpleObject, String formulaStr) {
        // The parsed list is changed in place and returned, so callers get the same condition
        // objects.
        List<FormulaCondition> formulaConditionList = readFormulaConditionList(formulaStr);
        if (formulaConditionList.isEmpty()) {
            return formulaConditionList;
        }
        // Created with null as its first argument; only replace is called on it.
        RuleMemberConditionReplaceService replaceService = new RuleMemberConditionReplaceService(null, cacheHelper);
        for (FormulaCondition formulaCondition : formulaConditionList) {
            String dimNumber = formulaCondition.getDimensionNumber();
            Map<Long, Set<Member>> selectedViewMemberMap = memberMap == null ? null : memberMap.get(dimNumber);
            if (MapUtils.isEmpty(selectedViewMemberMap) || CollectionUtils.isEmpty(formulaCondition.getMemberList())) {
                continue;
            }
            // Members are grouped by view, with null views and dimensions without views under 0;
            // insertion order keeps views in first-seen order.
            Map<Long, List<MemberCondition>> viewConditionMap = new LinkedHashMap<>(4);
            for (MemberCondition memberCondition : formulaCondition.getMemberList()) {
                Long viewId = IDUtils.toLong(memberCondition.getViewIdLong());
                if (viewId == null || View.NoViewDimNums.contains(dimNumber)) {
                    viewId = 0L;
                }
                viewConditionMap.computeIfAbsent(viewId, k -> new ArrayList<>(4)).add(memberCondition);
            }
            List<MemberCondition> replaceMemberList = new ArrayList<>(16);
            for (Map.Entry<Long, List<MemberCondition>> entry : viewConditionMap.entrySet()) {
                // Each view's members are replaced using that view's selection, which is null when
                // nothing was selected in that view.
                List<MemberCondition> replaced = replaceService.replace(BizEntityLoadProperty.RULE_RECORD.getEntityNumber(), simpleObject,
                        dimNumber, entry.getKey(), entry.getValue(), selectedViewMemberMap.get(entry.getKey()));
                if (CollectionUtils.isNotEmpty(replaced)) {
                    replaceMemberList.addAll(replaced);
                }
            }
            // If no view produced a replacement, the condition keeps its original members.
            if (!replaceMemberList.isEmpty()) {
                formulaCondition.setMemberList(replaceMemberList);
            }
        }
        return formulaConditionList;
    }

    /**
     * Rules of the model with the given ids. When bizModelId is neither null nor 0, only rules of
     * that business-model range are kept, filtered in memory after the query.
     */
    private List<EbBizruleset> getRuleList(Long modelId, Long bizModelId, Collection<Long> ruleIds) {
        List<EbBizruleset> ruleList = OrmBuilder.clazz(EbBizruleset.class).field(RULE_FIELDS)
                .whereEqual("fmodel", modelId)
                .whereIn("fid", ruleIds)
                .toRowList();
        if (ObjUtils.notNullOrZero(bizModelId)) {
            ruleList = ruleList.stream().filter(item -> bizModelId.equals(item.getBizctrlrangeidLong())).collect(Collectors.toList());
        }
        return ruleList;
    }

    /**
     * The start rules followed by every enabled rule they depend on, found through the successor
     * lists that the rule graph saves on each rule, nearest first.
     */
    private List<Long> getRelationGraphRuleIdList(Long modelId, Long bizModelId, Set<Long> startRuleIdSet) {
        // No start rules means no query.
        if (CollectionUtils.isEmpty(startRuleIdSet)) {
            return new ArrayList<>(0);
        }
        // Only enabled rules (status '1') of the model are read, so a disabled rule never becomes
        // a predecessor.
        List<Map<String, Object>> rowMapList = DbUtils.getRowMapList(getClass().getName(), DbUtils.EPM_DBROUTE,
                "select fid, fbizctrlrangeid, fsuccessors, foffsetsuccessors from t_eb_bizruleset where fmodel = ? and fstatus = '1'",
                new Object[]{modelId});
        // Successor lists are inverted into successor id -> rules that name it, so the walk can go
        // from a rule to the rules it depends on.
        Map<Long, Set<Long>> predecessorMap = new HashMap<>(16);
        for (Map<String, Object> rowMap : rowMapList) {
            Long ruleId = ObjUtils.getLong(rowMap.get("fid"));
            // When a business model is given, rows of other ranges add no edges.
            if (ObjUtils.notNullOrZero(bizModelId) && !bizModelId.equals(ObjUtils.getLong(rowMap.get("fbizctrlrangeid")))) {
                continue;
            }
            for (String column : new String[]{"fsuccessors", "foffsetsuccessors"}) {
                String successors = ObjUtils.getString(rowMap.get(column));
                if (StringUtils.isBlank(successors)) {
                    continue;
                }
                // Both columns hold comma lists. Entries are trimmed, and Long.valueOf throws on
                // one that is not a number.
                for (String successor : successors.split(",")) {
                    if (StringUtils.isNotBlank(successor)) {
                        predecessorMap.computeIfAbsent(Long.valueOf(successor.trim()), k -> new LinkedHashSet<>(4)).add(ruleId);
                    }
                }
            }
        }
        // Start ids are sorted so the result is stable, and they enter the chain whatever their
        // status or range. Example: rule 3 lists successor 5 and rule 5 lists 7; starting from {7}
        // gives [7, 5, 3].
        Set<Long> chain = new LinkedHashSet<>(startRuleIdSet.stream().sorted().collect(Collectors.toList()));
        Deque<Long> queue = new ArrayDeque<>(chain);
        while (!queue.isEmpty()) {
            // chain.add is false for an id already seen, so cycles and shared predecessors end the
            // walk instead of looping.
            for (Long predecessor : predecessorMap.getOrDefault(queue.poll(), Collections.emptySet())) {
                if (chain.add(predecessor)) {
                    queue.add(predecessor);
                }
            }
        }
        return new ArrayList<>(chain);
    }

    /**
     * Formula members of each rule, read from the member json of its formula rows (t_eb_bizruleformulaacc):
     * rule id -> dimension number -> view id (0 for none) -> member ids. Variables are left out.
     */
    private Map<Long, Map<String, Map<Long, Set<Long>>>> getRuleFormulaMemberMap(IModelCacheHelper cacheHelper, Collection<Long> ruleIds) {
        // Empty ids give an empty map without a query.
        Map<Long, Map<String, Map<Long, Set<Long>>>> ruleMemberMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(ruleIds)) {
            return ruleMemberMap;
        }
        List<EbBizruleformulaacc> formulaaccList = OrmBuilder.clazz(EbBizruleformulaacc.class).field(FORMULA_FIELDS)
                .whereIn("fruleid", ruleIds)
                .toRowList();
        for (EbBizruleformulaacc formulaacc : formulaaccList) {
            String dimensionJson = formulaacc.getDimenstionjsonfixString();
            if (StringUtils.isBlank(dimensionJson)) {
                continue;
            }
            // Json not already in list-of-objects form is converted by changeStr before fastjson
            // parses it.
            if (!dimensionJson.startsWith("[{")) {
                dimensionJson = RuleRelationService.getInstance().changeStr(dimensionJson);
            }
            List<FormulaMemberDto> formulaMemberDtoList = JSON.parseArray(dimensionJson, FormulaMemberDto.class);
            if (CollectionUtils.isEmpty(formulaMemberDtoList)) {
                continue;
            }
            // The rule's entry is created as soon as a row parses, so a rule whose items are all
            // skipped still maps to an empty map.
            Map<String, Map<Long, Set<Long>>> memberMap = ruleMemberMap.computeIfAbsent(formulaacc.getRuleidLong(), k -> new HashMap<>(8));
            for (FormulaMemberDto formulaMemberDto : formulaMemberDtoList) {
                String number = formulaMemberDto.getNumber();
                // Variables, numbers starting with @ and items without a dimension are left out.
                if (formulaMemberDto.getVariable() || StringUtils.isBlank(number) || number.startsWith("@")
                        || StringUtils.isBlank(formulaMemberDto.getDimNumber())) {
                    continue;
                }
                // Null or 0 views are stored under 0.
                Long viewId = ObjUtils.nullOrZero(formulaMemberDto.getViewId()) ? 0L : formulaMemberDto.getViewId();
                Long memberId = formulaMemberDto.getId();
                // Items without an id are looked up by number in the cache; a number the cache
                // does not know is dropped.
                if (ObjUtils.nullOrZero(memberId)) {
                    Member member = cacheHelper.getMember(formulaMemberDto.getDimNumber(), viewId, number);
                    if (member == null) {
                        continue;
                    }
                    memberId = member.getId();
                }
                memberMap.computeIfAbsent(formulaMemberDto.getDimNumber(), k -> new HashMap<>(4))
                        .computeIfAbsent(viewId, k -> new HashSet<>(8)).add(memberId);
            }
        }
        return ruleMemberMap;
    }

    /**
     * Use-scope members: each kept condition expanded by its range, less the removed ones.
     */
    private Map<String, Map<Long, Set<Long>>> getScopeMemberMap(IModelCacheHelper cacheHelper, List<FormulaCondition> formulaConditionList) {
        // Conditions on the same dimension are pooled, so two conditions on Entity are expanded
        // together.
        Map<String, List<MemberCondition>> memberConditionListMap = new HashMap<>(16);
        for (FormulaCondition formulaCondition : formulaConditionList) {
            if (CollectionUtils.isNotEmpty(formulaCondition.getMemberList())) {
                memberConditionListMap.computeIfAbsent(formulaCondition.getDimensionNumber(), k -> new ArrayList<>(4))
                        .addAll(formulaCondition.getMemberList());
            }
        }
        // The business service works out the members to remove over all pooled conditions at once.
        Map<String, Map<Long, Set<Long>>> removeMemberMap = ErpRuleBusinessService.getInstance().getRemoveMemberMap(cacheHelper, memberConditionListMap);
        Map<String, Map<Long, Set<Long>>> scopeMemberMap = new HashMap<>(16);
        for (Map.Entry<String, List<MemberCondition>> entry : memberConditionListMap.entrySet()) {
            String dimNumber = entry.getKey();
            for (MemberCondition memberCondition : entry.getValue()) {
                // Variables, property conditions, removed entries, blank numbers and template
                // variables add no members.
                if (memberCondition.isVariable() || memberCondition.isProp() || Boolean.TRUE.equals(memberCondition.getRemoveBoolean())
                        || StringUtils.isBlank(memberCondition.getNumber()) || TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(), dimNumber)) {
                    continue;
                }
                // Unlike in the predicate, a null view becomes 0 here whatever the dimension.
                Long viewId = IDUtils.toLong(memberCondition.getViewIdLong());
                if (viewId == null) {
                    viewId = 0L;
                }
                // An unknown range value falls back to ONLY.
                RangeEnum rangeEnum = RangeEnum.getRangeByVal(memberCondition.getRange());
                List<Member> members = cacheHelper.getMember(dimNumber, viewId, memberCondition.getNumber(),
                        rangeEnum == null ? RangeEnum.ONLY.getIndex() : rangeEnum.getIndex());
                if (CollectionUtils.isEmpty(members)) {
                    continue;
                }
                // Example: E01 expands to {E01, E0101, E0102}; with E0102 removed in the same
                // view, {E01, E0101} is kept.
                Set<Long> memberIds = members.stream().map(BaseCache::getId).collect(Collectors.toSet());
                Map<Long, Set<Long>> removeViewMemberMap = removeMemberMap.get(dimNumber);
                if (removeViewMemberMap != null && removeViewMemberMap.containsKey(viewId)) {
                    memberIds.removeAll(removeViewMemberMap.get(viewId));
                }
                if (!memberIds.isEmpty()) {
                    scopeMemberMap.computeIfAbsent(dimNumber, k -> new HashMap<>(4))
                            .computeIfAbsent(viewId, k -> new HashSet<>(16)).addAll(memberIds);
                }
            }
        }
        return scopeMemberMap;
    }

    /**
     * The rule as a rule-edit row: id, main dimension and one range per use-scope dimension (its
     * kept members, with view and range).
     */
    private RuleManageRowPojo toRuleManageRowPojo(IModelCacheHelper cacheHelper, EbBizruleset ebBizruleset, List<FormulaCondition> formulaConditionList) {
        RuleManageRowPojo ruleManageRowPojo = new RuleManageRowPojo();
        ruleManageRowPojo.setIdString(String.valueOf(ebBizruleset.getIdLong()));
        // The main dimension number is set only for a non-zero id that the cache knows.
        if (ObjUtils.notNullOrZero(ebBizruleset.getMaindimensionidLong())) {
            Dimension mainDimension = cacheHelper.getDimension(ebBizruleset.getMaindimensionidLong());
            if (mainDimension != null) {
                ruleManageRowPojo.setDimensionNumberString(mainDimension.getNumber());
            }
        }
        // Only the regular range list is filled; the individual list read by the predicate is not
        // set here.
        List<RuleRangePojo> ruleRangePojoList = new ArrayList<>(formulaConditionList.size());
        for (FormulaCondition formulaCondition : formulaConditionList) {
            RuleRangePojo ruleRangePojo = new RuleRangePojo();
            ruleRangePojo.setNumberString(formulaCondition.getDimensionNumber());
            if (formulaCondition.getDimension() != null) {
                ruleRangePojo.setIdString(String.valueOf(formulaCondition.getDimension()));
            }
            List<RuleRangMemberPojo> rangMemberPojoList = new ArrayList<>(4);
            if (formulaCondition.getMemberList() != null) {
                for (MemberCondition memberCondition : formulaCondition.getMemberList()) {
                    // Removed members are left out, so the predicate never tries to match them.
                    if (Boolean.TRUE.equals(memberCondition.getRemoveBoolean())) {
                        continue;
                    }
                    RuleRangMemberPojo rangMemberPojo = new RuleRangMemberPojo();
                    rangMemberPojo.setIdString(memberCondition.getId() == null ? null : String.valueOf(memberCondition.getId()));
                    rangMemberPojo.setNumberString(memberCondition.getNumber());
                    rangMemberPojo.setNameString(memberCondition.getName());
                    // Absent ids and views stay null rather than becoming the text null.
                    rangMemberPojo.setViewIdString(memberCondition.getViewIdLong() == null ? null : String.valueOf(memberCondition.getViewIdLong()));
                    rangMemberPojo.setViewNumberString(memberCondition.getViewNumber());
                    rangMemberPojo.setScopeString(memberCondition.getRange());
                    rangMemberPojoList.add(rangMemberPojo);
                }
            }
            ruleRangePojo.setRuleRangMemberPojoList(rangMemberPojoList);
            ruleRangePojoList.add(ruleRangePojo);
        }
        ruleManageRowPojo.setRuleRangePojoList(ruleRangePojoList);
        return ruleManageRowPojo;
    }

    /**
     * Period variables of the model, read through EpmThreadLocalUtils with the query as the
     * supplier; only id and number are loaded.
     */
    private List<EbPeriodvariable> getPeriodVariableList(Long modelId) {
        return EpmThreadLocalUtils.getEbPeriodvariableListCache(modelId, () ->
                QueryServiceHelper.query(BizEntityLoadProperty.VARIABLE_VALUE.getEntityNumber(), "id,number",
                        new QFilter("model", "=", modelId).toArray()).stream()
                        .map(item -> new EbPeriodvariable().setIdLong(item.getLong("id")).setNumberString(item.getString("number")))
                        .collect(Collectors.toList()));
    }

    /**
     * 维度ID -> 变量编码 -> 变量ID
     */
    private Map<Long, Map<String, Long>> getVariableIdMap(Long modelId) {
        // A number repeated within one dimension keeps the id of the last row.
        Map<Long, Map<String, Long>> variableIdMap = new HashMap<>(16);
        for (DynamicObject variable : QueryServiceHelper.query(BizEntityLoadProperty.VARIABLE.getEntityNumber(), "id,number,dimension",
                new QFilter("model", "=", modelId).toArray())) {
            variableIdMap.computeIfAbsent(variable.getLong("dimension"), k -> new HashMap<>(8))
                    .put(variable.getString("number"), variable.getLong("id"));
        }
        return variableIdMap;
    }

    /**
     * Blank text or a null parse gives a new empty list that callers may add to.
     */
    private static List<FormulaCondition> readFormulaConditionList(String usescope) {
        if (StringUtils.isBlank(usescope)) {
            return new ArrayList<>(0);
        }
        List<FormulaCondition> formulaConditionList = JsonUtils.readValue(usescope, new TypeReference<List<FormulaCondition>>() {});
        return formulaConditionList == null ? new ArrayList<>(0) : formulaConditionList;
    }

    /**
     * Sets are created in the target and filled with addAll, so the target never holds the
     * source's own sets and the source stays unchanged.
     */
    private static void mergeMemberMap(Map<String, Map<Long, Set<Long>>> target, Map<String, Map<Long, Set<Long>>> source) {
        for (Map.Entry<String, Map<Long, Set<Long>>> entry : source.entrySet()) {
            Map<Long, Set<Long>> viewMemberMap = target.computeIfAbsent(entry.getKey(), k -> new HashMap<>(4));
            for (Map.Entry<Long, Set<Long>> viewEntry : entry.getValue().entrySet()) {
                viewMemberMap.computeIfAbsent(viewEntry.getKey(), k -> new HashSet<>(16)).addAll(viewEntry.getValue());
            }
        }
    }

    /**
     * One batch per table name. The first call fixes the entity number and SQL; later calls for
     * the same table return that batch and their other arguments are ignored.
     */
    private static DbBatchCorePojo getDbBatchCorePojo(Map<String, DbBatchCorePojo> dbBatchCorePojoMap, String tableName,
                                                      String entityNumber, String sql) {
        return dbBatchCorePojoMap.computeIfAbsent(tableName, k -> new DbBatchCorePojo()
                .setEntityNumberString(entityNumber)
                .setSqlString(sql)
                .setParamArrayList(new ArrayList<>(16)));
    }

    /**
     * The target id of a received id; an id without mapping stays as it is.
     */
    private static Long mapId(ReceiveSchemeContext context, String entityNumber, Long srcId) {
        // Null and 0 pass through unchanged.
        if (ObjUtils.nullOrZero(srcId)) {
            return srcId;
        }
        Long tarId = context.getMapping(entityNumber, srcId);
        return ObjUtils.nullOrZero(tarId) ? srcId : tarId;
    }

    /**
     * Example: "11, 12,abc" with only 11 mapped to 21 gives "21,12,abc". Numeric tokens are
     * trimmed and mapped; other tokens are kept as written.
     */
    private static String mapIdString(ReceiveSchemeContext context, String entityNumber, String srcIds) {
        if (StringUtils.isBlank(srcIds)) {
            return srcIds;
        }
        return java.util.Arrays.stream(srcIds.split(","))
                .map(id -> StringUtils.isNumeric(id.trim()) ? String.valueOf(mapId(context, entityNumber, Long.valueOf(id.trim()))) : id)
                .collect(Collectors.joining(","));
    }

    /**
     * A view member id maps through the view members, other ids through the dimension's member tree.
     */
    private static Long mapMemberId(ReceiveSchemeContext context, String dimNumber, Long viewId, Long memberId) {
        // Null and 0 pass through unchanged.
        if (ObjUtils.nullOrZero(memberId)) {
            return memberId;
        }
        // A member with a view is first looked up among mapped view members; if that finds
        // nothing, the dimension's member tree mapping is tried.
        if (ObjUtils.notNullOrZero(viewId)) {
            Long tarId = context.getMapping(BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber(), memberId);
            if (ObjUtils.notNullOrZero(tarId)) {
                return tarId;
            }
        }
        // Dimensions without a system member tree entity keep the id unchanged.
        String memberTreemodel = SysDimensionEnum.getMemberTreemodelByNumber(dimNumber);
        return memberTreemodel == null ? memberId : mapId(context, memberTreemodel, memberId);
    }

    /**
     * Target number of a member of a system dimension; blank numbers and members of other
     * dimensions stay as they are.
     */
    private static String mapMemberNumber(ReceiveSchemeContext context, String dimNumber, String number) {
        String memberTreemodel = SysDimensionEnum.getMemberTreemodelByNumber(dimNumber);
        if (memberTreemodel == null || StringUtils.isBlank(number)) {
            return number;
        }
        return context.getNumberMapping(memberTreemodel, dimNumber, number);
    }

    private static String mapDimensionJson(ReceiveSchemeContext context, String dimensionJson) {
        if (StringUtils.isBlank(dimensionJson)) {
            return dimensionJson;
        }
        // Same conversion as in getRuleFormulaMemberMap; when parsing yields null, the converted
        // text is returned.
        if (!dimensionJson.startsWith("[{")) {
            dimensionJson = RuleRelationService.getInstance().changeStr(dimensionJson);
        }
        List<FormulaMemberDto> formulaMemberDtoList = JSON.parseArray(dimensionJson, FormulaMemberDto.class);
        if (formulaMemberDtoList == null) {
            return dimensionJson;
        }
        for (FormulaMemberDto formulaMemberDto : formulaMemberDtoList) {
            // Variables and items without a dimension stay as received.
            if (formulaMemberDto.getVariable() || StringUtils.isBlank(formulaMemberDto.getDimNumber())) {
                continue;
            }
            // The id is mapped before the view id is replaced, because mapMemberId needs the
            // source view to choose the view-member mapping.
            formulaMemberDto.setId(mapMemberId(context, formulaMemberDto.getDimNumber(), formulaMemberDto.getViewId(), formulaMemberDto.getId()));
            formulaMemberDto.setNumber(mapMemberNumber(context, formulaMemberDto.getDimNumber(), formulaMemberDto.getNumber()));
            formulaMemberDto.setViewId(mapId(context, BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(), formulaMemberDto.getViewId()));
        }
        // The items are serialized again, so the stored text is always in list-of-objects form.
        return JSON.toJSONString(formulaMemberDtoList);
    }

    /**
     * Changes the snapshot's conditions in place and returns the same list.
     */
    private static List<FormulaCondition> mapFormulaConditionList(ReceiveSchemeContext context, List<FormulaCondition> formulaConditionList) {
        for (FormulaCondition formulaCondition : formulaConditionList) {
            String dimNumber = formulaCondition.getDimensionNumber();
            // The dimension id is mapped even for conditions without members.
            formulaCondition.setDimension(mapId(context, BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), formulaCondition.getDimension()));
            if (formulaCondition.getMemberList() == null) {
                continue;
            }
            for (MemberCondition memberCondition : formulaCondition.getMemberList()) {
                if (memberCondition.isVariable() || memberCondition.isProp()) {
                    continue;
                }
                // As in mapDimensionJson, the member id is mapped while the view id is still the
                // source one.
                memberCondition.setId(mapMemberId(context, dimNumber, memberCondition.getViewIdLong(), memberCondition.getId()));
                memberCondition.setNumber(mapMemberNumber(context, dimNumber, memberCondition.getNumber()));
                memberCondition.setViewIdLong(mapId(context, BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(), memberCondition.getViewIdLong()));
            }
        }
        return formulaConditionList;
    }

    /**
     * 期间偏移：键 -> 期间变量ID，变量ID换成目标模型的。
     */
    private static String mapPeriodOffset(ReceiveSchemeContext context, String periodOffset) {
        if (StringUtils.isBlank(periodOffset)) {
            return periodOffset;
        }
        Map<String, Long> periodOffsetMap = JsonUtils.readValue(periodOffset, new TypeReference<LinkedHashMap<String, Long>>() {});
        if (periodOffsetMap == null) {
            return periodOffset;
        }
        // The LinkedHashMap keeps the keys in order, and a value without a mapping stays the
        // source variable id.
        periodOffsetMap.replaceAll((key, variableId) -> mapId(context, BizEntityLoadProperty.VARIABLE_VALUE.getEntityNumber(), variableId));
        return JsonUtils.getJsonString(periodOffsetMap);
    }
}
