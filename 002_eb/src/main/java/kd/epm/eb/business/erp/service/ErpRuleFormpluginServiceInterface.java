/*
 * Declares rule-parsing and rule-copying operations whose implementation lives in a separate
 * class, named by a constant and created by ErpRuleFormpluginServiceFactory. Callers reach it
 * through the static getInstance, which delegates to that factory's single shared object.
 */
package kd.epm.eb.business.erp.service;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.business.erp.dto.ErpRuleConsumerPojo;
import kd.epm.eb.business.erp.dto.ErpRuleParseDto;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.dto.RuleRemarkPojo;
import kd.epm.eb.business.erp.dto.RuleSnapshotDto;
import kd.epm.eb.business.erp.dto.receive.ErpMappingRelationInsertPojo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.orm.EbPeriodvariable;
import kd.epm.eb.common.pojo.DbBatchCorePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;

public interface ErpRuleFormpluginServiceInterface {

    /**
     * Must name a class with a public no-argument constructor that implements this interface,
     * because the factory loads it with Class.forName and newInstance; a wrong name makes the
     * factory's class initialization fail.
     */
    public static final String IMPL_CLASS_NAME_STRING = "kd.epm.eb.formplugin.erp.service.ErpRuleFormpluginService";



    /**
     * The first call triggers the factory's static initialization, so a class-loading failure
     * surfaces here.
     */
    public static ErpRuleFormpluginServiceInterface getInstance() {
        return ErpRuleFormpluginServiceFactory.getInstance();
    }

    /**
     * 获取公式对应的维度成员集合
     */
    public Map<String,Map<Long,Set<Long>>> parseMemberMap(Long eb_costrule, Long extend,Set<Long> formulaIdSet);

    /**
     * This overload takes its filtering as caller-supplied callbacks: a function over id sets, a
     * predicate over rule rows and strings, and a consumer of ErpRuleConsumerPojo. The next
     * overload takes a prepared context, member map and cache instead.
     */
    public ErpRuleParseDto getErpRuleParseDto(Long modelId, Long rulePerm, Set<Long> formulaIdSet, Function<Set<Long>,Set<Long>> excludeNumbers, BiPredicate<RuleManageRowPojo, String> ruleManageRowPojoPredicate, Consumer<ErpRuleConsumerPojo> updateScopePojoConsumer);

    public ErpRuleParseDto getErpRuleParseDto(DisSchemeContext context, Map<String,Map<Long,Set<Member>>> memberMap, IModelCacheHelper cacheHelper);

    List<String> getNewRuleNumberStringList(Long oldCostRuleId, List<String> oldRuleNumberList);

    /**
     * Being void, it reports only through changes to its arguments.
     */
    void buildDbBatchCorePojo(ReceiveSchemeContext receiveSchemeContext, Map<String, DbBatchCorePojo> businessKeyDbBatchCorePojoMap, RuleSnapshotDto ruleSnapshotDto, ErpMappingRelationInsertPojo mappingPojo, Long costRuleId, RuleRemarkPojo cacheIdRuleRemarkPojoMap);

    /**
     * The returned predicate has the same type as the predicate parameter of the callback-based
     * getErpRuleParseDto, so it can be passed there.
     */
    BiPredicate<RuleManageRowPojo, String> getRuleManageRowPojoPredicate(IModelCacheHelper cacheHelper, Map<String, Map<Long, Set<Member>>> memberMap, List<EbPeriodvariable> periodVariables, Map<Long,Map<String, Long>> variableIdMap, Map<String, RangeEnum> rangeEnumMap);
    
	List<FormulaCondition> getReplaceFormulaConditionList(IModelCacheHelper cacheHelper, Map<String, Map<Long, Set<Member>>>memberMap, SimpleObject simpleObject,String formulaStr);
}
