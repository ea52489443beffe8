/*
 * Builds distribution snapshots of business rules and of the model's rule variable set.
 * createBizSnapshot parses the rules against the selected view members. If any rule refers to
 * members outside that selection, it records one replace notice per member and stops. Otherwise it
 * loads rule headers, formula accounts and functions in batches and passes a per-rule function to
 * addBizEntitySnapshotPart. That function maps a rule row to the RuleSnapshotDto that
 * ruleRecordFillMcSnapShotBeanOtherInfo expects. The rule branch compresses replaced formula
 * conditions and a remark; the variable branch compresses the variable entries; in check-only mode
 * neither writes to the bean.
 */
package kd.epm.eb.business.erp.dis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.business.erp.dto.ErpDisMemberReplaceDto;
import kd.epm.eb.business.erp.dto.ErpRuleParseDto;
import kd.epm.eb.business.erp.dto.RuleRemarkPojo;
import kd.epm.eb.business.erp.dto.RuleSnapshotDto;
import kd.epm.eb.business.erp.dto.RuleVariableEntrySnapshotDto;
import kd.epm.eb.business.erp.dto.RuleVariableSnapshotDto;
import kd.epm.eb.business.erp.dto.SnapshotConfigInfo;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.EbStrategyEnum;
import kd.epm.eb.business.erp.service.ErpRuleBusinessService;
import kd.epm.eb.business.erp.service.ErpRuleFormpluginServiceInterface;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.orm.EbBizruleformulaacc;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbRulefunction;
import kd.epm.eb.common.utils.base.BatchUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailBean;
import kd.epm.epbs.business.erp.bean.McSnapshotBean;
import kd.epm.epbs.business.erp.bean.McSnapshotDynamicBuilder;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 业务规则的业务数据创建
 */
public class SchemeDisBizRuleCreateSnapshotService extends AbstractSchemeDisCreateSnapService {

    public SchemeDisBizRuleCreateSnapshotService(DisSchemeContext disSchemeContext, McSnapshotDynamicBuilder mcSnapshotDynamicBuilder, List<McDisSchemeDetailBean> mcDisSchemeDetailBeans) {
        super(disSchemeContext, mcSnapshotDynamicBuilder, mcDisSchemeDetailBeans);
    }

