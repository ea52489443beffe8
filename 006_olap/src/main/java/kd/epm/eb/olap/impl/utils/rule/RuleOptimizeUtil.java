/*
 * Narrows the member ranges a calculation rule has to run over, as maps from dimension number to
 * member numbers. optimizeByEntity splits the query range into chunks along one partition
 * dimension, lets the rule's parsed formula trim each chunk through a shared Evaluator, and merges
 * what survives. getTemplateRowRelation and getTemplateOptMap intersect the rule's range with each
 * area of the templates linked to the rule. The former also applies non-floating row member
 * relations, falls back to data-relation paging for large ranges, and drops repeated results.
 * Template member relations are cached by template id in a map the caller passes in, so repeated
 * calls can share it.
 */
package kd.epm.eb.olap.impl.utils.rule;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.template.TemplateMemberModel;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.utils.PageUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Triple;

public class RuleOptimizeUtil {

    private static final Log log = LogFactory.getLog(RuleOptimizeUtil.class);

    /**
     * Returns a new map and never the caller's. If the rule has no right-page members, it returns
     * a copy of queryMemberMap without analysis. Otherwise it returns the union of the ranges the
     * formula analysis keeps across all chunks, which is empty when every chunk is skipped.
     */
    public static Map<String, Set<String>> optimizeByEntity(IModelCacheHelper modelCache, Long dataSetId, Map<String, Set<String>> queryMemberMap,
              RuleDto ruleDto, int exePartition, String source) {

        if (MapUtils.isEmpty(ruleDto.getRightPageMembers())) {
            return new HashMap<>(queryMemberMap);
        }
        String formulaString = ruleDto.getFormulaString();
        Parse2RPN parse2RPN = new Parse2RPN(formulaString);
        parse2RPN.parse();
        // The cast requires the formula to parse to a binary expression; any other root expression
        // throws ClassCastException.
        BinaryExpr expr = (BinaryExpr) parse2RPN.getExpr();

        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(dataSetId);
        String[] dimensionNums = modelCache.getDimensionNums(dataSetId);
        String partDimension = SysDimensionEnum.Entity.getNumber();
        //找组织特征的维度，并判断维度的成员数量是否大于200，如果大于就换成成员数量最多的维度来并行，默认按照实体
        Set<String> entitySet = queryMemberMap.get(partDimension);
        //获取规则的切分维度
        Long mainDimensionId = ruleDto.getMainDimensionId();
        Dimension dimension = modelCache.getDimension(mainDimensionId);
        int maxSize = 0;
        // Switches away from entity when it has more than 200 members or is the rule's main
        // dimension. The replacement is the largest dimension with 1 to 200 members that is
        // neither budget period nor the main dimension. Example: Entity 500, Account 120, Product
        // 80 picks Account. If none qualifies, maxSize stays 0 and entity with its full set is
        // kept.
        if (entitySet.size() > 200 || (dimension != null && dimension.getNumber().equals(partDimension))) {
            log.info(ResManager.loadKDString("组织数量超过200个，请以另一个维度作为基准。", "ExecuteRuleServiceImpl_35", "epm-eb-formplugin", new Object[0]));
            //循环下其他维度
            for (Map.Entry<String, Set<String>> entry : queryMemberMap.entrySet()) {
                String dimNumber = entry.getKey();
                int size = entry.getValue().size();
                if (size <= 200 && !SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)
                        && (dimension == null || !dimension.getNumber().equals(dimNumber))) {
                    if (size > maxSize) {
                        maxSize = size;
                        partDimension = dimNumber;
                        entitySet = entry.getValue();
                    }
                }
            }
        }
        //传进去的维度是计算的维度
        Evaluator evaluator = new Evaluator(partDimension, ruleDto, modelCache, dimensionNums, dataSet);
        evaluator.setBpMemberYearMap(modelCache.getBpMemberYearMap());
        //套入公式按照维度二优化
        List<Map<String, Set<String>>> returnCollection = Lists.newArrayListWithExpectedSize(entitySet.size());
        List<List<String>> entitypartition;
        // Members are split into at most exePartition chunks. For example, 250 members with
        // exePartition 8 gives a page size of 250/8+1 = 32, which yields 8 chunks. When the set is
        // empty, a partition size of 1 yields no chunks.
        if (entitySet.size() > exePartition) {
            int pageSize = entitySet.size() / exePartition + 1;
            entitypartition = Lists.partition(new ArrayList<>(entitySet), pageSize);
        } else {
            // With at most exePartition members, all of them go into one chunk; for example, 5
            // members with exePartition 8 give a single chunk of 5.
            entitypartition = Lists.partition(new ArrayList<>(entitySet), Math.max(1, entitySet.size()));
        }
        for (List<String> entitys : entitypartition) {
            // The one evaluator is reused for every chunk, so it is reset before each chunk is
            // analyzed.
            evaluator.clearCollect();
            // Shallow copy: every dimension keeps the set from queryMemberMap except the partition
            // dimension, which is replaced by this chunk's members.
            Map<String, Set<String>> partEntityMap = Maps.newHashMap(queryMemberMap);
            partEntityMap.put(partDimension, Sets.newHashSet(entitys));

            Map<String, Set<String>> hasTrimMap;
            // Dependency-source queries analyze only the right-hand side of the formula; all other
            // sources analyze the whole expression.
            if (RuleExecuteTypeEnum.DEPEN.getType().equals(source)) {
                //取字段依赖关系魔方的查询时，取右边的公式优化
                hasTrimMap = expr.getRight().analyzeRange(partEntityMap, evaluator);
            } else {
                hasTrimMap = expr.analyzeRange(partEntityMap, evaluator);
            }
            // 无法分析出范围时，规则默认需要计算
            if (hasTrimMap == null) {
                returnCollection.add(partEntityMap);
                continue;
            }
            // An empty result means the formula reaches nothing in this chunk, so the chunk adds
            // nothing. A result whose only key is "ignore" is skipped in the same way.
            if (hasTrimMap.isEmpty()) {
                continue;
            }
            if (hasTrimMap.size() == 1 && "ignore".equals(hasTrimMap.entrySet().iterator().next().getKey())) {
                continue;
            }
            RuleFunctionUtils.removeNotCalcMembers(hasTrimMap);
            returnCollection.add(hasTrimMap);
        }

