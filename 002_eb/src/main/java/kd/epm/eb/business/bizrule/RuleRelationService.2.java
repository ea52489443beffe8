package kd.epm.eb.business.bizrule;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.business.template.entity.TemplateTaskDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleRelationEnum;
import kd.epm.eb.common.rule.relation.pojo.TemplateTaskMemberDto;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.log.EpmLogFactory;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.BooleanUtils;

public class RuleRelationService {
    private final static Log log = EpmLogFactory.getLog(RuleRelationService.class);


    /**
     * 获取规则绑定模板任务（多线程处理&批量处理）
     */
    private List<TemplateTaskDto> getBindRuleTemplateTaskDtos(List<TemplateTaskDto> templateTaskDtos, List<RuleDto> ruleDtoList, long modelId) {
        // Missing templates, rules or model id give an immutable empty list.
        if (CollectionUtils.isEmpty(templateTaskDtos) || CollectionUtils.isEmpty(ruleDtoList) ||  IDUtils.isEmptyLong(modelId)) {
            return Collections.emptyList();
        }
        // Tasks with no scope list are neither processed nor returned.
        List<TemplateTaskDto> notEmpList = templateTaskDtos.stream()
                .filter(e -> CollectionUtils.isNotEmpty(e.getDimScopeList()))
                .collect(Collectors.toList());
        // 模型缓存
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // 维度number
        List<String> dimNumbers = modelCache.getDimensionList().stream()
                .map(BaseCache::getNumber).collect(Collectors.toList());
        List<Future<Void>> futures = Lists.newArrayListWithExpectedSize(notEmpList.size());
        for (TemplateTaskDto dto : notEmpList) {
            Future<Void> future = EpmThreadPools.RULE_HANDLE_POOL.submit(() -> {
                bindRuleTemplateTaskDtos(ruleDtoList, modelCache, dimNumbers, dto);
                return null;
            });
            futures.add(future);
        }
        // 等待任务处理完成
        for (Future<Void> future : futures) {
            try {
                // Each task gets up to 20 minutes. The first failure or timeout ends the wait with
                // a business exception.
                future.get(20, TimeUnit.MINUTES);
            } catch (Exception e) {
                log.error(e);
                throw new KDBizException(ResManager.loadKDString("规则绑定模板多线程处理出错。","RuleRelationService_1","epm-eb-business",new Object[0]));
            }
        }

        // 只保留已绑定规则的模板任务
        return notEmpList.stream().filter(e1->!e1.getRuleIds().isEmpty()).collect(Collectors.toList());
    }