    /**
     * Order matters: snapshotting only goes ahead when no absent-member notice was produced, so
     * one bad rule blocks every rule record and also the rule variable snapshot.
     */
    @Override
    public void createBizSnapshot() {
        DisSchemeContext disSchemeContext = getDisSchemeContext();
        // The selected members, keyed by dimension number and then view id, drive both the rule
        // parsing here and the later formula replacement; with nothing selected there is nothing
        // to snapshot.
        Map<String, Map<Long, Set<Member>>> selectedMemberMap = getSelectedViewMembers();
        if (MapUtils.isEmpty(selectedMemberMap)) {
            return;
        }
        IModelCacheHelper modelCacheHelper = getModelCache();
        // The parse result carries two maps: rules that passed the predicate, keyed by rule id,
        // and rules whose formulas use members outside the selection.
        ErpRuleParseDto erpRuleParseDto = ErpRuleFormpluginServiceInterface.getInstance().getErpRuleParseDto(disSchemeContext, selectedMemberMap, modelCacheHelper);
        Map<Long, SimpleObject> afterPredicateRuleSimpleObjectMap = erpRuleParseDto.getAfterPredicateRuleSimpleObjectMap();
        if (MapUtils.isEmpty(afterPredicateRuleSimpleObjectMap)) {
            return;
        }

        // 检查是否有成员变化
        List<ErpDisMemberReplaceDto> erpDisMemberReplaceDtoList = getErpDisMemberReplaceDtoList(modelCacheHelper, afterPredicateRuleSimpleObjectMap, erpRuleParseDto.getAbsentMemberRuleMap());
        // 有话告诉用户，否则正常流程
        if (CollectionUtils.isNotEmpty(erpDisMemberReplaceDtoList)) {
            // Every notice is registered before returning, so the user sees all out-of-range
            // members at once rather than one per run.
            for (ErpDisMemberReplaceDto erpDisMemberReplaceDto : erpDisMemberReplaceDtoList) {
                addDisMemberReplaceDto(erpDisMemberReplaceDto);
            }
            return;
        }
        // The absent-member map can still hold rules whose inner maps were empty and produced no
        // notice, so those rule ids are removed here as well.
        Set<Long> ruleIdLongSet = afterPredicateRuleSimpleObjectMap.keySet()
                                                                   .stream()
                                                                   .filter(item -> !erpRuleParseDto.getAbsentMemberRuleMap()
                                                                                                   .containsKey(item))
                                                                   .collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(ruleIdLongSet)) {
            return;
        }
        // Field lists are fetched once, outside the batch loop, and reused by every batch query.
        List<String> ebBizrulesetFieldStringList = ErpRuleBusinessService.getInstance().getEbBizrulesetFieldStringList();
        List<String> bizrulesetaccFieldStringList = ErpRuleBusinessService.getInstance().getBizrulesetaccFieldStringList();
        List<String> rulefunctionentityFieldStringList = ErpRuleBusinessService.getInstance().getRulefunctionentityFieldStringList();
        // Rule ids are consumed in groups of 50 so each query's IN list stays bounded; for
        // example, 120 rules give three rounds of queries.
        BatchUtils.batchConsume(ruleIdLongSet, 50, idLongList -> {
            Map<Long, EbBizruleset> ebBizrulesetMap = getEbBizrulesetMap(idLongList, ebBizrulesetFieldStringList);
            // A batch with no header rows adds nothing, because the function below would have no
            // EbBizruleset to hand over.
            if (MapUtils.isEmpty(ebBizrulesetMap)) {
                return;
            }
            Map<Long, List<EbBizruleformulaacc>> ebBizruleformulaaccMap = getEbBizruleformulaaccMap(idLongList, bizrulesetaccFieldStringList);
            Map<Long, List<EbRulefunction>> ebRulefunctionMap = getEbRulefunctionMap(idLongList, rulefunctionentityFieldStringList);
            // Lookups go by the row's id, so a rule without formula accounts or functions gets a
            // null list in its DTO, not an empty one.
            Function<DynamicObject, Object> function = ruleDynamicObject -> {
                long ruleIdLong = ruleDynamicObject.getLong("id");
                EbBizruleset ebBizrulesetList = ebBizrulesetMap.get(ruleIdLong);
                List<EbBizruleformulaacc> ebBizruleformulaaccList = ebBizruleformulaaccMap.get(ruleIdLong);
                List<EbRulefunction> ebRulefunctionList = ebRulefunctionMap.get(ruleIdLong);
                return new RuleSnapshotDto().setEbBizruleset(ebBizrulesetList)
                                            .setEbBizruleformulaaccList(ebBizruleformulaaccList)
                                            .setEbRulefunctionList(ebRulefunctionList);
            };
            addBizEntitySnapshotPart(BizEntityLoadProperty.RULE_RECORD, idLongList, function);
        });

