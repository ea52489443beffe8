/*
 * Syncs the platform's operation rule sets for three budget rules (requestBudget, returnBudget,
 * closeBudget) with the operations configured in enabled budget control process schemes, and
 * reports bills whose configured operations are not all registered. loadBizRules builds the wanted
 * state as bill entity → rule → operation keys, and loadBosRule reads the platform's current state
 * as entity → rule → operation key → entry id. updateOpBizRule loads both maps before opening a
 * new transaction, deletes the three rule sets for every entity the platform already has, then
 * saves the wanted ones. An entity that is on the platform but in no enabled scheme is therefore
 * deleted and not recreated. checkOperation compares the same two maps without writing anything.
 */
package kd.epm.eb.common.utils;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.OpBizRuleSetServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 操作业务规则集合工具类
 */
public class OpBizRuleUtils {

    private static final Log log = LogFactory.getLog(OpBizRuleUtils.class);

    /**
     * Passing null makes both loaders skip entity filtering, so every bill found in the schemes
     * and the platform is synchronized.
     */
    public static void updateOpBizRule()
    {
        updateOpBizRule(null);
    }

    /**
     * 同步业务对象操作 <br>
     * 从控制过程方案中获取业务对象的操作 <br>
     * 同步业务规则集合的操作 <br>
     * @param entityNumbers 需要同步的业务对象范围，如果为空为全量同步
     */
    public static void updateOpBizRule(Set<String> entityNumbers)
    {
        // 1. 这只满足条件的业务规则
        Map<String, Map<String, Set<String>>> bizRuleMap = loadBizRules(entityNumbers);

        // 2. 获取平台已有的业务规则
        Map<String, Map<String, Map<String, Long>>> bosRuleMap = loadBosRule(entityNumbers);

        // 3. 更新
        PlatUtil.executeWithTXNew(tx->{

            /** 移除 */
            removeOpRuleSet(bosRuleMap);

            /** 添加 **/
            upOpRuleSet(bizRuleMap);
        });

        // Runs only after the transaction block returns normally, because executeWithTXNew
        // rethrows any failure before this line is reached.
        CacheServiceHelper.updateProcessByControl();
    }