        // If every chunk was skipped, the merge loop does not run and an empty map is returned.
        Map<String, Set<String>> unionMap = Maps.newHashMapWithExpectedSize(queryMemberMap.size());
        for (Map<String, Set<String>> sub : returnCollection) {
            kd.epm.eb.common.utils.MapUtils.mergeMap(sub, unionMap);
        }
        return unionMap;
    }

    /**
     * 根据模板，获取规则的计算区域及成员关系
     * @param templateMap  模板的规则和模板关系
     * @param executeRule   规则
     * @param calcMemberInfo  规则的计算范围
     * @param currTemplateId 模板id
     * @param templateMemberModelMap 模版的成员关系
     *  @param bpMemberYearMap 年和版本的对应关系
     * @return  三元素 成员范围+关系维度+关系行
     */
    public static List<Triple<Map<String, Set<String>>, List<String>, List<String[]>>> getTemplateRowRelation(Map<Long, Set<Long>> templateMap
            , RuleDto executeRule, Map<String, Set<String>> calcMemberInfo, Long currTemplateId, Map<Long, TemplateMemberModel> templateMemberModelMap
    , IModelCacheHelper modelCache, Map<String, String> bpMemberYearMap){

        // Each triple holds a member range, the relation dimensions, and relation rows. Its middle
        // and right parts come from PageUtil for floating areas and unlinked rules.
        List<Triple<Map<String, Set<String>>, List<String>, List<String[]>>> olapRelationList = new ArrayList<>(10);
        //获取规则关联的模板
        Set<Long> templateIds = templateMap.get(executeRule.getId());
        //传进来模板id 方便获取某一个模板的时候使用
        if (currTemplateId != null && currTemplateId > 0 ){
            // A positive currTemplateId replaces the linked templates with that single template,
            // even if the rule is not linked to it.
            templateIds = Sets.newHashSet(currTemplateId);
        }

        // With no templates, the whole calculation range is paged once, so the result has exactly
        // one triple.
        if (CollectionUtils.isEmpty(templateIds)){
            log.info(executeRule.getNumber() + "：规则没关联到模版");
            Triple<Map<String, Set<String>>, List<String>, List<String[]>> olapRelation = PageUtil.getOlapRelationPage( calcMemberInfo, executeRule, modelCache, 1, bpMemberYearMap );
            olapRelationList.add(olapRelation);
        }else {
            log.info(executeRule.getNumber() + "，关联模版:" + templateIds);
            for (Long templateId : templateIds){
                // 获取模板的成员关系
                TemplateMemberModel memberRel = getTempateInfo(templateMemberModelMap, modelCache, templateId);
                List<TemplateMemberModel.AreaMemberRel> areaMemberRelList = memberRel.getAreaMemberRelList();
                for (TemplateMemberModel.AreaMemberRel area : areaMemberRelList){

                    Map<String, Set<String>> exeMap = Maps.newHashMapWithExpectedSize(calcMemberInfo.size());
                    // exeMap starts from the rule's range for each area and is then narrowed only
                    // by that area.
                    kd.epm.eb.common.utils.MapUtils.mergeMap(calcMemberInfo, exeMap);

                    //判断exemap中维度的成员，是否在模板内
                    Map<String,Set<String>>areaMap =new HashMap<>(10);
                    areaMap.putAll(memberRel.getPageMember());
                    areaMap.putAll(memberRel.getViewMember());
                    // Later puts win, so for a dimension set at several levels the area's
                    // row/column members override the view members, which override the page
                    // members.
                    areaMap.putAll(area.getRowColMember());

                    boolean isCalc=true;
                    for (Map.Entry<String,Set<String>> entry:exeMap.entrySet()) {
                        String dim=entry.getKey();

                        if (memberRel.getVarDimSet().contains(dim)){
                            // 变量维度中含有一个动态成员
                            continue;
                        }

                        Set<String> memSet = entry.getValue();
                        Set<String> areaSet = areaMap.get(dim);

                        if (CollectionUtils.isEmpty(areaSet)){
                            // 模板中未限定该维度
                            continue;
                        }
                        // Narrows the range in place. An empty intersection on any single
                        // dimension rules the whole area out.
                        memSet.retainAll(areaSet);
                        if (memSet.isEmpty()){
                            isCalc=false;
                            break;
                        }
                    }
                    if (!isCalc ){
                        log.info("与模版区域范围无交集，不计算："+templateId);
                        continue;
                    }
                    // A floatOnWhere of -1 marks a non-floating area. Floating areas page their
                    // whole narrowed range through PageUtil without row relations.
                    boolean isFloat = area.getFloatOnWhere() != -1;
                    if (isFloat){
                        log.info(executeRule.getNumber() + "-浮动模版" + templateId );
                        Triple<Map<String, Set<String>>, List<String>, List<String[]>> olapRelation  = PageUtil.getOlapRelationPage( exeMap, executeRule, modelCache, 1, bpMemberYearMap );
                        olapRelationList.add(olapRelation);
                    }else {
                        log.info( executeRule.getNumber() + "-非浮动模版：" + templateId + ",区域："  + area.getAreaIndex());
                        List<String> rowMemberRelDims = area.getRowMemberRelDims();
                        List<String[]> rowMemberRelList = area.getRowMemberRelList();
                        // A non-floating area without relation dimensions adds no triple.
                        if (CollectionUtils.isNotEmpty(rowMemberRelDims)){
                            List<String[]> rowRelList = Lists.newArrayListWithExpectedSize(rowMemberRelList.size());
                            for (String[] row : rowMemberRelList){
                                boolean contain = true;
                                for (int index = 0; index < row.length; index++){
                                    // A relation row is kept only if each member lies in exeMap's
                                    // set for the dimension at the same index. Every relation
                                    // dimension must therefore be present in exeMap.
                                    if (!exeMap.get(rowMemberRelDims.get(index)).contains(row[index])){
                                        contain = false;
                                        break;
                                    }
                                }
                                if (contain){
                                    rowRelList.add(row);
                                }
                            }

                            //去重
                            rowRelList = rowRelList.stream().collect(Collectors.collectingAndThen(Collectors.toMap(Arrays::toString,
                                    e -> e, (e1, e2) -> e1), map -> new ArrayList<>(map.values())));

                            // Duplicate rows were removed by comparing their Arrays.toString text
                            // and keeping the first. The surviving order follows the HashMap's
                            // values, not the template order.
                            if (rowRelList.isEmpty()){
                                log.info("成员关系为空，不计算");
                                continue;
                            }
                            //套入关系到范围中
                            Map<String, Set<String>> relMap = kd.epm.eb.common.utils.MapUtils.relRowToMap(rowRelList, rowMemberRelDims);
                            // 会覆盖之前的范围
                            exeMap.putAll(relMap);
                            //剔除掉关系的维度
                            Map<String, Set<String>> excludeRelDimMap = new HashMap<>(exeMap);
                            // Removing the relation dimensions leaves the dimensions whose members
                            // combine freely with each relation row.
                            rowMemberRelDims.forEach(excludeRelDimMap::remove);
                            //组合数超过100万时，使用数据关系进一步优化
                            BigInteger mapSum = kd.epm.eb.common.utils.MapUtils.calcDescartes(excludeRelDimMap);
                            BigInteger calcCnt = mapSum.multiply(BigInteger.valueOf(rowRelList.size()));
                            // The estimated cell count is the Cartesian product of the free
                            // dimensions times the number of relation rows. Example: free
                            // dimensions of 100 and 50 members give 5,000; with 300 rows that is
                            // 1,500,000, which is over 1,000,000 and triggers paging. Exactly
                            // 1,000,000 does not trigger it.
                            if (BigInteger.valueOf(1000000).compareTo(calcCnt) < 0){
                                log.info("模版范围交出来的范围大于100万，使用数据关系优化");
                                Triple<Map<String, Set<String>>, List<String>, List<String[]>> olapRelation  = PageUtil.getOlapRelationPage( exeMap, executeRule, modelCache, 1, bpMemberYearMap );
                                //判断优化处理的范围是在模板中的
                                boolean retain = true;
                                for (Map.Entry<String,Set<String>> entry:excludeRelDimMap.entrySet()) {
                                    String dim=entry.getKey();
                                    Set<String> memSet = entry.getValue();
                                    // Only the paged range is used, not its relation parts. A
                                    // dimension missing from that range counts as empty and rules
                                    // the area out.
                                    Set<String> optSet=olapRelation.getLeft().computeIfAbsent(dim, (v) -> Collections.emptySet());
                                    // excludeRelDimMap is a shallow copy, so its sets are the same
                                    // objects exeMap holds and this retainAll narrows exeMap as
                                    // well.
                                    memSet.retainAll(optSet);
                                    if (memSet.isEmpty()){
                                        retain=false;
                                        break;
                                    }
                                }
                                if (!retain){
                                    log.info("模版范围交出来的范围与数据关系优化处理的范围无交集，不计算");
                                    continue;
                                }
                                exeMap.putAll(excludeRelDimMap);
                            }
                            // Prepends a header row of the relation dimensions' short numbers at
                            // index 0. The logged row count therefore includes this header.
                            rowRelList.add(0, rowMemberRelDims.stream().map(e -> modelCache.getDimension(e).getShortNumber()).toArray(String[]::new));

                            log.info( "成员关系维度【" + rowMemberRelDims + "】，成员关系数量：" + rowRelList.size());
                            olapRelationList.add(Triple.of( exeMap, rowMemberRelDims, rowRelList));
                        }
                    }

                }
            }
        }
        //去重
        List<Triple<Map<String, Set<String>>, List<String>, List<String[]>>> distinctList = new ArrayList<>(olapRelationList.size());
        // A triple is added only if it differs from every triple already kept. It matches a kept
        // triple when the relation dimensions are equal, both row lists are non-null with the same
        // size, and each of its member sets is a subset of the kept set for that dimension. Row
        // contents are not compared. Example: a kept Account {a,b} absorbs a later Account {a},
        // but a later {a,b,c} is kept alongside it.
        for (int i = 0; i < olapRelationList.size(); i++){
            Triple<Map<String, Set<String>>, List<String>, List<String[]>> obj = olapRelationList.get(i);
            if (distinctList.isEmpty()){
                distinctList.add(obj);
                continue;
            }
            int diffCnt = 0;
            for (Triple<Map<String, Set<String>>, List<String>, List<String[]>> distinctObj : distinctList){
                boolean diff = true;
                if (distinctObj.getMiddle().equals(obj.getMiddle()) && distinctObj.getRight() != null && obj.getRight() != null && obj.getRight().size() == distinctObj.getRight().size()){
                    boolean memDiff = false;
                    for (Map.Entry<String, Set<String>> entry : obj.getLeft().entrySet()){
                        Set<String> objMemSet = entry.getValue();
                        Set<String> distinctMemSet = distinctObj.getLeft().get(entry.getKey());
                        // A dimension present in only one of the two ranges does not make them
                        // differ.
                        if (objMemSet != null && distinctMemSet != null && !Sets.difference(objMemSet, distinctMemSet).isEmpty()){
                            memDiff = true;
                            break;
                        }
                    }
                    if (!memDiff){
                        diff = false;
                    }
                }
                if (diff){
                    diffCnt++;
                }
            }
            // The triple is new only when it differed from every kept triple.
            if (diffCnt == distinctList.size()){
                distinctList.add(obj);
            }
        }

        return distinctList;

    }

    /**
     * 根据模板，优化范围
     * @param templateMap  模板的规则和模板关系
     * @param executeRule   规则
     * @param calcMemberInfo  规则的计算范围
     * @param templateMemberModelMap 模版的成员关系
     * @return 多个经过优化的规则计算范围
     */
    public static List<Map<String, Set<String>>> getTemplateOptMap(Map<Long, Set<Long>> templateMap
            , RuleDto executeRule, Map<String, Set<String>> calcMemberInfo, Map<Long, TemplateMemberModel> templateMemberModelMap
    , IModelCacheHelper modelCache){

        // Returns one narrowed range per template area that intersects the rule's range. Unlike
        // getTemplateRowRelation, it does not page and ignores row relations. With no linked
        // templates it returns an empty list rather than the whole range.
        List<Map<String, Set<String>>> optList = new ArrayList<>(10);
        //获取规则关联的模板
        Set<Long> templateIds = templateMap.get(executeRule.getId());
        if (CollectionUtils.isEmpty(templateIds)){
            log.info(executeRule.getNumber() + "：规则没关联到模版");
        }else {
            log.info(executeRule.getNumber() + "，关联模版:" + templateIds);
            for (Long templateId : templateIds){
                // 获取模板的成员关系
                TemplateMemberModel memberRel = getTempateInfo(templateMemberModelMap, modelCache, templateId);
                List<TemplateMemberModel.AreaMemberRel> areaMemberRelList = memberRel.getAreaMemberRelList();

                for (TemplateMemberModel.AreaMemberRel area : areaMemberRelList){

                    Map<String, Set<String>> exeMap = Maps.newHashMapWithExpectedSize(calcMemberInfo.size());
                    kd.epm.eb.common.utils.MapUtils.mergeMap(calcMemberInfo, exeMap);
                    //判断exemap中维度的成员，是否在模板内
                    Map<String,Set<String>>areaMap =new HashMap<>(10);
                    areaMap.putAll(memberRel.getPageMember());
                    areaMap.putAll(memberRel.getViewMember());
                    areaMap.putAll(area.getRowColMember());


                    boolean isCalc=true;
                    for (Map.Entry<String,Set<String>> entry:exeMap.entrySet()) {
                        String dim=entry.getKey();

                        if (memberRel.getVarDimSet().contains(dim)){
                            // 变量维度中含有一个动态成员
                            continue;
                        }

                        Set<String> memSet = entry.getValue();
                        Set<String> areaSet = areaMap.get(dim);

                        if (CollectionUtils.isEmpty(areaSet)){
                            // 模板中未限定该维度
                            continue;
                        }
                        // Narrows exeMap's set in place. The area is dropped if any one
                        // dimension's intersection is empty.
                        memSet.retainAll(areaSet);
                        if (memSet.isEmpty()){
                            isCalc=false;
                            break;
                        }
                    }

                    if (isCalc){
                        optList.add(exeMap);
                    }
                }
            }
        }
        return optList;
    }

    /**
     * 获取模板的信息（缓存到传入的map中，防止反复取）
     */
    private static TemplateMemberModel getTempateInfo(Map<Long, TemplateMemberModel> templateMemberModelMap, IModelCacheHelper modelCache, Long templateId) {
        // Calls the template service's getMemberRel with the model id and template id only on a
        // cache miss. A null result is not stored by computeIfAbsent, so the next call for that
        // template asks the service again.
        return templateMemberModelMap.computeIfAbsent(templateId, (v) -> (TemplateMemberModel) DispatchServiceHelper.invokeBizService("epm", "eb", "TemplateService", "getMemberRel", new Object[]{modelCache.getModelobj().getId(), templateId}));
    }
}