        // Only the model's rule variable record of type "1" is considered.
        QFilter qFilter = new QFilter("model", "=", modelCacheHelper.getModelobj().getId())
                .and("type", "=", "1");
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(BizEntityLoadProperty.RULE_VARIABLE.getEntityNumber(), "id,entryentity.variable", qFilter.toArray());
        // queryOne returns a single flattened row. The blank check therefore looks at that row's
        // entry variable only.
        if (dynamicObject != null && StringUtils.isNotBlank(dynamicObject.getString("entryentity.variable"))) {
            // The record is loaded again by id as a full entity, so its whole entry collection
            // reaches ruleVariableFillMcSnapShotBeanOtherInfo.
            addBizEntitySnapshot(BizEntityLoadProperty.RULE_VARIABLE, new QFilter("id", "=", dynamicObject.getLong("id")).toArray());
        }
    }


    /**
     * Turns the nested map of rule id to dimension number to view id to member ids into one notice
     * per member. It returns an empty list when the map is empty or null.
     */
    public List<ErpDisMemberReplaceDto> getErpDisMemberReplaceDtoList(IModelCacheHelper modelCacheHelper, Map<Long, SimpleObject> ruleIdAndNumberMap, Map<Long, Map<String, Map<Long, Set<Long>>>> absentMemberRuleIdFormulaMemberMap) {
        if (MapUtils.isEmpty(absentMemberRuleIdFormulaMemberMap)) {
            return Collections.emptyList();
        }
        List<ErpDisMemberReplaceDto> erpDisMemberReplaceDtoList = new ArrayList<>(16);
        for (Map.Entry<Long, Map<String, Map<Long, Set<Long>>>> entry : absentMemberRuleIdFormulaMemberMap.entrySet()) {
            // The rule info comes from the predicate-passed map. If the id is not there, the
            // notice carries null for the rule.
            SimpleObject ruleSimpleObject = ruleIdAndNumberMap.get(entry.getKey());
            for (Map.Entry<String, Map<Long, Set<Long>>> dimensionAndViewIdAndMemberIdEntry : entry.getValue()
                                                                                                   .entrySet()) {
                String dimensionNumberString = dimensionAndViewIdAndMemberIdEntry.getKey();
                Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
                boolean accountBoolean = SysDimensionEnum.Account.getNumber().equals(dimensionNumberString);
                for (Map.Entry<Long, Set<Long>> viewIdAndMemberIdEntry : dimensionAndViewIdAndMemberIdEntry.getValue()
                                                                                                            .entrySet()) {
                    Long viewIdLong = viewIdAndMemberIdEntry.getKey();
                    // Account members are looked up and reported with view 0 whatever view they
                    // were grouped under. For example, account members {a, b} under view 12 give
                    // two notices with view 0.
                    if (accountBoolean) {
                        viewIdLong = 0L;
                    }
                    Set<Long> memberIdLongSet = viewIdAndMemberIdEntry.getValue();
                    for (Long memberIdLong : memberIdLongSet) {
                        Member member = dimension.getMember(viewIdLong, memberIdLong);
                        // The localized tip names the member by name and number so the user can
                        // find it in the formula.
                        String tipString = ResManager.loadResFormat("公式项“%1(%2)“维度成员不在已选范围中，请检查。", "SchemeDisBizRuleCreateSnapshotService_1", "epm-eb-business", member.getName(), member.getNumber());
                        erpDisMemberReplaceDtoList.add(new ErpDisMemberReplaceDto(BizEntityLoadProperty.RULE_RECORD.getEntityNumber(), ruleSimpleObject, dimension.getId(), viewIdLong, tipString));
                    }
                }
            }
        }
        return erpDisMemberReplaceDtoList;
    }

    /**
     * The variant without a function does nothing; the snapshot data is written only by the
     * overload that takes a function.
     */
    @Override
    public void fillMcSnapShotBeanOtherInfo(McSnapshotBean mcSnapshotBean, BizEntityLoadProperty bizEntity, DynamicObject obj, boolean onlyCheck) {}

    /**
     * Dispatches on the entity type; any entity other than rule record or rule variable leaves the
     * bean unchanged.
     */
    @Override
    public void fillMcSnapShotBeanOtherInfo(McSnapshotBean mcSnapshotBean, BizEntityLoadProperty bizEntity, DynamicObject obj, boolean onlyCheck, Function<DynamicObject, Object> function) {
        if (BizEntityLoadProperty.RULE_RECORD == bizEntity) {
            ruleRecordFillMcSnapShotBeanOtherInfo(mcSnapshotBean, obj, onlyCheck, function);
        } else if (BizEntityLoadProperty.RULE_VARIABLE == bizEntity) {
            ruleVariableFillMcSnapShotBeanOtherInfo(mcSnapshotBean, obj, onlyCheck);
        }
    }

    /**
     * Copies each variable entry's sequence, dimension, variable number, variable text and JSON
     * into a DTO. With no entries it returns before any data is built.
     */
    public void ruleVariableFillMcSnapShotBeanOtherInfo(McSnapshotBean mcSnapshotBean, DynamicObject obj, boolean onlyCheck) {
        DynamicObjectCollection entryentityDynamicObjectCollection = obj.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryentityDynamicObjectCollection)) {
            return;
        }
        RuleVariableSnapshotDto ruleVariableSnapshotDto = new RuleVariableSnapshotDto();
        ruleVariableSnapshotDto.setTypeString(obj.getString("type"));
        ruleVariableSnapshotDto.setRuleVariableEntrySnapshotDtoList(new ArrayList<>(entryentityDynamicObjectCollection.size()));
        for (DynamicObject dynamicObject : entryentityDynamicObjectCollection) {
            RuleVariableEntrySnapshotDto ruleVariableEntrySnapshotDto = new RuleVariableEntrySnapshotDto();
            ruleVariableSnapshotDto.getRuleVariableEntrySnapshotDtoList().add(ruleVariableEntrySnapshotDto);
            ruleVariableEntrySnapshotDto.setSeqInteger(dynamicObject.getInt("seq"));
            ruleVariableEntrySnapshotDto.setDimensionIdLong(dynamicObject.getLong("dimension.id"));
            ruleVariableEntrySnapshotDto.setVariableNumberLong(dynamicObject.getLong("variablenumber.id"));
            ruleVariableEntrySnapshotDto.setVariableString(dynamicObject.getString("variable"));
            ruleVariableEntrySnapshotDto.setVariablejsonString(dynamicObject.getString("variablejson"));
        }

        SnapshotConfigInfo snapshotConfigInfo = new SnapshotConfigInfo();
        // Variable data is stored as origin data, while rule records use replace data, so the two
        // kinds are kept in different fields of SnapshotConfigInfo.
        snapshotConfigInfo.setOriginData(NewGzipUtils.compressToBase64(ruleVariableSnapshotDto));
        // In check-only mode the DTO is still built and compressed, which exercises the same
        // conversion, but the bean is not written.
        if (!onlyCheck) {
            mcSnapshotBean.setData(SerializationUtils.toJsonString(snapshotConfigInfo));
        }
    }

    /**
     * The function must return a RuleSnapshotDto for this row, or the cast fails. A null header in
     * that DTO fails on the next line.
     */
    public void ruleRecordFillMcSnapShotBeanOtherInfo(McSnapshotBean mcSnapshotBean, DynamicObject obj, boolean onlyCheck, Function<DynamicObject, Object> function) {
        RuleSnapshotDto replaceRuleSnapshotDto = (RuleSnapshotDto) function.apply(obj);
        EbBizruleset ebBizruleset = replaceRuleSnapshotDto.getEbBizruleset();
        SimpleObject bizDataInfo = new SimpleObject(ebBizruleset.getIdLong(), ebBizruleset.getNameString(), ebBizruleset.getNumberString());
        // Formula conditions are rebuilt for the selected view members and the rule's use scope,
        // and the result replaces the conditions stored in the snapshot DTO.
        List<FormulaCondition> replaceFormulaConditionList = ErpRuleFormpluginServiceInterface.getInstance()
                                                                                              .getReplaceFormulaConditionList(getModelCache(), getSelectedViewMembers(), bizDataInfo, ebBizruleset.getUsescopeString());
        replaceRuleSnapshotDto.setFormulaConditionList(replaceFormulaConditionList);
        SnapshotConfigInfo snapshotConfigInfo = new SnapshotConfigInfo();
        snapshotConfigInfo.setReplaceData(NewGzipUtils.compressToBase64(replaceRuleSnapshotDto));
        // The remark keeps a readable summary built from the row's name and formula display text
        // plus the main dimension's number.
        RuleRemarkPojo ruleRemarkPojo = new RuleRemarkPojo();
        ruleRemarkPojo.setNameString(obj.getString("name"));
        ruleRemarkPojo.setFormulashowString(obj.getString("formulashow"));
        Dimension dimension = getModelCache().getDimension(replaceRuleSnapshotDto.getEbBizruleset()
                                                                                 .getMaindimensionidLong());
        // If the main dimension is not in the model cache, the remark is stored without a
        // dimension number and no error is raised.
        if (dimension != null) {
            ruleRemarkPojo.setDimensionNumberString(dimension.getNumber());
        }
        // Data and remark are written together, and only outside check-only mode.
        if (!onlyCheck) {
            mcSnapshotBean.setData(SerializationUtils.toJsonString(snapshotConfigInfo));
            mcSnapshotBean.setRemark(NewGzipUtils.compressToBase64(ruleRemarkPojo));
        }
    }

    /**
     * Groups function rows by their fruleid column, so a rule without functions has no key in the
     * result.
     */
    public static Map<Long, List<EbRulefunction>> getEbRulefunctionMap(Collection<Long> ruleIdLongCollection, List<String> rulefunctionentityFieldStringList) {
        return OrmBuilder.clazz(EbRulefunction.class)
                         .field(rulefunctionentityFieldStringList.toArray(new String[0]))
                         .whereIn("fruleid", ruleIdLongCollection)
                         .toLongRowListMap("fruleid");
    }

    /**
     * Groups formula account rows by fruleid in the same way, so rules without account rows are
     * missing from the map.
     */
    public static Map<Long, List<EbBizruleformulaacc>> getEbBizruleformulaaccMap(Collection<Long> ruleIdLongCollection, List<String> bizrulesetaccFieldStringList) {
        return OrmBuilder.clazz(EbBizruleformulaacc.class)
                         .field(bizrulesetaccFieldStringList.toArray(new String[0]))
                         .whereIn("fruleid", ruleIdLongCollection)
                         .toLongRowListMap("fruleid");
    }

    /**
     * Maps each header row to its id. Collectors.toMap throws IllegalStateException if two rows
     * share an id.
     */
    public static Map<Long, EbBizruleset> getEbBizrulesetMap(Collection<Long> ruleIdLongCollection, List<String> ebBizrulesetFieldStringList) {
        return OrmBuilder.clazz(EbBizruleset.class)
                         .field(ebBizrulesetFieldStringList.toArray(new String[0]))
                         .whereIn("fid", ruleIdLongCollection)
                         .toRowList()
                         .stream()
                         .collect(Collectors.toMap(item -> item.getIdLong(), item -> item));
    }

    /**
     * Marks this service as the business-rule strategy.
     */
    @Override
    public EbStrategyEnum getStrategyEnum() {
        return EbStrategyEnum.BIZ_RULE;
    }
}