    /**
     * Returns bill entity → rule name → set of operation keys. Only a null filter means "all
     * entities"; an empty set matches no row and yields an empty map.
     */
    private static Map< String, Map<String, Set<String>> > loadBizRules(Set<String> entityNumbers)
    {
        String entityNumber = null;


        // key-业务对象名称，value2-map
        Map< String, Map<String, Set<String>> > bizRuleMap = new HashMap<>();
        // key-规则，value2-操作集合
        Map<String, Set<String>> ruleMap = null;
        // 操作集合
        Set<String> operSet = null;

        // 过程控制方案中的操作 ，根据启用过滤
        QFBuilder builder = new QFBuilder();
        // Only enabled schemes contribute operations.
        builder.add(new QFilter("enable", "=", '1'));

        // The fields are entry-level, so each returned row is one scheme entry. A bill that
        // appears in several entries or schemes has its operations merged into the same sets.
        String fields = "entryentity.id, entryentity.bill.fieldtable, " +
                "entryentity.takeoperation, entryentity.runoperation, entryentity.returnoperation, entryentity.clearoperation";
        DynamicObjectCollection rules = QueryServiceHelper.query("eb_bgcontrolprocess", fields, builder.toArrays() );
        for (DynamicObject rule : rules)
        {
            // next:业务单据
            entityNumber = rule.getString("entryentity.bill.fieldtable") ;
            if (entityNumbers != null && !entityNumbers.contains(entityNumber)) {
                continue;
            }
            // If the filter is null and a row's bill field is null, getRuleMap throws
            // NullPointerException and the whole load fails. An entity also gets a rule map here
            // even when none of its four operation fields is filled.
            ruleMap = getRuleMap(bizRuleMap, entityNumber) ;

            // next 业务操作
            if (StringUtils.isNotEmpty(rule.getString("entryentity.takeoperation"))){
                // Full-width commas are normalized before splitting. For example, "save，submit ,
                // audit" becomes "save,submit , audit" and is stored as save, submit and audit
                // after trimming.
                String replace = rule.getString("entryentity.takeoperation").replace("，", ",");
                String[] opers = replace.split(",") ;
                if(opers != null){
                    // Take operations are filed under requestBudget.
                    operSet = getOpers( ruleMap, "requestBudget") ;
                    for(String operation : opers){
                        operSet.add(operation.trim()) ;
                    }
                }
            }
            if (StringUtils.isNotEmpty(rule.getString("entryentity.runoperation"))){
                String replace = rule.getString("entryentity.runoperation").replace("，", ",");
                String[] opers = replace.split(",") ;
                if(opers != null){
                    // Run operations share the requestBudget set with take operations, so a key
                    // listed in both appears once.
                    operSet = getOpers( ruleMap, "requestBudget") ;
                    for(String operation : opers){
                        operSet.add(operation.trim()) ;
                    }
                }
            }
            if (StringUtils.isNotEmpty(rule.getString("entryentity.returnoperation"))){
                String replace = rule.getString("entryentity.returnoperation").replace("，", ",");
                String[] opers = replace.split(",") ;
                if(opers != null){
                    // Return operations are filed under closeBudget.
                    operSet = getOpers( ruleMap, "closeBudget") ;
                    for(String operation : opers){
                        operSet.add(operation.trim()) ;
                    }
                }
            }
            if (StringUtils.isNotEmpty(rule.getString("entryentity.clearoperation"))){
                String replace = rule.getString("entryentity.clearoperation").replace("，", ",");
                String[] opers = replace.split(",") ;
                if(opers != null){
                    // Clear operations are filed under returnBudget.
                    operSet = getOpers( ruleMap, "returnBudget") ;
                    for(String operation : opers){
                        operSet.add(operation.trim()) ;
                    }
                }
            }
        }

        return bizRuleMap ;
    }

    /**
     * Get-or-create: it returns the entity's rule map and inserts an empty one on first use, so
     * callers can add to it directly.
     */
    private static Map<String, Set<String>> getRuleMap(Map<String, Map<String, Set<String>>> bizRuleMap, String bizObj)
    {
        if( bizRuleMap == null || bizObj == null ){
            throw new NullPointerException("rule or operation is null.") ;
        }

        Map<String, Set<String>> ruleMap = bizRuleMap.get(bizObj) ;
        if(ruleMap == null){
            ruleMap = new HashMap<>() ;
            bizRuleMap.put(bizObj, ruleMap) ;
        }

        return ruleMap ;
    }

    /**
     * Same get-or-create pattern one level down: it returns the operation set for a rule name and
     * creates it on first use.
     */
    private static Set<String> getOpers(Map<String, Set<String>> ruleMap, String rule)
    {
        if( ruleMap == null || rule == null ){
            throw new NullPointerException("rule or operation is null.") ;
        }

        Set<String> operSet = ruleMap.get(rule) ;
        if(operSet == null){
            operSet = new HashSet<>() ;
            ruleMap.put(rule, operSet) ;
        }

        return operSet ;
    }