    /**
     * 绑定模板任务和规则
     */
    private void bindRuleTemplateTaskDtos(List<RuleDto> ruleDtoList, IModelCacheHelper modelCache, List<String> dimNumbers, TemplateTaskDto dto) {
        // Any exception is only logged, so one failing task never fails the batch; that task keeps
        // whatever rule ids were added before the error.
        try {
            Set<TemplateTaskMemberDto> entityInPageMemberSet = dto.getEntityInPageMemberSet();
            Set<String> entityPageMemberSet = new HashSet<>(16);
            if (CollectionUtils.isNotEmpty(entityInPageMemberSet)) {
                for (TemplateTaskMemberDto templateTaskMemberDto : entityInPageMemberSet) {
                    entityPageMemberSet.add(templateTaskMemberDto.getMemberNumber());
                }
            }
            Map<Integer,Boolean> dimScopeIsLeafMap = new HashMap<>(16);
            // 数据范围
            List<Map<String, Set<TemplateTaskMemberDto>>> dimScopeList = dto.getDimScopeList();
            for (int i=0; i<dimScopeList.size(); i++) {
                Map<String, Set<TemplateTaskMemberDto>> map = dimScopeList.get(i);
                if (map == null || map.size() == 0) {
                    continue;
                }
                Map<String, Set<String>> dataScope = new HashMap<>(16);
                Map<String, Boolean> sysVarMap = new HashMap<>(16);
                for (Map.Entry<String, Set<TemplateTaskMemberDto>> entry : map.entrySet()){
                    Set<String> collect = new HashSet<>(16);
                    for (TemplateTaskMemberDto templateTaskMemberDto : entry.getValue()) {
                        if (templateTaskMemberDto.isSysVar()) {
                            sysVarMap.put(entry.getKey(), Boolean.TRUE);
                            // System-variable members are left out of the number set; their
                            // dimension is recorded so its set is later replaced with null.
                            continue;
                        }
                        collect.add(templateTaskMemberDto.getMemberNumber());
                    }
                    dataScope.put(entry.getKey(), collect);
                }

                String entityDimNum = SysDimensionEnum.Entity.getNumber();
                // 实体是否含系统变量
                Boolean entIsSysVar = sysVarMap.getOrDefault(entityDimNum, false);
                // 模板是否无实体维度成员
                boolean isEmptyEntity = (!dataScope.containsKey(entityDimNum) || dataScope.get(entityDimNum).isEmpty());
                // 实体为空且不含系统变量时，取页签中设置的实体成员
                if (checkEntityInPage(entityPageMemberSet, entIsSysVar, isEmptyEntity)) {
                    // 处理实体成员为底稿工作底稿上所选实体
                    dataScope.put(entityDimNum,entityPageMemberSet);
                }

                // 处理系统变量维度（只保留维度key）
                for (Map.Entry<String, Boolean> entry : sysVarMap.entrySet()) {
                    // Only TRUE is ever put into sysVarMap, so every dimension holding a system
                    // variable gets a null member set here.
                    if (entry.getValue()) {
                        // 匹配所有规则
                        dataScope.put(entry.getKey(), null);
                    }
                }

                // 规则匹配模板
                for (RuleDto ruleDto : ruleDtoList) {
                    // 当前模板任务已绑定过该规则
                    if (dto.getRuleIds().contains(ruleDto.getId())) {
                        // Rule ids are added to the task's own set. Each task goes to exactly one
                        // thread, and the shared rule list is only read here.
                        continue;
                    }
                    boolean relate = checkRelate(dataScope, ruleDto.getLeftMembers(), dimNumbers);
                    // The leaf check runs only for non-leaf rules that already match. It can turn
                    // a match off but never turns one on.
                    if (ruleDto.getLeafFeature() == LeafFeature.NOTLEAF && relate) {
                        // 非末级规则需要判断范围是否全部末级
                        // 非末级维度需要取原map而非dataScope,否则成员范围内含系统变量会匹配所有规则
                        Map<String, Set<TemplateTaskMemberDto>> checkMap = new HashMap<>(map);
                        // 处理实体成员为底稿工作底稿上所选实体
                        if (checkEntityInPage(entityPageMemberSet, entIsSysVar, isEmptyEntity)) {
                            // The page members go in as member DTOs rather than numbers, because
                            // the leaf check needs each member's view id.
                            checkMap.put(entityDimNum, entityInPageMemberSet);
                        }
                        // Computed once per scope index and reused for every non-leaf rule in that
                        // scope. The entity-in-page condition is fixed within a scope, so the map
                        // built for the first such rule stands for all of them.
                        boolean scopeIsLeaf = dimScopeIsLeafMap.computeIfAbsent(i,idx-> isScopeIsLeaf(modelCache, checkMap));
                        // 范围均为末级成员，不绑定非末级规则
                        relate = !scopeIsLeaf;
                    }
                    if (relate) {
                        dto.getRuleIds().add(ruleDto.getId());
                    }
                }
            }
        } catch (Exception ex) {
            // 出错只记录日志，不抛出异常
            log.warn("模板绑定规则报错："+ JSON.toJSONString(dto),ex);
        }
    }

    private boolean checkEntityInPage(Set<String> entityPageMemberSet, Boolean entIsSysVar, boolean isEmptyEntity) {
        // Page entities are used only when the scope has no entity members, the page set is
        // non-empty, and the entity has no system variable.
        return isEmptyEntity && CollectionUtils.isNotEmpty(entityPageMemberSet) && !entIsSysVar;
    }

