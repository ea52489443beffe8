package kd.epm.eb.business.bizrule;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.template.TemplateTaskService;
import kd.epm.eb.business.template.entity.TemplateTaskDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.relation.pojo.TemplateTaskMemberDto;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.log.EpmLogFactory;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleCacheContext;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.LeafFeature;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 预算业务过程：重新分配规则到预算模板service
 */
public class RuleRelationService {
    private static final Log log = EpmLogFactory.getLog(RuleRelationService.class);

    /**
     *  单例实现
     */
    private static class InnerClass {
        /**
         * The holder class defers creation until getInstance is first called. JVM class
         * initialisation makes that creation happen once, even across threads.
         */
        private static RuleRelationService instance = new RuleRelationService();
    }

    public static RuleRelationService getInstance() {
        return InnerClass.instance;
    }

    private RuleRelationService() {
    }

    /**
     * 单独执行触发规则分配（申报模板）
     */
    public void reassignRuleToApplyTemplate(long bizModelId, long modelId, boolean isRule) {
        log.info("规则重新分配到申报模板start");
        //按业务模型获取所有数据集,判断模板是否在该业务模型中，避免多余计算
        List<Long> datasetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizModelId);
        String field = "id,number,name,dataset.id,model.id,cachedata_tag,entrycfgjson_tag";
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("dataset", "in", datasetIds);
        filter.and("templatestatus", "=", "1");
        DynamicObjectCollection templateList = QueryServiceHelper.query("eb_applytemplate", field, filter.toArray());
        // With no enabled template, this returns early and the end log line is not written.
        if (templateList.isEmpty()) {
            return;
        }
        bindRuleToApplyTemplate(templateList, bizModelId, isRule);
        log.info("规则重新分配到申报模板end");
    }

    /**
     * 向eb_applytemplaterule表中插入申报模板及对应规则的数据
     * @param templateList 申报模板集合
     * @param bizModelId 业务模型id
     *
     */
    public void bindRuleToApplyTemplate(List<DynamicObject> templateList, long bizModelId, boolean isRule) {
        if (CollectionUtils.isEmpty(templateList)) {
            return;
        }
        String cacheKey = "CACHE_BIND_RULE_TO_APPLY_TEMPLATE_" + bizModelId;
        // The model id is taken from the first template only, so every template in the list is
        // expected to belong to the same model.
        long modelId = templateList.get(0).getLong("model.id");
        try {
            // The cache value is the key itself when all rules are reassigned. Otherwise it is the
            // comma-joined ids of the templates involved, for example "101,102".
            String values = cacheKey;
            if (!isRule) {
                //非全部规则分配，在缓存中记录涉及的模板
                Set<Long> templateIdSet = templateList.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                values = StringUtils.join(templateIdSet, ",");
            }
            // The marker is set before any work, and the finally block clears it even if scope
            // lookup or the database writes throw.
            setBindRuleToTemplateCache(modelId, cacheKey, values);

            //api获取申报模板的数据范围
            List<TemplateTaskDto> templateTaskDtos = TemplateTaskService.getInstance().getApplyTemplateScope(templateList);
            //规则集合
            List<RuleDto> ruleDtos = RuleCacheService.getInstance().listRuleFromLocalCache(bizModelId).getRuleDtoList();
            updateRuleApplyTemplateRelation(templateTaskDtos, ruleDtos, modelId);
        } finally {
            removeBindRuleToTemplateCache(modelId, cacheKey);
        }
    }

    /**
     * 根据申报模板及规则scope进行规则模板分配
     */
    private void updateRuleApplyTemplateRelation(List<TemplateTaskDto> templateTaskDtos, List<RuleDto> ruleDtoList, long modelId) {
        if (CollectionUtils.isEmpty(templateTaskDtos)) {
            return;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<String> dimNumbers = modelCacheHelper.getDimensionList().stream().map(BaseCache::getNumber).collect(Collectors.toList());

        for (TemplateTaskDto dto : templateTaskDtos) {
            try {
                for (RuleDto ruleDto : ruleDtoList) {
                    boolean relate = checkRelate(dto.getDimScope(), ruleDto.getLeftMembers(), dimNumbers);
                    if (relate) {
                        dto.getRuleIds().add(ruleDto.getId());
                    }
                }
            } catch (Exception ex) {
                log.warn("申报模板绑定规则报错：" + JSON.toJSONString(dto), ex);
            }

        }
        //删除对应申报模板已有的规则绑定
        Set<Long> templateIds = templateTaskDtos.stream().map(TemplateTaskDto::getTemplateId).collect(Collectors.toSet());
        // templateIds is never empty here because templateTaskDtos was checked above, so the IN
        // list is never "()". The delete drops every existing rule binding of these templates, so
        // a template that matched no rule is left with none.
        String inSql = templateIds.stream().map(e -> e + "").collect(Collectors.joining(",", "(", ")"));
        String delSql = "delete from t_eb_applytemplaterule where ftemplate in " + inSql;
        DB.execute(BgBaseConstant.epm, delSql);
        // Templates without matched rules are left out of the insert. The delete above has already
        // cleared their old rows.
        List<TemplateTaskDto> ruleTplList = templateTaskDtos.stream().filter(e -> !e.getRuleIds().isEmpty()).collect(Collectors.toList());
        //插入申报模板与规则的绑定关系
        String templateSql = "insert into t_eb_applytemplaterule(fid,ftemplate,fbizrule) values(?,?,?)";
        List<Object[]> templateParams = new ArrayList<>(10);
        for (TemplateTaskDto dto : ruleTplList) {
            for (Long ruleId : dto.getRuleIds()) {
                // Each binding row gets its own global id as fid.
                templateParams.add(new Object[]{DBServiceHelper.genGlobalLongId(), dto.getTemplateId(), ruleId});
            }
        }
        // The batch is skipped when nothing matched, so only the delete takes effect.
        if (!templateParams.isEmpty()) {
            DB.executeBatch(BgBaseConstant.epm, templateSql, templateParams);
        }
    }

    /**
     * 单独执行触发规则分配（预算模板）
     */
    public void reassignRuleToTemplateByBizctrlrange(long bizctrlrangeid, Set<Long> ruleIdLongSet, boolean isRule) {
        log.info("规则重新分配到预算模板start:" + bizctrlrangeid);
        //按业务模型获取所有数据集,判断模板是否在该业务模型中，避免多余计算
        List<Long> datasetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizctrlrangeid);
        // Templates are looked up only in datasets of this business model, so unrelated templates
        // are never matched.
        List<DynamicObject> templateList = DatasetServiceHelper.getInstance().getTemplate(datasetIds);
        if (templateList.isEmpty()) {
            return;
        }
        bindRuleToTemplate(templateList, bizctrlrangeid, ruleIdLongSet, isRule);
        log.info("规则重新分配到预算模板end:" + bizctrlrangeid);
    }

    /**
     * 下达及编制方案执行，规则重新分配到模板
     */
    public void reassignRuleToTemplateByTasklist(long modelId, long tasklistId, long bizmodelId) {
        //查询任务
        QFilter qf = new QFilter("tasklist.id", "=", tasklistId);
        DynamicObjectCollection tasks = QueryServiceHelper.query("eb_task", "id", new QFilter[]{qf});
        if (tasks.isEmpty()) {
            return;
        }
        Set<Long> taskIds = tasks.stream().map(task -> task.getLong("id")).collect(Collectors.toSet());
        // taskIds is non-empty because of the check above, so the IN list always has at least one
        // id.
        String sql = "select ftemplateid  from t_eb_taskreftemplate where fid in (" + taskIds.stream().map(Object::toString)
                .collect(Collectors.joining(",")) + ")";
        Set<Long> templateIds = new HashSet<>(16);
        // 预算系统,查任务对应的模板
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.of("epm"), sql)) {
            while (ds.hasNext()) {
                Row r = ds.next();
                templateIds.add(r.getLong("ftemplateid"));
            }
        }
        reassignRuleToTemplateIds(modelId, templateIds, bizmodelId);
    }

    /**
     * 根据模板ids列表重新进行规则预算模板分配
     * @param modelId 模型ID
     * @param templateIds 模板ID列表
     * @param bizmodelId 业务模型ID
     */
    public void reassignRuleToTemplateIds(Long modelId, Set<Long> templateIds, long bizmodelId) {
        try {
            List<DynamicObject> templateList = DatasetServiceHelper.getInstance().getTemplateByIds(templateIds);
            // A null rule set means every cached rule of the business model is matched. With
            // isRule false, the cache marker records these template ids.
            bindRuleToTemplate(templateList, bizmodelId,null, false);
        } catch (Exception e) {
            log.error("任务下达及编制方案规则重新分配到模板出错", e);
            String title = ResManager.loadKDString("规则重新分配到模板出错通知", "RuleExecutionService_11",
                    "epm-eb-business");
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_model", "shownumber",
                    new QFilter("id", "=", modelId).toArray());
            // An unknown model id leaves the show number empty in the message text.
            String shownumber = "";
            if (dynamicObject != null) {
                shownumber = dynamicObject.getString("shownumber");
            }
            String messageDate = ResManager.loadResFormat(
                    "体系：%1,规则重新分配到模板出错,请重新保存规则或升级规则依赖。", "RuleRelationService_0", "epm-eb-business", shownumber);
            RuleExecutionService.getInstance().sendMessage(modelId, Collections.singletonList(ThrowableHelper.printError(e)), title, messageDate);
        }
    }

    /**
     * 绑定规则至单个模板
     */
    public void bindRuleToTemplate(long templateId) {
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "eb_templateentity");
        $bindRuleToTemplate(template);
    }

    /**
     * 异步绑定
     */
    public void asycBindRuleToTemplate(long templateId) {
        // This runs on the shared pool and returns at once. Exceptions from the binding do not
        // reach the caller.
        EpmThreadPools.CommPools.execute(() -> {
            DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "eb_templateentity");
            $bindRuleToTemplate(template);
        });
    }

    /**
     * 获取模板的关联规则
     */
    public List<Long> getTemplateRelationRuleWithNoVar(long templateId,
                                                       Map<Long, Set<String>> assignTemplateAndEntityNumberMap) {
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "eb_templateentity");
        DynamicObject dataset = template.getDynamicObject("dataset");
        long bizmodelId = dataset.getLong("businessmodel.id");

        List<TemplateTaskDto> templateTaskDtos;
        // The entity-number map is consulted only for this template's id. A non-empty entry
        // selects the scope lookup with true; otherwise false is passed.
        if (assignTemplateAndEntityNumberMap != null && !assignTemplateAndEntityNumberMap.isEmpty()
                && CollectionUtils.isNotEmpty(assignTemplateAndEntityNumberMap.get(templateId))) {
            templateTaskDtos = TemplateTaskService.getInstance().getTemplateOrTaskScope(Collections.singleton(template), bizmodelId, true);
        } else {
            templateTaskDtos = TemplateTaskService.getInstance().getTemplateOrTaskScope(Collections.singleton(template), bizmodelId, false);
            // Only the first returned dto is read, so the scope lookup must return at least one
            // entry for this template.
            List<Map<String, Set<TemplateTaskMemberDto>>> dimScopeList = templateTaskDtos.get(0).getDimScopeList();
            for (Map<String, Set<TemplateTaskMemberDto>> map : dimScopeList) {
                // Empty Entity member sets are removed from each scope map. Absent or non-empty
                // ones are kept as they are.
                Set<TemplateTaskMemberDto> entityNumbers = map.get(SysDimensionEnum.Entity.getNumber());
                if (entityNumbers != null && entityNumbers.isEmpty()) {
                    map.remove(SysDimensionEnum.Entity.getNumber());
                }
            }
        }

        //规则集合
        RuleCacheContext ruleCacheContext = RuleCacheService.getInstance().listRuleFromLocalCache(bizmodelId);
        List<RuleDto> ruleDtoList = ruleCacheContext.getRuleDtoList();
        //模板所在模型id
        DynamicObject model = template.getDynamicObject("model");
        // If the template has no model, 0 is passed on as the model id.
        long modelId = 0L;
        if (model != null) {
            modelId = model.getLong("id");
        }
        List<TemplateTaskDto> bindRuleTemplateTaskDtos = getBindRuleTemplateTaskDtos(templateTaskDtos, ruleDtoList, modelId);
        // Rule ids are appended per dto with no de-duplication, so a rule matched by several dtos
        // appears once for each.
        List<Long> relationRuleId = Lists.newLinkedList();
        if (CollectionUtils.isNotEmpty(bindRuleTemplateTaskDtos)) {
            for (TemplateTaskDto bindRuleTemplateTaskDto : bindRuleTemplateTaskDtos) {
                relationRuleId.addAll(bindRuleTemplateTaskDto.getRuleIds());
            }
        }
        return relationRuleId;
    }


    private void $bindRuleToTemplate(@NotNull DynamicObject template) {
        DynamicObject dataset = template.getDynamicObject("dataset");
        long bizmodelId = dataset.getLong("businessmodel.id");

        long modelId = 0L;
        DynamicObject model = template.getDynamicObject("model");
        if (model != null) {
            modelId = model.getLong("id");
        }
        try {
            String templateIdStr = IDUtils.toString(template.getLong("id"));
            // For a single template, the cache value is just that template's id under the
            // per-business-model key.
            setBindRuleToTemplateCache(modelId, "CACHE_BIND_RULE_TO_TEMPLATE_" + bizmodelId, templateIdStr);
            //获取模板的数据范围
            List<TemplateTaskDto> templateTaskDtos = TemplateTaskService.getInstance().getTemplateOrTaskScope(Collections.singleton(template), bizmodelId, true);
            //规则集合
            List<RuleDto> ruleDtos = RuleCacheService.getInstance().listRuleFromLocalCache(bizmodelId).getRuleDtoList();
            updateRuleTemplateRelation(templateTaskDtos, ruleDtos, modelId);
        } finally {
            removeBindRuleToTemplateCache(modelId, "CACHE_BIND_RULE_TO_TEMPLATE_" + bizmodelId);
        }
    }

    public void bindRuleToTemplate(List<DynamicObject> templateList, long bizmodelId, Set<Long> ruleIdLongSet, boolean isRule) {
        if (CollectionUtils.isEmpty(templateList)) {
            return;
        }
        long modelId = templateList.get(0).getLong("model.id");

        String cacheKey = "CACHE_BIND_RULE_TO_TEMPLATE_" + bizmodelId;
        try {
            String values = cacheKey;
            if (!isRule) {
                //非全部规则分配，在缓存中记录涉及的模板
                Set<Long> templateIdSet = templateList.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                values = StringUtils.join(templateIdSet, ",");
            }
            setBindRuleToTemplateCache(modelId, cacheKey, values);
            //规则集合，指定了规则时只拿指定的规则进行分配
            List<RuleDto> ruleDtos = RuleCacheService.getInstance().listRuleFromLocalCache(bizmodelId).getRuleDtoList();
            if (CollectionUtils.isNotEmpty(ruleIdLongSet)) {
                // The cached rule list is narrowed to the requested ids. Requested ids that are
                // missing from the cache are ignored.
                ruleDtos = ruleDtos.stream().filter(e -> ruleIdLongSet.contains(e.getId())).collect(Collectors.toList());
            }
            //每3个模板一批获取数据范围并匹配规则
            List<List<DynamicObject>> pageList = Lists.partition(templateList, 3);
            List<Object[]> templateParams = new ArrayList<>(10);
            List<Object[]> taskParams = new ArrayList<>(10);
            for (List<DynamicObject> sub : pageList) {
                try {
                    List<TemplateTaskDto> templateTaskDtos = TemplateTaskService.getInstance().getTemplateOrTaskScope(sub, bizmodelId, true);
                    templateTaskDtos = getBindRuleTemplateTaskDtos(templateTaskDtos, ruleDtos, modelId);

                    for (TemplateTaskDto dto : templateTaskDtos) {
                        for (Long ruleId : dto.getRuleIds()) {
                            Long tasklistId = dto.getTasklistId();
                            // A dto without a tasklist id gives a template-only row. One with a
                            // tasklist id goes to the four-column insert that also fills
                            // ftasklist.
                            if (tasklistId == null) {
                                templateParams.add(new Object[]{DBServiceHelper.genGlobalLongId(), dto.getTemplateId(), ruleId});
                            } else {
                                taskParams.add(new Object[]{DBServiceHelper.genGlobalLongId(), dto.getTemplateId(), ruleId, tasklistId});
                            }
                        }
                    }
                } catch (Exception ignore) {
                    //模板绑定出错不影响其他模板绑定
                    log.error("模版绑定规则错误", ignore);
                }
            }
            // This delete covers every template in templateList, including templates whose batch
            // threw above and added no rows, so those templates end up with no bindings in
            // t_eb_leafbizruletempdis.
            String inSql = templateList.stream().map(e -> e.getLong("id") + "").collect(Collectors.joining(",", "(", ")"));
            // 指定了规则时只把这些规则的绑定移除并新增
            String delSql;
            // With a rule set given, only bindings to those rules are replaced and bindings to
            // other rules stay; without one, every binding of these templates is cleared before
            // the insert.
            if (CollectionUtils.isNotEmpty(ruleIdLongSet)) {
                String inSqlRule = ruleIdLongSet.stream().map(e -> e + "").collect(Collectors.joining(",", "(", ")"));
                delSql = "delete from t_eb_leafbizruletempdis where ftemplate in " + inSql + " and fbizrule in " + inSqlRule;
            } else {
                delSql = "delete from t_eb_leafbizruletempdis where ftemplate in " + inSql;
            }
            DB.execute(BgBaseConstant.epm, delSql);
            String templateSql = "insert into t_eb_leafbizruletempdis(fid,ftemplate,fbizrule) values(?,?,?)";
            String tasklistSql = "insert into t_eb_leafbizruletempdis(fid,ftemplate,fbizrule,ftasklist) values(?,?,?,?)";
            if (!templateParams.isEmpty()) {
                DB.executeBatch(BgBaseConstant.epm, templateSql, templateParams);
            }
            if (!taskParams.isEmpty()) {
                DB.executeBatch(BgBaseConstant.epm, tasklistSql, taskParams);
            }
        } finally {
            removeBindRuleToTemplateCache(modelId, cacheKey);

        }
    }

    /**
     * 绑定单个模板与业务规则, 只把与模板数据范围匹配的规则记入模板dto, 不负责将此绑定关系持久化到 t_eb_leafbizruletempdis 表
     */
    public void bindRuleToOneTemplate(TemplateTaskDto templateTaskDto, long datasetId, boolean containsLeaf, Long modelId) {
        // Without a model id the dto is returned unchanged.
        if( IDUtils.isEmptyLong(modelId)){
            log.warn("单模板绑定规则无体系id");
            return;
        }
        Long bizModelId = DatasetServiceHelper.getBusModelIdByDataset(datasetId);

        List<RuleDto> ruleDtoList = RuleCacheService.getInstance().listRuleFromLocalCache(bizModelId).getRuleDtoList();

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<String> dimNumbers = modelCacheHelper.getDimensionList().stream().map(BaseCache::getNumber).collect(Collectors.toList());

        //不包含末级时跳过末级规则
        for (RuleDto ruleDto : ruleDtoList) {
            // When leaf members are not included, rules marked LEAF are skipped entirely.
            if (!containsLeaf && ruleDto.getNewLeafFeature() == LeafFeature.LEAF) {
                continue;
            }
            boolean relate = checkRelate(templateTaskDto.getDimScope(), ruleDto.getLeftMembers(), dimNumbers);
            if (relate) {
                templateTaskDto.getRuleIds().add(ruleDto.getId());
            }
        }

    }


    /**
     * 根据模板scope和规则scope进行规则模板分配
     */
    private void updateRuleTemplateRelation(List<TemplateTaskDto> templateTaskDtos, List<RuleDto> ruleDtoList, long modelId) {
        // On any empty input this returns before the delete, so existing bindings are left
        // untouched.
        if (CollectionUtils.isEmpty(templateTaskDtos)
                || CollectionUtils.isEmpty(ruleDtoList)
                || IDUtils.isEmptyLong(modelId)) {
            return;
        }
        List<TemplateTaskDto> ruleDtos = getBindRuleTemplateTaskDtos(templateTaskDtos, ruleDtoList, modelId);
        //删除对应模板与这些规则已有的绑定
        Set<Long> templateIds = templateTaskDtos.stream().map(TemplateTaskDto::getTemplateId).collect(Collectors.toSet());
        String inSql = templateIds.stream().map(e -> e + "").collect(Collectors.joining(",", "(", ")"));

        Set<Long> ruleIds = ruleDtoList.stream().map(RuleDto::getId).collect(Collectors.toSet());
        String inSqlRule = ruleIds.stream().map(e -> e + "").collect(Collectors.joining(",", "(", ")"));
        // The delete is limited to both these templates and these rules, so bindings to rules
        // outside ruleDtoList survive.
        String delSql = "delete from t_eb_leafbizruletempdis where ftemplate in " + inSql + " and fbizrule in " + inSqlRule;
        DB.execute(BgBaseConstant.epm, delSql);

        String templateSql = "insert into t_eb_leafbizruletempdis(fid,ftemplate,fbizrule) values(?,?,?)";
        String tasklistSql = "insert into t_eb_leafbizruletempdis(fid,ftemplate,fbizrule,ftasklist) values(?,?,?,?)";
        List<Object[]> templateParams = new ArrayList<>(10);
        List<Object[]> taskParams = new ArrayList<>(10);
        for (TemplateTaskDto dto : ruleDtos) {
            for (Long ruleId : dto.getRuleIds()) {
                Long tasklistId = dto.getTasklistId();
                if (tasklistId == null) {
                    templateParams.add(new Object[]{DBServiceHelper.genGlobalLongId(), dto.getTemplateId(), ruleId});
                } else {
                    taskParams.add(new Object[]{DBServiceHelper.genGlobalLongId(), dto.getTemplateId(), ruleId, tasklistId});
                }
            }
        }
        //插入模板(及任务)与规则的绑定关系
        if (!templateParams.isEmpty()) {
            DB.executeBatch(BgBaseConstant.epm, templateSql, templateParams);
        }
        if (!taskParams.isEmpty()) {
            DB.executeBatch(BgBaseConstant.epm, tasklistSql, taskParams);
        }
    }

}