    /**
     * 加载规定业务对象范围内的平台业务规则
     * @param entityNumbers 规定的业务对象范围，为空时不限范围
     */
    private static Map< String, Map<String, Map<String, Long>> > loadBosRule(Set<String> entityNumbers)
    {
        String entityNumber = null;


        // key-业务对象名称，value2-map
        Map< String, Map<String, Map<String, Long>> > bosRuleMap = new HashMap<>();
        // key-规则，value2-操作集合
        Map<String, Map<String, Long>> ruleMap = null;
        Map<String, Long> operMap = null;

        // 1. 查询业务操作规则，只需要几个预算操作即可。
        Set<String> types = new HashSet<>();
        types.add("requestBudget");
        types.add("returnBudget");
        types.add("closeBudget");

        QFBuilder builder = new QFBuilder();
        // Restricts the query to the three budget rule names that loadBizRules can produce.
        builder.add(new QFilter("opbizrule", "in", types));
        // Each row is one operation entry of a platform rule set. objecttype is the entity, and
        // opbizrule is the rule name.
        DynamicObjectCollection opRules =
                QueryServiceHelper.query("bos_opbizruleset",
                        "opbizrule, objecttype, entryentity.id, entryentity.operationkey", builder.toArrays() );
        for (DynamicObject opRule : opRules)
        {
            entityNumber = opRule.getString("objecttype") ;
            if (entityNumbers !=null && !entityNumbers.contains(entityNumber)) {
                continue;
            }
            // Builds the nested maps lazily, just as loadBizRules does.
            ruleMap = bosRuleMap.get(entityNumber) ;
            if(ruleMap == null){
                ruleMap = new HashMap<>() ;
                bosRuleMap.put(entityNumber, ruleMap) ;
            }

            operMap = ruleMap.get(opRule.getString("opbizrule"));
            if(operMap == null){
                operMap = new HashMap<>() ;
                ruleMap.put(opRule.getString("opbizrule"), operMap) ;
            }
            // Maps operation key to entry id. If the same key occurs twice under one entity and
            // rule, the later row's id wins.
            operMap.put(opRule.getString("entryentity.operationkey"), opRule.getLong("entryentity.id") );
        }

        return bosRuleMap ;
    }

    /**
     * Saves one rule set per entity and rule pair. Pairs with no operations are skipped, so a rule
     * that was deleted earlier stays absent instead of being saved empty.
     */
    private static void upOpRuleSet( Map<String, Map<String, Set<String>>> bizRuleMap)
    {


        if( bizRuleMap == null || bizRuleMap.isEmpty() ){
            return ;
        }

        String entityNumber = null;
        String rule = null;
        Map<String, Set<String>> ruleMap = null;
        Set<String> opers = null;

        Map.Entry<String, Map<String, Set<String>>> entry = null ;
        Map.Entry<String, Set<String>> sEntry = null ;
        for(Iterator<Map.Entry<String, Map<String, Set<String>>>> iter = bizRuleMap.entrySet().iterator(); iter.hasNext();){

            entry = iter.next() ;

            entityNumber = entry.getKey() ;
            ruleMap = entry.getValue() ;


            for(Iterator<Map.Entry<String, Set<String>>> sIter = ruleMap.entrySet().iterator(); sIter.hasNext() ; ) {
                sEntry = sIter.next();

                rule = sEntry.getKey() ;
                opers = sEntry.getValue() ;
                if(entityNumber == null || rule == null || opers == null || opers.isEmpty()){
                    continue ;
                }
                // The set is copied into a new list because the save call takes a list. The order
                // of operations in it is whatever the HashSet yields.
                OpBizRuleSetServiceHelper.saveOpBizRuleSet( entityNumber, rule, new ArrayList<>(opers) );
            }
        }
    }

    /**
     * For each entity key, it deletes all three rule names, even those the platform map did not
     * contain for that entity.
     */
    private static void removeOpRuleSet( Map<String, Map<String, Map<String, Long>> > bosRuleMap ){

        if( bosRuleMap == null || bosRuleMap.isEmpty() ){
            return ;
        }

        String entityNumber = null;

        for( Iterator<Map.Entry<String, Map<String, Map<String, Long>>>> iter = bosRuleMap.entrySet().iterator(); iter.hasNext() ;){

            entityNumber =  iter.next().getKey() ;

            OpBizRuleSetServiceHelper.deleteOpBizRuleSet(entityNumber, "requestBudget") ;
            OpBizRuleSetServiceHelper.deleteOpBizRuleSet(entityNumber, "returnBudget") ;
            OpBizRuleSetServiceHelper.deleteOpBizRuleSet(entityNumber, "closeBudget") ;
        }
    }