    /**
     * An empty map counts as all leaf. A system variable counts as non-leaf. A member missing from
     * the cache does not count against the scope.
     */
    private boolean isScopeIsLeaf(IModelCacheHelper modelCache, Map<String, Set<TemplateTaskMemberDto>> map) {
        // 范围是否全为末级
        boolean scopeIsLeaf = true;
        for (Map.Entry<String, Set<TemplateTaskMemberDto>> entry : map.entrySet()) {
            String dimNumber = entry.getKey();
            Set<TemplateTaskMemberDto> memberSet = entry.getValue();
            for (TemplateTaskMemberDto memberDto : memberSet) {
                if (memberDto.isSysVar()) {
                    scopeIsLeaf = false;
                    break;
                }
                Member member = modelCache.getMember(dimNumber, memberDto.getViewId(), memberDto.getMemberNumber());
                if (member != null && !member.isLeaf()) {
                    scopeIsLeaf = false;
                    break;
                }
            }
            // The inner break leaves only the member loop, so this one stops the dimension loop
            // too.
            if (!scopeIsLeaf) {
                break;
            }
        }
        return scopeIsLeaf;
    }


    /**
     * 获取对应模板绑定的规则
     */
    public List<Long> listRuleByTemplateId(Long templateId) {
        List<Long> ruleIds = new ArrayList<>(10);
        // Only rules with status '1' are returned. The list is filled as a side effect of the
        // query callback.
        String sql = "select fid from t_eb_bizruleset where fstatus = '1' and fid in (select fbizrule from t_eb_leafbizruletempdis where ftemplate = ?)";
        DB.query(BgBaseConstant.epm, sql, new Object[]{templateId}, rs -> {
            while (rs.next()) {
                Long ruleId = rs.getLong("fid");
                ruleIds.add(ruleId);
            }
            return ruleIds;
        });
        return ruleIds;
    }

    /**
    * 获取模板绑定的规则id，返回set
    */
    public Set<Long> listRuleByTemplateIdSet(Set<Long> templateIdSet) {
        Set<Long> ruleIdLongSet = new HashSet<>(10);
        if (CollectionUtils.isEmpty(templateIdSet)) {
            return ruleIdLongSet;
        }
        // Ids are joined into a literal list, e.g. {1, 2} becomes "(1,2)".
        String inSqlRule = templateIdSet.stream().map(e -> ObjUtils.getString(e)).collect(Collectors.joining(",", "(", ")"));
        String sql;
        sql =  "select fid from t_eb_bizruleset where fstatus = '1' and fid in (select fbizrule from t_eb_leafbizruletempdis where ftemplate in "+inSqlRule+")";
        DB.query(BgBaseConstant.epm, sql, rs -> {
            while (rs.next()) {
                ruleIdLongSet.add(rs.getLong("fid"));
            }
            return ruleIdLongSet;
        });
        return ruleIdLongSet;
    }