    /**
     * 校验业务规则中的操作是否都注册到平台中
     * 报错不影响执行
     * @param entityNumber 业务对象编码
     */
    public static String checkOperation(String entityNumber)
    {
        // A blank entity number means nothing to check, which is reported the same way as success:
        // null.
        if(StringUtils.isEmpty(entityNumber)){
            return null ;
        }

        Set<String> entityNumbers = new HashSet<>() ;
        entityNumbers.add(entityNumber) ;

        return checkOperation( entityNumbers ) ;
    }


    /**
     * 校验业务规则中的操作是否都注册到平台中
     * 报错不影响执行
     * @param entityNumbers 业务对象编码范围
     * @return 提示信息
     */
    public static String checkOperation(Set<String> entityNumbers)
    {
        if(entityNumbers == null || entityNumbers.isEmpty() ){
            return null ;
        }

        // 获取操作规则
        Map<String, Map<String, Set<String>>> bizRules = loadBizRules(entityNumbers) ;
        if(bizRules == null ||  bizRules.isEmpty() ) {
            return null ;
        }

        // 获取平台操作服务
        Map< String, Map<String, Map<String, Long> > > bosRules = loadBosRule(entityNumbers) ;

        String entityNumber = null ;
        String budgetOperation = null ;
        String billOperation = null ;

        Map<String, Set<String>> budgetOperBiz = null ;
        Map<String, Map<String, Long>> budgetOperBos = null ;

        // A linked set drops duplicate entities and keeps them in the order they first failed,
        // which fixes their order in the message.
        Set<String> failNumbers = Sets.newLinkedHashSet();
        for( Map.Entry<String, Map<String, Set<String>>> entityEntry : bizRules.entrySet()){

            entityNumber = entityEntry.getKey() ;
            budgetOperBiz = entityEntry.getValue() ;
            if( budgetOperBiz == null || budgetOperBiz.isEmpty() ){
                continue ;
            }

            budgetOperBos = bosRules.get(entityNumber) ;
            // If a bill has configured operations but no registered rule set at all, it fails
            // outright.
            if( budgetOperBos == null || budgetOperBos.isEmpty() ) {
                failNumbers.add(entityNumber) ;
                continue ;
            }

            for(Map.Entry<String, Set<String>> budgetOperEntry : budgetOperBiz.entrySet()){

                budgetOperation = budgetOperEntry.getKey() ;
                if( budgetOperEntry.getValue() == null || budgetOperEntry.getValue().isEmpty() ){
                    continue ;
                }
                // The scheme uses a rule that the platform has not registered for this bill. The
                // break stops checking this bill's other rules once it has failed.
                if( budgetOperBos.get(budgetOperation) == null ){
                    failNumbers.add(entityNumber) ;
                    break ;
                }

                // After removing the registered keys, only unregistered operations remain. For
                // example, a requestBudget set of {save, submit} with registered {save} leaves
                // {submit}, so the bill fails.
                budgetOperEntry.getValue().removeAll( budgetOperBos.get(budgetOperation).keySet() ) ;
                if( !budgetOperEntry.getValue().isEmpty() ){
                    failNumbers.add(entityNumber) ;
                    break ;
                }
            }
        }

        if(!failNumbers.isEmpty()){
            // The choice depends on how many entities were asked about, not how many failed. A
            // single-entity check gets the message without entity numbers.
            if( entityNumbers.size() == 1){
                return ResManager.loadKDString("单据的控制过程方案配置的操作与操作服务注册的操作不一致，请检查。",
                        "OpBizRuleUtils_01",
                        "epm-eb-common") ;
            }

            // Arrays.toString renders the failed entities as "[a, b]" in place of the %1
            // placeholder.
            return ResManager.loadResFormat("单据%1的控制过程方案配置的操作与操作服务注册的操作不一致，请检查。",
                    "OpBizRuleUtils_02",
                    "epm-eb-common",
                    Arrays.toString(failNumbers.toArray())) ;
        }

        // Null means every checked bill's configured operations are registered.
        return null ;
    }

}