   /**
    * 查询规则对应的模板Set-map
    */
    public Map<Long, Set<Long>> listTemplateIdByRule(long modelId, Collection<Long> ruleIds){
        if (CollectionUtils.isEmpty(ruleIds)) {return new HashMap<>(10);}
        // 查询规则绑定的模板
        SqlBuilder sql = new SqlBuilder();
        sql.append("select d.fbizrule as ruleid,t.fid as tempid, t.fnumber as templatenumber from t_eb_leafbizruletempdis d")
                .append(" inner join t_eb_template t on t.fid=d.ftemplate")
                .append(" where").append(" t.fmodelid = ? ",modelId).append(" and").appendIn("d.fbizrule",ruleIds.toArray());
        Map<Long, Set<Long>> templateMap = Maps.newHashMap();
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), BgBaseConstant.epm, sql)) {
            for (Row row : ds) {
                // Groups template ids by rule id. Rules with no template in this model are absent
                // from the map.
                Set<Long> tempSet = templateMap.computeIfAbsent(row.getLong("ruleid"), v -> Sets.newHashSet());
                tempSet.add(row.getLong("tempid"));
            }
        }
        return templateMap;
    }

    /**
    * 应用模板绑定的规则
    */
    public List<Long> listRuleByApplyTemplateId(Collection<Long> templateIds) {
        List<Long> ruleIds = Lists.newArrayList();
        // 没有模板则没有匹配的规则
        if (CollectionUtils.isEmpty(templateIds)) return ruleIds;

        QFilter filter = new QFilter("template","in",templateIds);
        DynamicObjectCollection ruleList = QueryServiceHelper.query("eb_applytemplaterule", "bizrule.id", filter.toArray());
        // This is a plain list, so a rule bound to several templates appears once per binding.
        ruleIds = ruleList.stream().map(e->e.getLong("bizrule.id")).collect(Collectors.toList());
        return ruleIds;
    }

    /**
    * 查询已绑定规则的模板
    */
    public Set<Long> listTemplateByTemplateId(Collection<Long> templateIds) {
        if (CollectionUtils.isEmpty(templateIds)) {
            return Collections.emptySet();
        }
        Set<Long> templateIdList = new HashSet<>(10);
        String str = templateIds.stream().map(e->e+"").collect(Collectors.joining(",", "(", ")"));
        String sql;
        // Returns the distinct template ids that have at least one binding. Ids without a binding
        // are dropped.
        sql = "select ftemplate from t_eb_leafbizruletempdis where ftemplate in " + str;
        DB.query(BgBaseConstant.epm, sql, rs -> {
            while (rs.next()) {
                Long templateId = rs.getLong("ftemplate");
                templateIdList.add(templateId);
            }
            return templateIdList;
        });
        return templateIdList;
    }

    /**
    * 查询已绑定规则的应用模板--返回Set
    */
    public Set<Long> listApplyTemplateByTemplateId(Collection<Long> templateIds) {
        if (CollectionUtils.isEmpty(templateIds)) {
            return Collections.emptySet();
        }
        Set<Long> templateIdList = new HashSet<>(10);
        String str = templateIds.stream().map(e->e+"").collect(Collectors.joining(",", "(", ")"));
        String sql;
        sql = "select ftemplate from t_eb_applytemplaterule where ftemplate in " + str;
        DB.query(BgBaseConstant.epm, sql, rs -> {
            while (rs.next()) {
                Long templateId = rs.getLong("ftemplate");
                templateIdList.add(templateId);
            }
            return templateIdList;
        });
        return templateIdList;
    }

    /**
     * 判断两规则的血缘关系
     * @param preNode 先序规则
     * @param nextNode 后续规则
     * @param dimNumbers 所有维度number
     * @return 规则关系
     */
    public RuleRelationEnum isRuleSuccessor(RuleDto preNode, RuleDto nextNode, List<String> dimNumbers, Map<Long/*规则ID*/, Map<String/*成员key*/, Boolean>> ruleRightMemberNotLeafMap) {
        // Leaf filtering applies only when the upstream rule is non-leaf and the downstream rule
        // is leaf.
        boolean handleLeafAndNotLeaf = preNode.getLeafFeature() == LeafFeature.NOTLEAF
                && nextNode.getLeafFeature() == LeafFeature.LEAF;

        Map<String, Integer> nextOffSetMap = nextNode.getOffsetMap();
        Map<String, Map<String/*维度*/, Set<String>/*成员*/>> nextRightMembers = nextNode.getRightMembers();
        Map<String, Map<String/*维度*/, Set<String>/*成员*/>> oriRightMembers = nextNode.getOriRightMembers();

        // 过滤后的值
        Map<String, Map<String/*维度*/, Set<String>>> filterRightMembers = nextNode.getFilterRightMembers();
        Map<String, Map<String/*维度*/, Set<String>/*成员*/>> rebuildFilterRightMembers = nextNode.getRebuildFilterRightMembers();

        Map<String, Set<String>> preLeftMembers = preNode.getLeftMembers();
        Map<String, Boolean> rightMemberNotLeafMap = ruleRightMemberNotLeafMap.get(nextNode.getId());

        Integer markOffset = null;
        for (Map.Entry<String, Map<String, Set<String>>> entry : nextRightMembers.entrySet()){
            String memberKey = entry.getKey();
            Integer nextOffset = null;
            // 存在偏移，需要判断是否符合先序
            if (nextOffSetMap != null && nextOffSetMap.containsKey(memberKey)) {
                nextOffset = nextOffSetMap.get(memberKey);
            }
            // 判断上下游节点，先判断成员维度
            Map<String, Set<String>> nextRightMember = entry.getValue();
            // The original right-side members, when present, replace the expanded ones in the
            // check.
            if (oriRightMembers.containsKey(memberKey)){
                // 存在原始成员时按原始成员校验
                nextRightMember = oriRightMembers.get(memberKey);
            }

            Map<String, Set<String>> filterMemberMap = filterRightMembers.get(memberKey);
            // A right-side key with a filter but no rebuilt filter is skipped entirely and can
            // never create a link.
            if(MapUtils.isNotEmpty(filterMemberMap)){
                //查看当前过滤样式是否还适用
                Map<String, Set<String>> rebuildFilterMemMap = rebuildFilterRightMembers.get(memberKey);
                if(MapUtils.isEmpty(rebuildFilterMemMap)){
                    // 不适用忽略当前过滤
                    continue;
                }
                else{
                    nextRightMember = rebuildFilterMemMap;
                }
            }

            boolean relate = checkRelate(preLeftMembers, nextRightMember, dimNumbers);
            if (relate && handleLeafAndNotLeaf && rightMemberNotLeafMap != null) {
                Boolean isNotLeaf = rightMemberNotLeafMap.get(memberKey);
                // 上游为非末级规则、下游为末级规则时，下游成员不含非末级成员则不连接
                if (BooleanUtils.isFalse(isNotLeaf)) {
                    relate = false;
                }
            }
            // A match without an offset returns at once. Offset matches are remembered, and the
            // last one seen decides the result.
            if (relate) {
                // 维度中定义了偏移，标记
                if (nextOffset == null) {
                    // 直接返回先序
                    return RuleRelationEnum.SUCCESSOR;
                } else {
                    markOffset = nextOffset;
                }
            }
        }
        if (markOffset != null) {
            // 存在任意规则明细中偏移维度设置了占位符
            boolean isYearOffsetVar = nextNode.getRuleRightItemDto().stream().anyMatch(RuleRightItemDto::isYearOffsetVar);
            if (isYearOffsetVar){
                return RuleRelationEnum.OFFSET_SUCCESSOR;
            }
            // 0~0偏移为父子关系
            if (markOffset == 0) {
                return RuleRelationEnum.SUCCESSOR;
            }
            return RuleRelationEnum.OFFSET_SUCCESSOR;
        }
        return RuleRelationEnum.NONE;
    }

    /**
     * 重构规则右侧成员数据（多线程&分批处理）
     */
    public List<RuleDto> rebuildRightMember(List<RuleDto> rules, IModelCacheHelper modelCache) {
        log.info("rebuildRightMember_number: start");
        // 存放维度key: 维度, value: 成员集合，各线程共用
        Map<String, Set<String>> dimAllMemberMap = new ConcurrentHashMap<>(16);
        List<Future<Void>> futures = Lists.newArrayListWithExpectedSize(rules.size());
        // Four rules per task. For example, 10 rules become 3 tasks of 4, 4 and 2.
        List<List<RuleDto>> pageList = Lists.partition(rules, 4);
        Map<String, String> bpMemberYearMap = modelCache.getBpMemberYearMap();
        for (List<RuleDto> subList : pageList) {
            Future<Void> future = EpmThreadPools.RULE_HANDLE_POOL.submit(() -> rebuildRightMember(modelCache, dimAllMemberMap, bpMemberYearMap, subList));
            futures.add(future);
        }
        // 等待任务处理完成
        for (Future<Void> future : futures) {
            try {
                future.get(20, TimeUnit.MINUTES);
            } catch (Exception e) {
                log.error(e);
                throw new KDBizException(ResManager.loadKDString("业务规则多线程处理后继出错。","RuleGraphService_41", "epm-eb-business", new Object[0]));
            }
        }
        log.info("rebuildRightMember_number: end");
        // Returns the same list instance that was passed in.
        return rules;
    }

}
