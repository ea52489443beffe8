package kd.epm.eb.business.bizrule;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.business.template.TemplateTaskService;
import kd.epm.eb.business.template.entity.TemplateTaskDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.impl.ViewMember;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.AggType;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleRelationEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanFormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanScopePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.relation.pojo.TemplateTaskMemberDto;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.Builder;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.log.EpmLogFactory;
import kd.epm.eb.common.var.TemplateVarCommonUtil;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleCacheContext;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NumberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.PeriodShiftFun;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.service.AlgoCalcUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

/**
 * 预算业务过程：重新分配规则到预算模板service
 * <p>
 * Works out and records which view each rule function uses for its dimensions.
 * Per-model upgrade steps for bizrule data: they set formula aggregation types from the functions
 * that read them, and rewrite rule batch templates.
 * Works out relations between business rules, and adds dimension none members to the use scope of
 * rules and batch rules.
 * This service pre-parses rule right-hand members, tests whether a data scope overlaps a rule
 * scope, and rewrites stored rule data for a model.
 * Rewrites the view references stored in the business rules and allocation rules of one model.
 * Rows are collected per item and written in batches at the end.
 * Rewrites the view id and view number on rule members and collects, in ruleViewMap, the view
 * number used for each dimension.
 * <p>
 * Merged from the split pieces: one copy of the repeated {@code log} field is kept; the two
 * {@code LeafFeature} types are told apart by package ({@code getLeafFeature()} gives the
 * kd.epm.eb.algo.olap one, {@code getNewLeafFeature()} the kd.epm.eb.olap.service one).
 * @Description 建立引用关系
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
            if (!containsLeaf && ruleDto.getNewLeafFeature() == kd.epm.eb.olap.service.LeafFeature.LEAF) {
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
        return ruleList.stream().map(e->e.getLong("bizrule.id")).collect(Collectors.toList());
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


    /**
     * 将右表的需要公式化的平移维成员 预解析
     */
    public Void rebuildRightMember(IModelCacheHelper modelCache, Map<String, Set<String>> dimAllMemberMap,
                                   Map<String, String> bpMemberYearMap, List<RuleDto> subList){
        // A null list does nothing. Each rule's right member maps are changed in place. Any
        // failure stops the remaining rules and is rethrown as a business error naming the rule.
        if(subList == null){
            return null;
        }
        for(RuleDto rule : subList){
            try {
                Map<String, Integer> offsetMap = rule.getOffsetMap();
                Map<String, Boolean> yearOffsetMap = rule.getYearOffsetMap();
                Map<String, String> definePeriodMap = rule.getDefinePeriodMap();
                List<RuleFunction> ruleFunctions = rule.getFunctions();
                // This maps a right member key to the dimension numbers that its functions name
                // through the dimension-list item. Those dimensions are later kept empty on the
                // right instead of being inherited from the left.
                Map<String, Set<String>> ruleFunctionRefDimNumMemKeyMap = new HashMap<>(16);
                if (CollectionUtils.isNotEmpty(ruleFunctions)) {
                    for(RuleFunction ruleFunction : ruleFunctions){
                        Map<String, Object> allValues = ruleFunction.getAllVals();
                        if (allValues.containsKey(FunctionItemEnum.DIMENSIONLIST.getKey()) && allValues.containsKey("refMemKey")){
                            String refMemKey = (String) allValues.get("refMemKey");
                            String dimNum = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
                            Set<String> ruleFunctionRefDimNumSet = ruleFunctionRefDimNumMemKeyMap.computeIfAbsent
                                    (refMemKey, k -> new HashSet<>(16));
                            ruleFunctionRefDimNumSet.add(dimNum);
                        }
                    }
                }
                for(Map.Entry<String, Map<String, Set<String>>> rightItem : rule.getRightMembers().entrySet()){
                    String memberKey = rightItem.getKey();
                    Map<String, Set<String>> rightMemberScope = rightItem.getValue();
                    Integer offset = null;
                    if(offsetMap != null && offsetMap.containsKey(memberKey)){
                        offset = offsetMap.get(memberKey);
                    }

                    // These final copies exist because the values are read inside the forEach
                    // lambda below.
                    Integer finalOffset = offset;
                    Boolean isYearOffset = false;
                    if(yearOffsetMap != null && yearOffsetMap.containsKey(memberKey)){
                        isYearOffset = yearOffsetMap.get(memberKey);
                    }
                    Boolean finalIsYearOffset = isYearOffset;

                    String definePeriod = "";
                    if (definePeriodMap != null && definePeriodMap.containsKey(memberKey)) {
                        definePeriod = definePeriodMap.get(memberKey);
                    }
                    String finalDefinePeriod = definePeriod;
                    //有跨维平移
                    Set<String> movDimSet = Sets.newHashSetWithExpectedSize(10);

                    Set<String> bgMembers = new HashSet<>(16);
                    Set<String> metMemSet = rightMemberScope.get(SysDimensionEnum.Metric.getNumber());
                    if(CollectionUtils.isEmpty(metMemSet)){
                        metMemSet = rule.getLeftMembers().get(SysDimensionEnum.Metric.getNumber());
                    }
                    // Only the first metric is read, taken from the right side or else from the
                    // left. Its aggregation flag decides offset handling and expansion for the
                    // whole member key. If both sides lack metrics, next() throws and the rule
                    // fails with the business error.
                    String metNumber = metMemSet.iterator().next();
                    Member metMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metNumber);

                    // Every left dimension missing on the right is inherited, and it then counts
                    // as a moved dimension. A dimension named by a function on this member key
                    // gets an empty set. The budget period with an offset gets the shifted
                    // members. Any other dimension gets the left set itself, not a copy.
                    rule.getLeftMembers().forEach((k, v) -> {
                        if (!rightMemberScope.containsKey(k)) {
                            //行内部有 预警表达式  如 【abs(1-1=1)+10 比较符 100】 右侧没有维度
                            if (ruleFunctionRefDimNumMemKeyMap.containsKey(memberKey) && ruleFunctionRefDimNumMemKeyMap.get(memberKey).contains(k)) {
                                rightMemberScope.put(k, new HashSet<>(16));
                            } else {
                                movDimSet.add(k);
                                // 如果是偏移只需要将 预算期间公式化
                                String bpDimNumber = SysDimensionEnum.BudgetPeriod.getNumber();

                                if(finalOffset != null && bpDimNumber.equals(k)){
                                    // The set is cleared first so it holds only the members
                                    // shifted for this budget period entry.
                                    bgMembers.clear();
                                    Long viewId1 = rule.getViewMap().get(bpDimNumber);
                                    // The shifted members depend on the metric's aggregation flag,
                                    // and the shared dimAllMemberMap is passed along.
                                    bgMembers.addAll(AlgoCalcUtils.getNewBpMemSetByOffset(modelCache, finalIsYearOffset, finalOffset, finalDefinePeriod, v,bpMemberYearMap, true, metMember.hasAgg(), dimAllMemberMap, viewId1));
                                    rightMemberScope.put(bpDimNumber, bgMembers);
                                } else {
                                    rightMemberScope.put(k, v);
                                }
                            }
                        }
                    });

                    // 非末级且度量有聚合时，将右侧成员展开为全部下级成员
                    if (rule.getLeafFeature() != kd.epm.eb.algo.olap.LeafFeature.LEAF && metMember.hasAgg()) {
                        List<FormulaCondition> useScopeList = JSON.parseArray(rule.getUseScope(), FormulaCondition.class);
                        // A dimension listed twice in the use scope keeps its first condition.
                        Map<String, FormulaCondition> dimScopeMap = useScopeList.stream().collect(Collectors.toMap(FormulaCondition::getDimensionNumber, e -> e, (v1, v2) -> v1));
                        // The loop only replaces values under keys already present and never adds
                        // a key, so the map is not structurally changed while it is iterated.
                        for (Map.Entry<String, Set<String>> entry : rightMemberScope.entrySet()) {
                            Set<String> rMemSet = entry.getValue();
                            String dimNumber = entry.getKey();
                            Set<String> newSet = Sets.newHashSet();
                            Long viewId = rule.getViewMap().get(dimNumber);
                            boolean opt = false;
                            // 平移维按适用范围展开成员
                            if (movDimSet.contains(dimNumber)) {
                                // The use scope must contain every moved dimension. A missing
                                // entry makes formulaCondition null, and the rule fails with the
                                // business error.
                                FormulaCondition formulaCondition = dimScopeMap.get(dimNumber);
                                boolean notOnlyMember = formulaCondition.getMemberList().stream().anyMatch(e -> e.isProp() || TemplateVarCommonUtil.checkIsVar(e.getNumber(), dimNumber));
                                // 适用范围中不含属性和变量时才展开成员
                                if (!notOnlyMember) {
                                    opt = true;
                                    int memSize = formulaCondition.getMemberList().size();
                                    for (MemberCondition memberCondition : formulaCondition.getMemberList()) {
                                        // The cache key joins dimension, view and member. For
                                        // example, dimension "Entity", view 12 and member "E01"
                                        // give "Entity_12_E01", and a null view gives
                                        // "Entity_null_E01". The branch below builds the same
                                        // format, so both branches reuse one expansion per member.
                                        String key = dimNumber + "_" +  viewId + "_" + memberCondition.getNumber();
                                        Set<String> allMember = dimAllMemberMap.computeIfAbsent(key, v ->
                                                modelCache.getMember(dimNumber, viewId, memberCondition.getNumber(), RangeEnum.ALL.getIndex()).stream()
                                                        .map(BaseCache::getNumber).collect(Collectors.toCollection(ConcurrentHashMap::newKeySet)));
                                        // With a single scope member the set held in
                                        // dimAllMemberMap is put into the scope as is, so the
                                        // scope and the cache share one instance. With several
                                        // members, each expansion is merged into the fresh set.
                                        if (memSize == 1) {
                                            newSet = allMember;
                                        } else {
                                            newSet.addAll(allMember);
                                        }
                                    }
                                }
                            }
                            // This branch runs for dimensions that were not moved, and for moved
                            // dimensions whose scope holds a property or variable. Leaf members
                            // stay as they are, and non-leaf members are replaced by all members
                            // in range ALL.
                            if (!opt) {
                                int memSize = rMemSet.size();
                                for (String rMem : rMemSet) {
                                    if (modelCache.getMember(dimNumber, viewId, rMem).isLeaf()) {
                                        newSet.add(rMem);
                                    } else {
                                        String key = dimNumber + "_" +  viewId + "_" + rMem;
                                        Set<String> allMember = dimAllMemberMap.computeIfAbsent(key, v ->
                                                modelCache.getMember(dimNumber, viewId, rMem, RangeEnum.ALL.getIndex()).stream()
                                                        .map(BaseCache::getNumber).collect(Collectors.toCollection(ConcurrentHashMap::newKeySet)));
                                        // For a single non-leaf member the cached expansion set is
                                        // used directly. A single leaf member is only added to the
                                        // fresh set.
                                        if (memSize == 1) {
                                            newSet = allMember;
                                        } else {
                                            newSet.addAll(allMember);
                                        }
                                    }
                                }
                            }
                            rightMemberScope.put(dimNumber, newSet);
                        }
                    }
                }

            }
            catch (Exception e){
                log.error("rebuildRightMember_error:", e);
                throw new KDBizException(ResManager.loadResFormat("规则%1解析错误，请检查。", "RuleRelationService_2", "epm-eb-business" ,new Object[]{rule.getNumber()}));
            }
        }

        return null;
    }

    /**
     * Every listed dimension must overlap, and the first miss returns false. An empty dimNumbers
     * list returns true.
     */
    public boolean checkRelate(Map<String, Set<String>> dataScope, Map<String, Set<String>> ruleScope,  List<String> dimNumbers){

        // 判断维度是否有相交
        for(String dimNumber : dimNumbers){
            Set<String> dataCurrentDimMembers =  dataScope.get(dimNumber);
            Set<String> ruleCurrentDimMembers =  ruleScope.get(dimNumber);
            boolean intersect = checkIntersect(dataCurrentDimMembers, ruleCurrentDimMembers);
            if(!intersect){
                return false;
            }
        }
        return true;
    }

    /**
     * 校验数据关联成员和规则公式关联成员 是否存在交集
     * 一侧为null时，另一侧为空集合则无交集，否则算有交集
     */
    private static boolean checkIntersect(Set<String> dataCurrentDimMembers, Set<String> ruleCurrentDimMembers) {
        // A null side means the dimension is unrestricted, so only an explicitly empty other side
        // rules out overlap. Two null sides count as overlapping.
        if(dataCurrentDimMembers == null){
            if(ruleCurrentDimMembers == null){
                return true;
            }
            if(ruleCurrentDimMembers.isEmpty()){
                return false;
            }
            return true;
        }
        if (ruleCurrentDimMembers == null) {
            if (dataCurrentDimMembers.isEmpty()) {
                return false;
            } else {
                return true;
            }
        }
        if (checkIntersection(dataCurrentDimMembers, ruleCurrentDimMembers)) {
            return true;
        }
        return false;
    }

    /**
     * 判断两个集合是否有交集
     */
    private static boolean checkIntersection(Set<String> smallerSet, Set<String> largerSet) {
        return kd.epm.eb.common.utils.CollectionUtils.checkIntersection(smallerSet, largerSet);
    }

    /**
     * 刷新规则旧数据，每一步在独立事务中执行，出错时汇总抛出
     */
    public void updateOldData(long modelId, boolean hasModelTrans) {
        // The three groups run in separate new transactions, so a failed group rolls back only its
        // own steps and the later groups still run. Each failure replaces errMsg, and after all
        // groups the latest stack trace is thrown as IllegalArgumentException.
        String errMsg = "";
        try (TXHandle tx = TX.requiresNew(getClass().getName())) {
            try {
                upMainTable(modelId);
                upMembTable(modelId);
                upFunctionTable(modelId);
                updateHasAccountFunction(modelId);
                updateShowRuleFuncAggType(modelId);
                updatePeriodShiftAggType(modelId);
            } catch (Exception e) {
                log.error("updateRuleOldDataError:", e);
                tx.markRollback();
                errMsg = ExceptionUtils.getStackTrace(e);
            }
        }
        try (TXHandle tx1 = TX.requiresNew(getClass().getName())) {
            try {
                updateRuleView(modelId, hasModelTrans);
            } catch (Exception e) {
                log.error("updateRuleView:", e);
                tx1.markRollback();
                errMsg = ExceptionUtils.getStackTrace(e);
            }
        }
        try (TXHandle tx2 = TX.requiresNew(getClass().getName())) {
            try {
                updateRuleDim(modelId);
            } catch (Exception e) {
                log.error("updateRuleDim:", e);
                tx2.markRollback();
                errMsg = ExceptionUtils.getStackTrace(e);
            }
        }
        if (StringUtils.isNotBlank(errMsg)) {
            throw new IllegalArgumentException(errMsg);
        }
    }

    /**
     * 右侧科目所在数据集与左侧不同时，去掉右侧数据集没有的维度，并为右侧独有的维度补齐空成员
     */
    private void updateRuleDim(long modelId) {
        QFilter ruleQf = new QFilter("model", "=", modelId);
        DynamicObjectCollection rules = QueryServiceHelper.query("eb_bizruleset", "id,usescope", ruleQf.toArray());
        Map<Long, List<FormulaCondition>> ruleMap = rules.stream()
                .filter(row -> StringUtils.isNotBlank(row.getString("usescope")))
                .collect(Collectors.toMap(row -> row.getLong("id"),
                        row -> JSON.parseArray(row.getString("usescope"), FormulaCondition.class)));
        QFilter ruleAccQf = new QFilter("ruleid", "in", ruleMap.keySet());
        DynamicObjectCollection ruleAccList = QueryServiceHelper.query("eb_bizrulesetacc",
                "id,ruleid,dimenstionjsonfix,isleft", ruleAccQf.toArray());
        // The key is the rule id plus a side flag. For example, rule 1001 gives "1001_1" for the
        // left rows and "1001_0" for the right rows.
        Map<String, List<DynamicObject>> accRuleMap = ruleAccList.stream()
                .collect(Collectors.groupingBy(row -> row.getLong("ruleid") + "_" + (row.getBoolean("isleft") ? "1" : "0")));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(Long.valueOf(modelId));
        List<Pair<Long, List<FormulaMemberDto>>> updateList = Lists.newArrayListWithExpectedSize(10);
        for (Map.Entry<Long, List<FormulaCondition>> ruleEntry : ruleMap.entrySet()) {
            try {
                Long ruleId = ruleEntry.getKey();
                Long leftDataSetId = null;
                List<FormulaCondition> ruleScopeList = ruleEntry.getValue();
                // The left dataset comes from the first account in the use scope. The left
                // formula's account is used only when the scope has no account dimension at all.
                // An account entry with an empty member list leaves the dataset unknown, and the
                // rule is skipped.
                Optional<FormulaCondition> accScope = ruleScopeList.stream()
                        .filter(cond -> SysDimensionEnum.Account.getNumber().equals(cond.getDimensionNumber())).findFirst();
                if (accScope.isPresent()) {
                    List<MemberCondition> memberList = accScope.get().getMemberList();
                    if (CollectionUtils.isNotEmpty(memberList)) {
                        Member luckyAcc = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null,
                                memberList.get(0).getNumber());
                        leftDataSetId = luckyAcc.getDatasetId();
                    }
                } else {
                    // 适用范围没有科目时，取左侧的科目
                    List<DynamicObject> leftItem = accRuleMap.get(ruleId + "_1");
                    if (CollectionUtils.isNotEmpty(leftItem)) {
                        String dimenstionjsonfix = leftItem.get(0).getString("dimenstionjsonfix");
                        if (StringUtils.isNotBlank(dimenstionjsonfix)) {
                            List<FormulaMemberDto> formulaMemberDtos = JSON.parseArray(dimenstionjsonfix,
                                    FormulaMemberDto.class);
                            Optional<FormulaMemberDto> optAcc = formulaMemberDtos.stream()
                                    .filter(dto -> SysDimensionEnum.Account.getNumber().equals(dto.getDimNumber()))
                                    .findFirst();
                            if (optAcc.isPresent()) {
                                Member leftAccMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null,
                                        optAcc.get().getNumber());
                                leftDataSetId = leftAccMember.getDatasetId();
                            }
                        }
                    }
                }
                // Rules whose left dataset cannot be determined are left unchanged.
                if (leftDataSetId == null) {
                    continue;
                }
                List<DynamicObject> rightItems = accRuleMap.get(ruleId + "_0");
                if (rightItems == null) {
                    continue;
                }
                for (DynamicObject rightItem : rightItems) {
                    String dimenstionjsonfix = rightItem.getString("dimenstionjsonfix");
                    if (StringUtils.isNotBlank(dimenstionjsonfix)) {
                        List<FormulaMemberDto> formulaMemberDtos = JSON.parseArray(dimenstionjsonfix,
                                FormulaMemberDto.class);
                        Optional<FormulaMemberDto> optAcc = formulaMemberDtos.stream()
                                .filter(dto -> SysDimensionEnum.Account.getNumber().equals(dto.getDimNumber()))
                                .findFirst();
                        if (optAcc.isPresent()) {
                            Member rightAccMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null,
                                    optAcc.get().getNumber());
                            Long rightDataSetId = rightAccMember.getDatasetId();
                            // When the right account lies in the left dataset, the formula already
                            // matches and is kept.
                            if (leftDataSetId.equals(rightDataSetId)) {
                                continue;
                            }
                            Set<String> leftDims = modelCache.getDimensionMap(leftDataSetId).keySet();
                            Set<String> rightDims = modelCache.getDimensionMap(rightDataSetId).keySet();
                            Map<String, FormulaMemberDto> rightDimMap = formulaMemberDtos.stream()
                                    .collect(Collectors.toMap(FormulaMemberDto::getDimNumber, dto -> dto, (v1, v2) -> v1));
                            List<FormulaMemberDto> newList = Lists.newArrayList();
                            boolean needUpdate = false;
                            // Any right dimension that is not in the right dataset forces a
                            // rewrite, and the loop below drops those dimensions.
                            boolean gtDim = rightDimMap.keySet().stream().anyMatch(dim -> !rightDims.contains(dim));
                            if (gtDim) {
                                needUpdate = true;
                            }
                            for (FormulaMemberDto rItem : formulaMemberDtos) {
                                if (rightDims.contains(rItem.getDimNumber())) {
                                    newList.add(rItem);
                                }
                            }
                            Map<String, Long> rightViewMap = modelCache.getViewsByDataSet(rightDataSetId);
                            for (String rightDim : rightDims) {
                                // A dimension that only the right dataset has, and that the right
                                // formula lacks, gets that dimension's none member in the right
                                // dataset's view. If the none member is not found, nothing is
                                // added.
                                if (!leftDims.contains(rightDim) && !rightDimMap.containsKey(rightDim)) {
                                    Dimension rDim = modelCache.getDimension(rightDim);
                                    String noneNumber = rDim.getNoneNumber();
                                    Long viewId = rightViewMap.get(rightDim);
                                    Member noneMember = modelCache.getMember(rightDim, viewId, noneNumber);
                                    if (noneMember != null) {
                                        FormulaMemberDto newItem = new FormulaMemberDto(noneMember.getId(), noneNumber,
                                                noneMember.getLongNumber(), noneMember.getName(), rightDim,
                                                rDim.getShortNumber());
                                        newItem.setViewId(viewId);
                                        View view = rDim.getView(viewId);
                                        if (view != null) {
                                            newItem.setViewNumber(view.getNumber());
                                        }
                                        newList.add(newItem);
                                        needUpdate = true;
                                    }
                                }
                            }
                            if (needUpdate) {
                                // The rebuilt list is keyed by the id of the formula row, which is
                                // written to fpkid below.
                                updateList.add(Pair.of(Long.valueOf(rightItem.getLong("id")), newList));
                            }
                        }
                    }
                }
                if (!updateList.isEmpty()) {
                    List<Object[]> param = new ArrayList<>(10);
                    for (Pair<Long, List<FormulaMemberDto>> row : updateList) {
                        param.add(new Object[]{JSON.toJSONString(row.getRight()), row.getLeft()});
                    }
                    // The parameter arrays put the JSON first and the id second, matching the two
                    // placeholders.
                    String sql = "update t_eb_bizruleformulaacc set fdimenstionjsonfix=?  where fpkid=?";
                    DB.executeBatch(BgBaseConstant.epm, sql, param);
                }
            } catch (Exception e) {
                // A failure on one rule is only logged. The next rule still runs, and
                // updateOldData does not see the error.
                log.error(e);
            }
        }
    }

    /**
     * 更新规则视图
     *
     * @param modelId      模型ID
     * @param hasModelTrans 是否存在模型转化
     * @return 更新是否成功
     */
    public boolean updateRuleView(long modelId, boolean hasModelTrans) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        QFilter Qf1 = new QFilter("model", "=", modelId);
        DynamicObjectCollection businessModels = QueryServiceHelper.query("eb_businessmodel", "id", new QFilter[]{Qf1});
        // When this model has no business model, nothing is touched and the call counts as
        // successful.
        if (businessModels.isEmpty()) {
            return true;
        } else {
            boolean updateSuccess = true;
            // 获取对应的业务模型的默认视图
            Map<Long, Map<String, View>> businessDefaultViewMap = new HashMap<>(16);
            Map<Long, Map<String, Map<String, View>>> businessDimViewsMap = new HashMap<>(16);
            getBusinessModelView(modelCacheHelper, businessModels, businessDefaultViewMap, businessDimViewsMap);
            // 获取抵销方案中的指定成员的视图
            Map<String, Long> ctMemberNumViewMap = new HashMap<>(16);
            Map<Long, Long> ctMemberIdViewMap = new HashMap<>(16);
            Map<Long, Set<String>> ctViewMemberNumberMap = new HashMap<>(16);
            Map<Long, String> ctMemberIdNumberMap = new HashMap<>(16);
            getCtMemberViewMap(modelCacheHelper, ctMemberNumViewMap, ctMemberIdViewMap, ctViewMemberNumberMap, ctMemberIdNumberMap);

            // 查询规则
            List<Map<String, Object>> ruleMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"),
                    "select fid,fmodel,fbizctrlrangeid,fusescope,fmaindimensionid,fnumber,fruleview from t_eb_bizruleset where fmodel = ?", new Object[]{modelId});
            // 规则不为空的情况下执行更新
            if (CollectionUtils.isNotEmpty(ruleMapList)) {
                // Rows are keyed by fid, and on a duplicate fid the first row is kept so toMap
                // does not throw. The casts expect the id columns to come back as Long.
                Map<Long, Map<String, Object>> ruleMap = ruleMapList.stream().collect(Collectors.toMap(e -> (Long) e.get("fid"), v -> v, (v1, v2) -> v1));
                // 查询规则函数
                List<Map<String, Object>> ruleFuncMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"), "select fid,fruleid,ffunctiontype,ffunctioninfostr from t_eb_rulefunction where fruleid in (select fid from t_eb_bizruleset where fmodel = ?)", new Object[]{modelId});
                // groupingBy rejects a null key. A function row without fruleid therefore makes
                // the whole call throw, outside the per-rule try.
                Map<Long, List<Map<String, Object>>> ruleFuncMapGroupRuleId = ruleFuncMapList.stream().collect(Collectors.groupingBy(e -> (Long) e.get("fruleid")));
                // 查询规则科目
                List<Map<String, Object>> ruleAccFuncMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"), "select fpkid,fruleid,fdimenstionjsonfix,fisleft from t_eb_bizruleformulaacc where fruleid in (select fid from t_eb_bizruleset where fmodel = ?)", new Object[]{modelId});
                Map<Long, List<Map<String, Object>>> ruleAccMapGroupRuleId = ruleAccFuncMapList.stream().collect(Collectors.groupingBy(e -> (Long) e.get("fruleid")));
                // 待更新的函数
                List<Object[]> allRuleFuncValues = new ArrayList<>(16);
                // 待更新的规则
                List<Object[]> allRuleValues = new ArrayList<>(16);
                // 待更新的规则科目
                List<Object[]> allRuleAccValues = new ArrayList<>(16);
                // 待更新的规则视图
                List<Object[]> allRuleViewValues = new ArrayList<>(16);
                for (Map.Entry<Long, Map<String, Object>> entry : ruleMap.entrySet()) {
                    List<Object[]> ruleFuncValues = new ArrayList<>(16);
                    List<Object[]> ruleValues = new ArrayList<>(16);
                    List<Object[]> ruleAccValues = new ArrayList<>(16);
                    List<Object[]> ruleViewValues = new ArrayList<>(16);
                    Long ruleId = entry.getKey();
                    Map<String, Object> rule = entry.getValue();
                    String number = (String) rule.get("fnumber");
                    try {
                        Long bizModel = (Long) rule.get("fbizctrlrangeid");
                        Long mainDimId = (Long) rule.get("fmaindimensionid");
                        // Rules without a business model or main dimension are left as they are
                        // and do not count as failures.
                        if (IDUtils.isEmptyLong(bizModel) || IDUtils.isEmptyLong(mainDimId)) {
                            continue;
                        }
                        // 指定抵销方案指定成员视图
                        Map<String, Long> actCtMemberNumViewMap = new HashMap<>(16);
                        Map<Long, Long> actCtMemberIdViewMap = new HashMap<>(16);
                        handleRuleViewUpdate(hasModelTrans, modelCacheHelper, businessDefaultViewMap, businessDimViewsMap, ctMemberNumViewMap, ctMemberIdViewMap, ruleFuncMapGroupRuleId, ruleAccMapGroupRuleId, allRuleFuncValues, allRuleValues, allRuleAccValues, allRuleViewValues, ruleFuncValues, ruleValues, ruleAccValues, ruleViewValues, ruleId, rule, bizModel, mainDimId, actCtMemberNumViewMap, actCtMemberIdViewMap);

                        // 多个抵销方案视图存在时，映射为一个视图
                        Set<Long> ctViewId = getActCtViewIdSet(actCtMemberNumViewMap, actCtMemberIdViewMap);

                        // This is true when the members this rule references map to more than one
                        // distinct offset view.
                        if (ctViewId.size() > 1) {
                            Map<String, Long> _ctMemberNumViewMap = new HashMap<>(16);
                            Map<Long, Long> _ctMemberIdViewMap = new HashMap<>(16);
                            handleSameCtViewIdMap(ctMemberNumViewMap, ctMemberIdViewMap, ctViewMemberNumberMap, ctMemberIdNumberMap, actCtMemberNumViewMap, actCtMemberIdViewMap, _ctMemberNumViewMap, _ctMemberIdViewMap);

                            // This reruns the same update with every offset member pointed at one
                            // view. The per-rule lists still hold the first pass's rows. The act
                            // maps passed in are the ones the first pass filled.
                            handleRuleViewUpdate(hasModelTrans, modelCacheHelper, businessDefaultViewMap, businessDimViewsMap, _ctMemberNumViewMap, _ctMemberIdViewMap, ruleFuncMapGroupRuleId, ruleAccMapGroupRuleId, allRuleFuncValues, allRuleValues, allRuleAccValues, allRuleViewValues, ruleFuncValues, ruleValues, ruleAccValues, ruleViewValues, ruleId, rule, bizModel, mainDimId, actCtMemberNumViewMap, actCtMemberIdViewMap);
                        }
                    } catch (Exception e) {
                        // One failing rule does not stop the others. Rows queued by the rules that
                        // succeeded are still written, and the method returns false.
                        log.error("updateRuleViewFail_" + number + ":", e);
                        updateSuccess = false;
                    }

                }
                // 批量更新函数
                if (allRuleFuncValues.size() > 0) {
                    String sql = "update t_eb_rulefunction set ffunctioninfostr = ? where fid = ?";
                    DB.executeBatch(BgFormConstant.DBROUTE, sql, allRuleFuncValues);
                }
                // 批量更新规则范围
                if (allRuleValues.size() > 0) {
                    String sql = "update t_eb_bizruleset set fusescope = ? where fid = ?";
                    DB.executeBatch(BgFormConstant.DBROUTE, sql, allRuleValues);
                }
                // 批量规则科目
                if (allRuleAccValues.size() > 0) {
                    String sql = "update t_eb_bizruleformulaacc set fdimenstionjsonfix = ? where fpkid = ?";
                    DB.executeBatch(BgFormConstant.DBROUTE, sql, allRuleAccValues);
                }
                // 批量规则视图
                if (allRuleViewValues.size() > 0) {
                    String sql = "update t_eb_bizruleset set fruleview = ? where fid = ?";
                    DB.executeBatch(BgFormConstant.DBROUTE, sql, allRuleViewValues);
                }
            }


            // 处理分配规则
            List<Map<String, Object>> ruleBatchMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"), "select fid,fmodel,fbizctrlrange,fruletemplate,fnumber,fruleview,fdataset from t_eb_rulebatch where fmodel = ?", new Object[]{modelId});
            // Without allocation rules, the result reflects the rule pass alone.
            if (CollectionUtils.isEmpty(ruleBatchMapList)) {
                return updateSuccess;
            }
            Map<Long, Map<String, Object>> ruleBatchMap = ruleBatchMapList.stream().collect(Collectors.toMap(e -> (Long) e.get("fid"), v -> v, (v1, v2) -> v1));
            // 查询分配规则组规则取数关系子表
            List<Map<String, Object>> ruleBatchRelationMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"), "select fid,frulebatch,fscope from t_eb_rulebatchrelation where frulebatch in (select fid from t_eb_rulebatch where fmodel = ?)", new Object[]{modelId});

            // 待更新的规则批量分配
            List<Object[]> allRuleBatchValues = new ArrayList<>(16);
            // 待更新的规则批量分配视图
            List<Object[]> allRuleBatchViewValues = new ArrayList<>(16);
            // 待更新的规则批量分配取数关系
            List<Object[]> allRuleBatchRelationValues = new ArrayList<>(16);

            // This groups relation rows by their allocation rule id. A relation row without
            // frulebatch makes groupingBy throw, outside the per-batch try.
            Map<Long, List<Map<String, Object>>> ruleBatchRelationMapGroupRuleId = ruleBatchRelationMapList.stream().collect(Collectors.groupingBy(e -> (Long) e.get("frulebatch")));
            for (Map.Entry<Long, Map<String, Object>> entry : ruleBatchMap.entrySet()) {
                List<Object[]> ruleBatchValues = new ArrayList<>(16);
                List<Object[]> ruleBatchViewValues = new ArrayList<>(16);
                List<Object[]> ruleBatchRelationValues = new ArrayList<>(16);
                Map<String, Object> ruleBatch = entry.getValue();
                String number = (String) ruleBatch.get("fnumber");
                Map<String, String> ruleViewMap = new HashMap<>(16);
                try {
                    Long ruleBatchId = entry.getKey();
                    // 业务模型
                    Long bizModel = (Long) ruleBatch.get("fbizctrlrange");
                    Long dataSet = (Long) ruleBatch.get("fdataset");
                    Long batchId = (Long) ruleBatch.get("fid");
                    Map<String, View> defaultViewMap = businessDefaultViewMap.get(bizModel);
                    Map<String, Map<String, View>> tempDimViewMap = businessDimViewsMap.get(bizModel);
                    String ruleTemplate = (String) ruleBatch.get("fruletemplate");
                    // 指定抵销方案指定成员视图
                    Map<String, Long> actCtMemberNumViewMap = new HashMap<>(16);
                    Map<Long, Long> actCtMemberIdViewMap = new HashMap<>(16);
                    handleBatchRuleViewUpdate(hasModelTrans, modelCacheHelper, ctMemberNumViewMap, ctMemberIdViewMap, allRuleBatchValues, allRuleBatchViewValues, allRuleBatchRelationValues, ruleBatchRelationMapGroupRuleId, ruleBatchValues, ruleBatchViewValues, ruleBatchRelationValues, ruleViewMap, ruleBatchId, dataSet, batchId, defaultViewMap, tempDimViewMap, ruleTemplate, actCtMemberNumViewMap, actCtMemberIdViewMap);
                    // 多个抵销方案视图存在时，映射为一个视图
                    Set<Long> ctViewId = getActCtViewIdSet(actCtMemberNumViewMap, actCtMemberIdViewMap);

                    if (ctViewId.size() > 1) {
                        Map<String, Long> _ctMemberNumViewMap = new HashMap<>(16);
                        Map<Long, Long> _ctMemberIdViewMap = new HashMap<>(16);
                        handleSameCtViewIdMap(ctMemberNumViewMap, ctMemberIdViewMap, ctViewMemberNumberMap, ctMemberIdNumberMap, actCtMemberNumViewMap, actCtMemberIdViewMap, _ctMemberNumViewMap, _ctMemberIdViewMap);
                        // This follows the same two-pass scheme as for rules. ruleBatchValues,
                        // ruleBatchViewValues and ruleBatchRelationValues still hold first-pass
                        // rows. This call appends them to the batch lists again together with its
                        // own, so the second pass's rows for the same id come last. ruleViewMap is
                        // shared, so second-pass entries replace first-pass ones with the same
                        // key.
                        handleBatchRuleViewUpdate(hasModelTrans, modelCacheHelper, _ctMemberNumViewMap, _ctMemberIdViewMap, allRuleBatchValues, allRuleBatchViewValues, allRuleBatchRelationValues, ruleBatchRelationMapGroupRuleId, ruleBatchValues, ruleBatchViewValues, ruleBatchRelationValues, ruleViewMap, ruleBatchId, dataSet, batchId, defaultViewMap, tempDimViewMap, ruleTemplate, actCtMemberNumViewMap, actCtMemberIdViewMap);
                    }
                } catch (Exception e) {
                    // A failing batch is logged by number and the loop goes on. The overall result
                    // becomes false.
                    log.error("updateRuleViewFailBatch_" + number + ":", e);
                    updateSuccess = false;
                }
            }
            // 批量更新分配规则单据
            if (allRuleBatchValues.size() > 0) {
                String sql = "update t_eb_rulebatch set fruletemplate = ? where fid = ?";
                DB.executeBatch(BgFormConstant.DBROUTE, sql, allRuleBatchValues);
            }
            // 批量更新分配规则视图单据
            if (allRuleBatchViewValues.size() > 0) {
                String sql = "update t_eb_rulebatch set fruleview = ? where fid = ?";
                DB.executeBatch(BgFormConstant.DBROUTE, sql, allRuleBatchViewValues);
            }
            // 批量更新分配规则取数关系单据
            if (allRuleBatchRelationValues.size() > 0) {
                String sql = "update t_eb_rulebatchrelation set fscope = ? where fid = ?";
                DB.executeBatch(BgFormConstant.DBROUTE, sql, allRuleBatchRelationValues);
            }
            return updateSuccess;
        }
    }

    /**
     * 抵销方案指定成员视图对应的成员集合的值存在多个元素的情况下，
     * 寻找一个包含全部成员的视图，映射为一个视图
     * @param ctMemberNumViewMap 抵销方案指定成员编码视图
     * @param ctMemberIdViewMap 抵销方案指定成员ID视图
     * @param ctViewMemberNumberMap 视图对应的成员编码集合
     * @param ctMemberIdNumberMap 抵销成员号码
     * @param actCtMemberNumViewMap 实表抵销方案指定成员编码视图
     * @param actCtMemberIdViewMap  实表抵销方案指定成员视图
     * @param _ctMemberNumViewMap  目标抵销方案指定成员编码视图
     * @param _ctMemberIdViewMap 目标抵销方案指定成员视图
     */
    private void handleSameCtViewIdMap(Map<String, Long> ctMemberNumViewMap, Map<Long, Long> ctMemberIdViewMap, Map<Long, Set<String>> ctViewMemberNumberMap, Map<Long, String> ctMemberIdNumberMap, Map<String, Long> actCtMemberNumViewMap, Map<Long, Long> actCtMemberIdViewMap, Map<String, Long> _ctMemberNumViewMap, Map<Long, Long> _ctMemberIdViewMap) {
        Set<String> ctMemNumberSet = new HashSet<>(16);
        ctMemNumberSet.addAll(actCtMemberNumViewMap.keySet());
        for (Long _ctViewId : actCtMemberIdViewMap.keySet()) {
            // These keys are member ids, turned into numbers through ctMemberIdNumberMap. An id
            // missing there adds null, which no view set without null can cover, so the fallback
            // is kept.
            ctMemNumberSet.add(ctMemberIdNumberMap.get(_ctViewId));
        }
        // The fallback target is the first value of ctMemberNumViewMap in hash order. That map
        // must not be empty, or next() throws and the caller logs the item as failed.
        Long actCtViewId = ctMemberNumViewMap.values().iterator().next();
        for (Map.Entry<Long, Set<String>> setEntry : ctViewMemberNumberMap.entrySet()) {
            Long _ctViewId = setEntry.getKey();
            Set<String> memberNumSet = setEntry.getValue();
            // The first view whose members cover every referenced member wins. With several
            // candidates, which one is picked depends on HashMap order.
            if (memberNumSet.containsAll(ctMemNumberSet)) {
                actCtViewId = _ctViewId;
                break;
            }
        }

        Long finalActCtViewId = actCtViewId;
        // Every configured offset member is mapped to the chosen view, not only those this item
        // references.
        ctMemberNumViewMap.forEach((k, v) -> _ctMemberNumViewMap.put(k, finalActCtViewId));
        ctMemberIdViewMap.forEach((k, v) -> _ctMemberIdViewMap.put(k, finalActCtViewId));
    }

    /**
     * 获取存在于抵销方案指定成员中的视图id集合
     * @param actCtMemberNumViewMap 抵销方案指定成员编码视图
     * @param actCtMemberIdViewMap 抵销方案指定成员ID视图
     * @return 视图集合
     */
    @NotNull
    private Set<Long> getActCtViewIdSet(Map<String, Long> actCtMemberNumViewMap, Map<Long, Long> actCtMemberIdViewMap) {
        // This collects the distinct view ids across both maps. A size above one triggers the
        // second pass in the caller.
        Set<Long> ctViewId = new HashSet<>(16);
        ctViewId.addAll(actCtMemberNumViewMap.values());
        ctViewId.addAll(actCtMemberIdViewMap.values());
        return ctViewId;
    }

    /**
     * 分配规则视图更新
     * @param hasModelTrans 是否存在模型转化
     * @param modelCacheHelper 模型介质帮助
     * @param ctMemberNumViewMap 抵销方案指定成员编码视图
     * @param ctMemberIdViewMap 抵销方案指定成员ID视图
     * @param allRuleBatchValues 所有的规则批量
     * @param allRuleBatchViewValues 所有的规则批量视图
     * @param allRuleBatchRelationValues 所有的规则批量取数关系
     * @param ruleBatchRelationMapGroupRuleId 分配规则ID分组的分配规则关系
     * @param ruleBatchValues 批量分配规则
     * @param ruleBatchViewValues 批量分配规则视图
     * @param ruleBatchRelationValues 规则批量取数关系
     * @param ruleViewMap 规则视图映射
     * @param ruleBatchId 分配规则ID
     * @param dataSet 数据集
     * @param batchId 批次ID
     * @param defaultViewMap 默认视图映射
     * @param tempDimViewMap 临时维度视图映射
     * @param ruleTemplate 分配规则模板
     * @param actCtMemberNumViewMap 实表成员编码视图映射
     * @param actCtMemberIdViewMap 实表抵销方案指定成员ID视图
     */
    private void handleBatchRuleViewUpdate(boolean hasModelTrans, IModelCacheHelper modelCacheHelper, Map<String, Long> ctMemberNumViewMap, Map<Long, Long> ctMemberIdViewMap, List<Object[]> allRuleBatchValues, List<Object[]> allRuleBatchViewValues, List<Object[]> allRuleBatchRelationValues, Map<Long, List<Map<String, Object>>> ruleBatchRelationMapGroupRuleId, List<Object[]> ruleBatchValues, List<Object[]> ruleBatchViewValues, List<Object[]> ruleBatchRelationValues, Map<String, String> ruleViewMap, Long ruleBatchId, Long dataSet, Long batchId, Map<String, View> defaultViewMap, Map<String, Map<String, View>> tempDimViewMap, String ruleTemplate, Map<String, Long> actCtMemberNumViewMap, Map<Long, Long> actCtMemberIdViewMap) {
        boolean batchHasSetView = false;
        RuleManageRowPojo ruleManageRowPojo = JsonUtils.readValue(ruleTemplate, RuleManageRowPojo.class);

        // 获取主维度视图
        String mainDimNumber = ruleManageRowPojo.getDimensionNumberString();
        // defaultViewMap is null when the batch's business model has no entry in
        // businessDefaultViewMap. Unlike rules, batches are not skipped for an empty business
        // model, so this throws and the batch is recorded as failed.
        View mainDimDefaultView = defaultViewMap.get(mainDimNumber);
        Map<String, View> mainViewMapByNumber = tempDimViewMap.get(mainDimNumber);
        // Dimensions listed in View.NoViewDimNums take no view.
        boolean mainDimHasView = !View.NoViewDimNums.contains(mainDimNumber);

        // 主维度视图更新
        batchHasSetView = handleRuleBatchMainViewUpdate(hasModelTrans, batchHasSetView, ruleManageRowPojo, mainDimDefaultView, mainViewMapByNumber, mainDimHasView, mainDimNumber, ruleViewMap);

        // FormulaPojoList 分配规则公式列表
        batchHasSetView = handleRuleBatchFormulaPojoListViewUpdate(hasModelTrans, modelCacheHelper, defaultViewMap, tempDimViewMap, batchHasSetView, ruleManageRowPojo, mainDimNumber, mainDimDefaultView, mainViewMapByNumber, mainDimHasView, ruleViewMap, ctMemberNumViewMap, ctMemberIdViewMap, actCtMemberNumViewMap, actCtMemberIdViewMap);

        // RuleRange 维度规则列表
        batchHasSetView = handleRuleBatchRuleRangeViewUpdate(hasModelTrans, defaultViewMap, tempDimViewMap, batchHasSetView, ruleManageRowPojo, modelCacheHelper, ruleViewMap, ctMemberNumViewMap, dataSet, actCtMemberNumViewMap);

        // 规则批量分配更新
        if (batchHasSetView) {
            Object[] oneRowRuleBatchVal = new Object[2];
            // Index 0 is the new value and index 1 the id, matching the parameter order of the
            // update statement.
            oneRowRuleBatchVal[1] = batchId;
            oneRowRuleBatchVal[0] = SerializationUtils.toJsonString(ruleManageRowPojo);
            ruleBatchValues.add(oneRowRuleBatchVal);
            // The template row is queued before the relations are processed. If a relation then
            // throws, this batch's template is still written although the batch counts as failed.
            allRuleBatchValues.addAll(ruleBatchValues);
        }

        // 取数关系更新
        List<Map<String, Object>> ruleBatchRelations = ruleBatchRelationMapGroupRuleId.get(ruleBatchId);
        // Batches without relations get null from the grouping map, and isNotEmpty covers that.
        if (CollectionUtils.isNotEmpty(ruleBatchRelations)) {
            for (Map<String, Object> ruleBatchRelation : ruleBatchRelations) {
                boolean batchRelationHasSetView = false;
                String scope = (String) ruleBatchRelation.get("fscope");
                RuleBatchPlanRowPojo ruleBatchPlanRowPojo = JsonUtils.readValue(scope, RuleBatchPlanRowPojo.class);
                // 取数关系左侧区间更新
                batchRelationHasSetView = handleRuleBatchRelationLeftRangeViewUpdate(hasModelTrans, defaultViewMap, tempDimViewMap, batchRelationHasSetView, ruleBatchPlanRowPojo, ruleManageRowPojo, modelCacheHelper, ruleViewMap, ctMemberNumViewMap, actCtMemberNumViewMap, actCtMemberIdViewMap);
                // 取数关系右侧区间更新
                batchRelationHasSetView = handleRuleBatchRelationRightRangeViewUpdate(hasModelTrans, defaultViewMap, tempDimViewMap, batchRelationHasSetView, ruleBatchPlanRowPojo, ruleViewMap, ctMemberNumViewMap, actCtMemberNumViewMap, actCtMemberIdViewMap);

                // Only relations whose scope changed are written back. Each goes into fscope under
                // its own fid.
                if (batchRelationHasSetView) {
                    Object[] oneRowRuleBatchRelationVal = new Object[2];
                    oneRowRuleBatchRelationVal[1] = (Long) ruleBatchRelation.get("fid");
                    oneRowRuleBatchRelationVal[0] = JsonUtils.getJsonString(ruleBatchPlanRowPojo);
                    ruleBatchRelationValues.add(oneRowRuleBatchRelationVal);
                }
            }
            allRuleBatchRelationValues.addAll(ruleBatchRelationValues);
        }

        // fruleview is written only when some step recorded a view. An empty map leaves the stored
        // value unchanged.
        if (!ruleViewMap.isEmpty()) {
            Object[] oneRowRuleBatchViewVal = new Object[2];
            oneRowRuleBatchViewVal[1] = ruleBatchId;
            oneRowRuleBatchViewVal[0] = JSON.toJSONString(ruleViewMap);
            ruleBatchViewValues.add(oneRowRuleBatchViewVal);
            allRuleBatchViewValues.addAll(ruleBatchViewValues);
        }
    }

    /**
     * Updates one rule's formulas, amount range and amount formulas. Each per-rule list is
     * appended to its matching all* list right after its handler fills it. The act* maps collect
     * the change-type views actually applied.
     */
    private void handleRuleViewUpdate(boolean hasModelTrans,
                                      IModelCacheHelper modelCacheHelper,
                                      Map<Long, Map<String, View>> businessDefaultViewMap,
                                      Map<Long, Map<String, Map<String, View>>> businessDimViewsMap,
                                      Map<String, Long> ctMemberNumViewMap,
                                      Map<Long, Long> ctMemberIdViewMap,
                                      Map<Long, List<Map<String, Object>>> ruleFuncMapGroupRuleId,
                                      Map<Long, List<Map<String, Object>>> ruleAccMapGroupRuleId,
                                      List<Object[]> allRuleFuncValues,
                                      List<Object[]> allRuleValues,
                                      List<Object[]> allRuleAccValues,
                                      List<Object[]> allRuleViewValues,
                                      List<Object[]> ruleFuncValues,
                                      List<Object[]> ruleValues,
                                      List<Object[]> ruleAccValues,
                                      List<Object[]> ruleViewValues,
                                      Long ruleId,
                                      Map<String, Object> rule,
                                      Long bizModel,
                                      Long mainDimId,
                                      Map<String, Long> actCtMemberNumViewMap,
                                      Map<Long, Long> actCtMemberIdViewMap) {


        // One map is shared by the formula, range and amount-formula handlers, so all three
        // contribute to the single view row built below.
        Map<String, String> ruleViewMap = new HashMap<>(16);
        String mainDimNumber = modelCacheHelper.getDimension(mainDimId).getNumber();
        Map<String, View> defaultViewMap = businessDefaultViewMap.get(bizModel);

        Map<String, Map<String, View>> tempDimViewMap = businessDimViewsMap.get(bizModel);


        //规则公式
        List<Map<String, Object>> ruleFuncList = ruleFuncMapGroupRuleId.get(ruleId);


        handleRuleFunctionViewUpdate(hasModelTrans, ruleFuncValues, mainDimNumber, defaultViewMap,
                tempDimViewMap, ruleFuncList, ruleViewMap, ctMemberNumViewMap, ctMemberIdViewMap, actCtMemberNumViewMap, actCtMemberIdViewMap);

        allRuleFuncValues.addAll(ruleFuncValues);

        List<Map<String, Object>> ruleAccList = ruleAccMapGroupRuleId.get(ruleId);

        // This is derived from the amount formulas before the range handler runs, because the
        // range handler needs it. Keep this call ahead of handleRuleRangeViewUpdate.
        FormulaMemberDto firstFormulaMember = getFirstFormulaMemberByRule(ruleAccList, mainDimNumber);

        //金额取数范围
        handleRuleRangeViewUpdate(hasModelTrans, ruleValues, ruleId, rule, defaultViewMap,
                tempDimViewMap, modelCacheHelper, firstFormulaMember, ruleViewMap, mainDimNumber, ctMemberNumViewMap, actCtMemberNumViewMap);

        allRuleValues.addAll(ruleValues);

        //金额取数公式
        handleRuleAccViewUpdate(hasModelTrans, ruleAccValues, defaultViewMap, tempDimViewMap, ruleAccList, ruleViewMap, ctMemberNumViewMap, actCtMemberNumViewMap);

        allRuleAccValues.addAll(ruleAccValues);

        // A view row is emitted only when at least one of the three handlers recorded a view.
        // Rules that touch no viewed dimension produce no row.
        if (!ruleViewMap.isEmpty()) {
            //组装视图值
            Object[] oneRowRuleViewVal = new Object[2];
            // Row layout is fixed: index 0 holds the JSON of dimension number to view number, and
            // index 1 holds the rule id. Reordering these breaks whatever consumes the rows.
            oneRowRuleViewVal[1] = ruleId;
            oneRowRuleViewVal[0] = JSON.toJSONString(ruleViewMap);
            ruleViewValues.add(oneRowRuleViewVal);
            allRuleViewValues.addAll(ruleViewValues);
        }
    }

    /**
     * Fills the four out-maps from every view of the change-type dimension. Views the dimension
     * cannot return are skipped.
     */
    private void getCtMemberViewMap(IModelCacheHelper modelCacheHelper, Map<String, Long> ctMemberNumViewMap,
                                    Map<Long, Long> ctMemberIdViewMap, Map<Long, Set<String>> ctViewMemberNumberMap, Map<Long, String> ctMemberIdNumberMap) {
        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.ChangeType.getNumber());
        List<Long> viewList = dimension.getViewList();
        for (Long viewId : viewList) {
            View view = dimension.getView(viewId);
            if (view == null) {
                continue;
            }
            List<Member> allMembers = view.getAllMembers();
            // Every member is recorded in the number set and in the id-to-number map, including
            // reference members.
            ctViewMemberNumberMap.put(viewId, allMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
            for (Member member : allMembers) {
                ctMemberIdNumberMap.put(member.getId(), member.getNumber());
                //只有非引用才有视图
                if (member.getSource().equals(ViewMemberSourceEnum.INNER_REF.getIndex()) || member.getSource().equals(ViewMemberSourceEnum.OUTER_REF.getIndex()) || !(member instanceof ViewMember)) {
                    continue;
                }
                Long _viewId = ((ViewMember) member).getViewId();
                // A member number found in several views keeps the last view put.
                ctMemberNumViewMap.put(member.getNumber(), _viewId);
                ctMemberIdViewMap.put(member.getId(), _viewId);
            }
        }
    }

    /**
     * Reassigns views on the right-hand formulas' scope members in place. The flag comes in by
     * value and goes out as true once any member's view is set, so callers must use the return
     * value.
     */
    private boolean handleRuleBatchRelationRightRangeViewUpdate(boolean hasModelTrans, Map<String, View> defaultViewMap, Map<String, Map<String, View>> tempDimViewMap, boolean batchRelationHasSetView,
                                                                RuleBatchPlanRowPojo ruleBatchPlanRowPojo, Map<String, String> ruleViewMap, Map<String, Long> ctMemberNumViewMap, Map<String, Long> actCtMemberNumViewMap,
                                                                Map<Long, Long> actCtMemberIdViewMap) {

        //校验金额取数范围有没有视图
        // 视图取不到对应的则设置为默认
        List<RuleBatchPlanFormulaPojo> rightRuleBatchPlanFormulaPojoList = ruleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList();
        if (CollectionUtils.isNotEmpty(rightRuleBatchPlanFormulaPojoList)) {
            for (RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : rightRuleBatchPlanFormulaPojoList) {
                for (RuleBatchPlanScopePojo ruleBatchPlanScopePojo : ruleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList()) {

                    String scopeDimensionNumberStr = ruleBatchPlanScopePojo.getDimensionNumberString();
                    // Dimensions listed in View.NoViewDimNums carry no view and are left
                    // untouched.
                    if (View.NoViewDimNums.contains(scopeDimensionNumberStr)) {
                        continue;
                    }
                    for (MemberPojo memberPojo : ruleBatchPlanScopePojo.getMemberPojoList()) {
                        Long viewId = IDUtils.toLong(memberPojo.getViewIdString());
                        String viewNumberString = memberPojo.getViewNumberString();
                        String viewNameString = memberPojo.getViewNameString();
                        View defaultView = defaultViewMap.get(scopeDimensionNumberStr);
                        Map<String, View> viewMapByNumber = tempDimViewMap.get(scopeDimensionNumberStr);

                        Set<Long> viewIdSet = new HashSet<>(16);
                        if (defaultView != null) {
                            viewIdSet.add(defaultView.getId());
                        }
                        if (viewMapByNumber != null && !viewMapByNumber.isEmpty()) {
                            Set<Long> collect = viewMapByNumber.values().stream().map(BaseCache::getId).collect(Collectors.toSet());
                            viewIdSet.addAll(collect);
                        }

                        // For change-type scopes the view comes only from the member number. If
                        // the number is not mapped, the member keeps its current view and gets no
                        // default.
                        if (isCtDim(scopeDimensionNumberStr)) {
                            Long ctViewId = ctMemberNumViewMap.get(memberPojo.getMemberNumberString());
                            if (IDUtils.isNotEmptyLong(ctViewId)) {
                                memberPojo.setViewIdString(IDUtils.toString(ctViewId));
                                viewNameString = getViewNameByBusinessAndDim(ctViewId, viewNameString, viewMapByNumber);
                                memberPojo.setViewNameString(viewNameString);

                                viewNumberString = getViewNumberByBusinessAndDim(ctViewId, viewNumberString, viewMapByNumber);
                                memberPojo.setViewNumberString(viewNumberString);

                                batchRelationHasSetView = true;
                                putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, viewNumberString);
                                // The act map records only mappings that were applied.
                                actCtMemberNumViewMap.put(memberPojo.getMemberNumberString(), ctViewId);
                            }
                            continue;
                        }
                        // With a model transfer, the stored view is matched by number against the
                        // current dimension views and only its id is replaced. With no match, or
                        // an empty id, the default view is used if there is one.
                        if (hasModelTrans) {
                            if (IDUtils.isNotEmptyLong(viewId)) {
                                if (viewMapByNumber != null && viewMapByNumber.containsKey(viewNumberString)) {
                                    View view = viewMapByNumber.get(viewNumberString);
                                    memberPojo.setViewIdString(IDUtils.toString(view.getId()));
                                    batchRelationHasSetView = true;
                                    putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, view.getNumber());
                                } else if (defaultView != null) {
                                    memberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                                    memberPojo.setViewNameString(defaultView.getName());
                                    memberPojo.setViewNumberString(defaultView.getNumber());
                                    batchRelationHasSetView = true;
                                    putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, defaultView.getNumber());
                                }
                            } else if (defaultView != null) {
                                memberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                                memberPojo.setViewNameString(defaultView.getName());
                                memberPojo.setViewNumberString(defaultView.getNumber());
                                batchRelationHasSetView = true;
                                putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, defaultView.getNumber());
                            }
                        } else {
                            // Without a transfer, the stored id is kept only when it belongs to
                            // the default view or to one of the dimension's views. An empty or
                            // foreign id falls back to the default. With no default view, the
                            // stored view is kept as is.
                            if (defaultView != null && (IDUtils.isEmptyLong(viewId) || !viewIdSet.contains(viewId))) {
                                // 设置为默认
                                memberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                                memberPojo.setViewNameString(defaultView.getName());
                                memberPojo.setViewNumberString(defaultView.getNumber());
                                batchRelationHasSetView = true;
                                putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, defaultView.getNumber());
                            } else {
                                // A kept id with a blank number gets its number looked up. The
                                // lookup can still return blank, and that value is put into the
                                // map.
                                if (StringUtils.isBlank(viewNumberString)) {
                                    viewNumberString = getViewNumberByBusinessAndDim(viewId, viewNumberString, viewMapByNumber);
                                    memberPojo.setViewNumberString(viewNumberString);
                                    batchRelationHasSetView = true;
                                }
                                putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, viewNumberString);
                            }
                        }


                    }
                }
            }
        }
        return batchRelationHasSetView;
    }

    /**
     * Returns "" when the map is null, not the passed-in number. When no view in the map has this
     * id, the passed-in number comes back unchanged. A null id never matches.
     */
    private String getViewNumberByBusinessAndDim(Long viewId, String viewNumberString, Map<String, View> viewMapByNumber) {
        if (viewMapByNumber == null) {
            return "";
        }
        for (Map.Entry<String, View> entry : viewMapByNumber.entrySet()) {
            View view = entry.getValue();
            if (view.getId().equals(viewId)) {
                viewNumberString = view.getNumber();
                break;
            }
        }
        return viewNumberString;
    }

    /**
     * Same contract as the number lookup, but for the view name.
     */
    private String getViewNameByBusinessAndDim(Long viewId, String viewNameString, Map<String, View> viewMapByNumber) {
        if (viewMapByNumber == null) {
            return "";
        }
        for (Map.Entry<String, View> entry : viewMapByNumber.entrySet()) {
            View view = entry.getValue();
            if (view.getId().equals(viewId)) {
                viewNameString = view.getName();
                break;
            }
        }
        return viewNameString;
    }

    /**
     * Reassigns views on the left formula's scope members, as the right-hand variant does. It then
     * adds a generated scope for each individual rule range dimension that the left formula lacks.
     */
    private boolean handleRuleBatchRelationLeftRangeViewUpdate(boolean hasModelTrans, Map<String, View> defaultViewMap, Map<String, Map<String, View>> tempDimViewMap, boolean batchRelationHasSetView,
                                                               RuleBatchPlanRowPojo ruleBatchPlanRowPojo, RuleManageRowPojo ruleManageRowPojo, IModelCacheHelper modelCacheHelper,
                                                               Map<String, String> ruleViewMap, Map<String, Long> ctMemberNumViewMap, Map<String, Long> actCtMemberNumViewMap, Map<Long, Long> actCtMemberIdViewMap) {

        Set<String> individualRuleRangeDimSet = new HashSet<>(16);
        List<RuleRangePojo> individualRuleRangePojoList = ruleManageRowPojo.getIndividualRuleRangePojoList();
        if (CollectionUtils.isNotEmpty(individualRuleRangePojoList)) {
            individualRuleRangeDimSet = individualRuleRangePojoList.stream().map(RuleRangePojo::getNumberString).collect(Collectors.toSet());
        }


        //校验金额取数范围有没有视图
        // 视图取不到对应的则设置为默认
        Set<String> leftIndividualRuleRangeHasMemDimSet = new HashSet<>(16);
        RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo = ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
        List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = new ArrayList<>(16);
        // When the row has no left formula, a fresh formula and scope list are used. They are
        // attached to the row only if some dimension needs a generated scope.
        if (leftRuleBatchPlanFormulaPojo != null) {
            ruleBatchPlanScopePojoList = leftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
            for (RuleBatchPlanScopePojo ruleBatchPlanScopePojo : ruleBatchPlanScopePojoList) {

                String scopeDimensionNumberStr = ruleBatchPlanScopePojo.getDimensionNumberString();

                // Recorded before the NoViewDimNums skip, so those dimensions also count as
                // present and get no generated scope.
                leftIndividualRuleRangeHasMemDimSet.add(scopeDimensionNumberStr);
                if (View.NoViewDimNums.contains(scopeDimensionNumberStr)) {
                    continue;
                }



                View defaultView = defaultViewMap.get(scopeDimensionNumberStr);
                Map<String, View> viewMapByNumber = tempDimViewMap.get(scopeDimensionNumberStr);
                Set<Long> viewIdSet = new HashSet<>(16);
                if (defaultView != null) {
                    viewIdSet.add(defaultView.getId());
                }
                if (viewMapByNumber != null && !viewMapByNumber.isEmpty()) {
                    Set<Long> collect = viewMapByNumber.values().stream().map(BaseCache::getId).collect(Collectors.toSet());
                    viewIdSet.addAll(collect);
                }

                for (MemberPojo memberPojo : ruleBatchPlanScopePojo.getMemberPojoList()) {

                    Long viewId = IDUtils.toLong(memberPojo.getViewIdString());
                    String viewNumberString = memberPojo.getViewNumberString();
                    String viewNameString = memberPojo.getViewNameString();
                    if (isCtDim(scopeDimensionNumberStr)) {
                        Long ctViewId = ctMemberNumViewMap.get(memberPojo.getMemberNumberString());
                        if (IDUtils.isNotEmptyLong(ctViewId)) {
                            memberPojo.setViewIdString(IDUtils.toString(ctViewId));
                            viewNameString = getViewNameByBusinessAndDim(ctViewId, viewNameString, viewMapByNumber);
                            memberPojo.setViewNameString(viewNameString);

                            viewNumberString = getViewNumberByBusinessAndDim(ctViewId, viewNumberString, viewMapByNumber);
                            memberPojo.setViewNumberString(viewNumberString);

                            batchRelationHasSetView = true;
                            putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, viewNumberString);
                            actCtMemberNumViewMap.put(memberPojo.getMemberNumberString(), ctViewId);
                        }
                        continue;
                    }
                    if (hasModelTrans) {
                        if (IDUtils.isNotEmptyLong(viewId)) {
                            if (viewMapByNumber != null && viewMapByNumber.containsKey(viewNumberString)) {
                                View view = viewMapByNumber.get(viewNumberString);
                                memberPojo.setViewIdString(IDUtils.toString(view.getId()));
                                batchRelationHasSetView = true;
                                putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, view.getNumber());
                            } else if (defaultView != null){
                                memberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                                memberPojo.setViewNameString(defaultView.getName());
                                memberPojo.setViewNumberString(defaultView.getNumber());
                                batchRelationHasSetView = true;
                                putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, defaultView.getNumber());
                            }
                        } else if (defaultView != null) {
                            memberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                            memberPojo.setViewNameString(defaultView.getName());
                            memberPojo.setViewNumberString(defaultView.getNumber());
                            batchRelationHasSetView = true;
                            putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, defaultView.getNumber());
                        }
                    } else {
                        if (defaultView != null && (IDUtils.isEmptyLong(viewId) || !viewIdSet.contains(viewId))) {
                            // 设置为默认
                            memberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                            memberPojo.setViewNameString(defaultView.getName());
                            memberPojo.setViewNumberString(defaultView.getNumber());
                            batchRelationHasSetView = true;
                            putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, defaultView.getNumber());
                        } else {
                            if (StringUtils.isBlank(viewNumberString)) {
                                viewNumberString = getViewNumberByBusinessAndDim(viewId, viewNumberString, viewMapByNumber);
                                memberPojo.setViewNumberString(viewNumberString);
                                batchRelationHasSetView = true;
                            }
                            putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, viewNumberString);
                        }
                    }
                }
            }
        } else {
            leftRuleBatchPlanFormulaPojo = new RuleBatchPlanFormulaPojo();
        }

        // What remains are the individual range dimensions that have no scope on the left side.
        individualRuleRangeDimSet.removeAll(leftIndividualRuleRangeHasMemDimSet);


        if (CollectionUtils.isNotEmpty(individualRuleRangeDimSet)) {
            Set<String> cannotSelDimRootSet = Sets.newHashSet(SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.ChangeType.getNumber(), SysDimensionEnum.InternalCompany.getNumber());
            for (String dimNum : individualRuleRangeDimSet) {
                if (View.NoViewDimNums.contains(dimNum)) {
                    continue;
                }
                // Marked as set even when the dimension has no default view and no view is
                // written.
                batchRelationHasSetView = true;
                // A 0 view id is passed to the cache lookups when the dimension has no default
                // view.
                Long viewId = 0L;
                View view = defaultViewMap.get(dimNum);
                if (view != null) {
                    viewId = view.getId();
                    putRuleViewMap(dimNum, ruleViewMap, view.getNumber());
                }
                Dimension dimension = modelCacheHelper.getDimension(dimNum);
                Member rootMember = modelCacheHelper.getRootMember(dimNum, viewId);
                RuleBatchPlanScopePojo ruleBatchPlanScopePojo = new RuleBatchPlanScopePojo();
                //添加
                ruleBatchPlanScopePojo.setDimensionNumberString(dimension.getNumber());
                // Appended to the list taken from the existing left formula when there is one, so
                // the row's own scope list grows in place.
                ruleBatchPlanScopePojoList.add(ruleBatchPlanScopePojo);
                List<MemberPojo> memberPojoList = new ArrayList<>(16);
                //设置默认值
                ruleBatchPlanScopePojo.setMemberPojoList(memberPojoList);

                // For the dimensions in cannotSelDimRootSet, the scope gets the members returned
                // for the root by getMember with argument 20, not the root itself. An empty result
                // leaves that scope with no members.
                if (cannotSelDimRootSet.contains(dimNum)) {
                    List<Member> members = modelCacheHelper.getMember(dimNum, viewId, rootMember.getNumber(), 20);
                    if (CollectionUtils.isNotEmpty(members)) {
                        for (Member member : members) {
                            addRuleBatchLeftIndMemberPojo2Scope(view, memberPojoList, member);
                        }
                    }
                } else {
                    addRuleBatchLeftIndMemberPojo2Scope(view, memberPojoList, rootMember);

                }
            }
            leftRuleBatchPlanFormulaPojo.setRuleBatchPlanScopePojoList(ruleBatchPlanScopePojoList);
            ruleBatchPlanRowPojo.setLeftRuleBatchPlanFormulaPojo(leftRuleBatchPlanFormulaPojo);
        }
        return batchRelationHasSetView;
    }

    /**
     * Builds a scope member with range "ALL" and with the property and variable flags off. View
     * id, number and name are filled only when a view is given; otherwise they stay unset.
     */
    private void addRuleBatchLeftIndMemberPojo2Scope(View view, List<MemberPojo> memberPojoList, Member member) {
        MemberPojo memberPojo = new MemberPojo();
        memberPojo.setMemberIdLong(member.getId());
        memberPojo.setMemberNameString(member.getName());
        memberPojo.setMemberNumberString(member.getNumber());
        memberPojo.setRangeString("ALL");
        memberPojo.setPropBoolean(false);
        memberPojo.setVariableBoolean(false);
        if (view != null) {
            memberPojo.setViewIdString(IDUtils.toString(view.getId()));
            memberPojo.setViewNumberString(view.getNumber());
            memberPojo.setViewNameString(view.getName());
        }
        memberPojoList.add(memberPojo);
    }

    /**
     * Fills in range views for one batch rule row, in place. Members of each scoped dimension get
     * a view; then every other view-bearing dimension of the account's dataset that has no range
     * gets a default-view root range. The flag passed in is only ever raised to true here, never
     * cleared, and is returned.
     */
    private boolean handleRuleBatchRuleRangeViewUpdate(boolean hasModelTrans, Map<String, View> defaultViewMap,
            Map<String, Map<String, View>> tempDimViewMap, boolean batchHasSetView, RuleManageRowPojo ruleManageRowPojo,
            IModelCacheHelper modelCacheHelper, Map<String, String> ruleViewMap, Map<String, Long> ctMemberNumViewMap,
            Long dataSet, Map<String, Long> actCtMemberNumViewMap) {
        // When the row already has ranges, this is the row's own list. The added root ranges below
        // therefore mutate it directly before it is set back at the end.
        List<RuleRangePojo> ruleRangePojoList = new ArrayList<>(16);
        Set<String> useScopeDimNumSet = new HashSet<String>(16);
        RuleRangMemberPojo accRuleRangeMember = null;
        if (CollectionUtils.isNotEmpty(ruleManageRowPojo.getRuleRangePojoList())) {
            ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();

            useScopeDimNumSet = ruleRangePojoList.stream().map(RuleRangePojo::getNumberString).collect(Collectors.toSet());

            for (RuleRangePojo ruleRangePojo : ruleRangePojoList) {
                String dimNumStr = ruleRangePojo.getNumberString();
                List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();

                // This runs before the no-view skip, so the account member is captured even for a
                // dimension that is otherwise skipped. Only the first member of an Account range
                // is taken, and a later Account range overwrites it.
                if (SysDimensionEnum.Account.getNumber().equals(dimNumStr)
                        && CollectionUtils.isNotEmpty(ruleRangMemberPojoList)) {
                    accRuleRangeMember = ruleRangMemberPojoList.get(0);
                }

                // 无视图维度跳过
                if (View.NoViewDimNums.contains(dimNumStr)) {
                    continue;
                }
                View defaultView = defaultViewMap.get(dimNumStr); // 默认视图
                Map<String, View> viewMapByNumber = tempDimViewMap.get(dimNumStr); // 维度下的视图

                // 显示的=更新的+默认的
                Set<Long> viewIdSet = new HashSet<>(16);
                if (defaultView != null) {
                    viewIdSet.add(defaultView.getId());
                }
                if (viewMapByNumber != null && !viewMapByNumber.isEmpty()) {
                    Set<Long> collect = viewMapByNumber.values().stream().map(View::getId).collect(Collectors.toSet());
                    viewIdSet.addAll(collect);
                }

                if (CollectionUtils.isNotEmpty(ruleRangMemberPojoList)) {
                    for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList) {
                        Long viewId = IDUtils.toLong(ruleRangMemberPojo.getViewIdString());
                        String viewNumberString = ruleRangMemberPojo.getViewNumberString();
                        String viewNameString = ruleRangMemberPojo.getViewNameString();

                        // 业务策略
                        if (isCtDim(dimNumStr)) {
                            Long ctViewId = ctMemberNumViewMap.get(ruleRangMemberPojo.getNumberString());
                            if (IDUtils.isNotEmptyLong(ctViewId)) {
                                ruleRangMemberPojo.setViewIdString(IDUtils.toString(ctViewId));
                                viewNameString = getViewNameByBusinessAndDim(ctViewId, viewNameString, viewMapByNumber);
                                ruleRangMemberPojo.setViewNameString(viewNameString);
                                viewNumberString =
                                        getViewNumberByBusinessAndDim(ctViewId, viewNumberString, viewMapByNumber);
                                ruleRangMemberPojo.setViewNumberString(viewNumberString);
                                batchHasSetView = true;
                                putRuleViewMap(dimNumStr, ruleViewMap, viewNumberString);

                                // 业务策略的默认视图为了纠正范围的成员
                                actCtMemberNumViewMap.put(ruleRangMemberPojo.getNumberString(), ctViewId);
                            }
                            continue;
                        }

                        // After a model transfer the old view id is not reused. The member is
                        // re-bound by view number to this dimension's views. Otherwise it falls
                        // back to the default view, and it is left unchanged when there is no
                        // default.
                        if (hasModelTrans) {
                            if (IDUtils.isNotEmptyLong(viewId)) {
                                if (viewMapByNumber != null && viewMapByNumber.containsKey(viewNumberString)) {
                                    View view = viewMapByNumber.get(viewNumberString);
                                    ruleRangMemberPojo.setViewIdString(IDUtils.toString(view.getId()));
                                    ruleRangMemberPojo.setViewNameString(view.getName());
                                    ruleRangMemberPojo.setViewNumberString(view.getNumber());
                                    batchHasSetView = true;
                                    putRuleViewMap(dimNumStr, ruleViewMap, view.getNumber());
                                } else if (defaultView != null) {
                                    ruleRangMemberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                                    ruleRangMemberPojo.setViewNameString(defaultView.getName());
                                    ruleRangMemberPojo.setViewNumberString(defaultView.getNumber());
                                    batchHasSetView = true;
                                    putRuleViewMap(dimNumStr, ruleViewMap, defaultView.getNumber());
                                }
                            } else if (defaultView != null) {
                                ruleRangMemberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                                ruleRangMemberPojo.setViewNameString(defaultView.getName());
                                ruleRangMemberPojo.setViewNumberString(defaultView.getNumber());
                                batchHasSetView = true;
                                putRuleViewMap(dimNumStr, ruleViewMap, defaultView.getNumber());
                            }
                        } else {
                            // Without a transfer, a member keeps its view only if the id is set
                            // and is either the default or one of the dimension's listed views.
                            // Otherwise it is reset to the default. With no default view, the
                            // member's view is kept as is.
                            if (defaultView != null
                                    && (IDUtils.isEmptyLong(viewId) || !viewIdSet.contains(viewId))) {
                                ruleRangMemberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                                ruleRangMemberPojo.setViewNameString(defaultView.getName());
                                ruleRangMemberPojo.setViewNumberString(defaultView.getNumber());
                                batchHasSetView = true;
                                putRuleViewMap(dimNumStr, ruleViewMap, defaultView.getNumber());
                            } else {
                                // Only the number is filled in when it is blank; the view name is
                                // left unchanged.
                                if (StringUtils.isBlank(viewNumberString)) {
                                    viewNumberString =
                                            getViewNumberByBusinessAndDim(viewId, viewNumberString, viewMapByNumber);
                                    ruleRangMemberPojo.setViewNumberString(viewNumberString);
                                    batchHasSetView = true;
                                }
                                putRuleViewMap(dimNumStr, ruleViewMap, viewNumberString);
                            }
                        }
                    }
                }

                // Removed members get the same view rules as current ones, so both lists refer to
                // views that exist for the dimension.
                List<RuleRangMemberPojo> removeRuleRangMemberPojoList =
                        ruleRangePojo.getRemoveRuleRangMemberPojoList();
                if (CollectionUtils.isNotEmpty(removeRuleRangMemberPojoList)) {
                    for (RuleRangMemberPojo ruleRangMemberPojo : removeRuleRangMemberPojoList) {
                        // 处理一个维度下面的视图
                        Long viewId = IDUtils.toLong(ruleRangMemberPojo.getViewIdString());
                        String viewNumberString = ruleRangMemberPojo.getViewNumberString();
                        String viewNameString = ruleRangMemberPojo.getViewNameString();
                        if (isCtDim(dimNumStr)) {
                            Long ctViewId = ctMemberNumViewMap.get(ruleRangMemberPojo.getNumberString());
                            if (IDUtils.isNotEmptyLong(ctViewId)) {
                                ruleRangMemberPojo.setViewIdString(IDUtils.toString(ctViewId));
                                viewNameString = getViewNameByBusinessAndDim(ctViewId, viewNameString, viewMapByNumber);
                                ruleRangMemberPojo.setViewNameString(viewNameString);
                                viewNumberString =
                                        getViewNumberByBusinessAndDim(ctViewId, viewNumberString, viewMapByNumber);
                                ruleRangMemberPojo.setViewNumberString(viewNumberString);
                                batchHasSetView = true;
                                putRuleViewMap(dimNumStr, ruleViewMap, viewNumberString);
                                // 业务策略的默认视图为了纠正范围的成员
                                actCtMemberNumViewMap.put(ruleRangMemberPojo.getNumberString(), ctViewId);
                            }
                            continue;
                        }

                        if (hasModelTrans) {
                            if (IDUtils.isNotEmptyLong(viewId)) {
                                if (viewMapByNumber != null && viewMapByNumber.containsKey(viewNumberString)) {
                                    View view = viewMapByNumber.get(viewNumberString);
                                    ruleRangMemberPojo.setViewIdString(IDUtils.toString(view.getId()));
                                    ruleRangMemberPojo.setViewNumberString(view.getNumber());
                                    ruleRangMemberPojo.setViewNameString(view.getName());
                                    batchHasSetView = true;
                                    putRuleViewMap(dimNumStr, ruleViewMap, view.getNumber());
                                } else if (defaultView != null) {
                                    ruleRangMemberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                                    ruleRangMemberPojo.setViewNameString(defaultView.getName());
                                    ruleRangMemberPojo.setViewNumberString(defaultView.getNumber());
                                    batchHasSetView = true;
                                    putRuleViewMap(dimNumStr, ruleViewMap, defaultView.getNumber());
                                }
                            } else if (defaultView != null) {
                                ruleRangMemberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                                ruleRangMemberPojo.setViewNameString(defaultView.getName());
                                ruleRangMemberPojo.setViewNumberString(defaultView.getNumber());
                                batchHasSetView = true;
                                putRuleViewMap(dimNumStr, ruleViewMap, defaultView.getNumber());
                            }
                        } else {
                            if (defaultView != null
                                    && (IDUtils.isEmptyLong(viewId) || !viewIdSet.contains(viewId))) {  // 显示的=更新的+默认的
                                ruleRangMemberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                                ruleRangMemberPojo.setViewNameString(defaultView.getName());
                                ruleRangMemberPojo.setViewNumberString(defaultView.getNumber());
                                batchHasSetView = true;
                                putRuleViewMap(dimNumStr, ruleViewMap, defaultView.getNumber());
                            } else {
                                if (StringUtils.isBlank(viewNumberString)) {
                                    viewNumberString =
                                            getViewNumberByBusinessAndDim(viewId, viewNumberString, viewMapByNumber);
                                    ruleRangMemberPojo.setViewNumberString(viewNumberString);
                                    batchHasSetView = true;
                                }
                                putRuleViewMap(dimNumStr, ruleViewMap, viewNumberString);
                            }
                        }
                    }
                }
            }
        }

        // 其他维度中单独设置默认的维度成员
        List<RuleRangePojo> individualRuleRangePojoList = ruleManageRowPojo.getIndividualRuleRangePojoList();
        // Dimensions set individually count as already scoped, so they receive no root range
        // below.
        if (CollectionUtils.isNotEmpty(individualRuleRangePojoList)) {
            useScopeDimNumSet.addAll(individualRuleRangePojoList.stream().map(RuleRangePojo::getNumberString).collect(Collectors.toSet()));
        }

        // 补充本来设置的,除了被执行维度外,多余的其他维度
        // 取账户成员以确定数据集
        FormulaPojo firstFormulaPojo = this.getFirstFormulaPojoByBatchRule(ruleManageRowPojo);

        // The account number decides the dataset. The range's Account member is used first, then
        // the first formula. If the lookup finds no member, the dataSet argument is used.
        String accountNumber = "";
        if (accRuleRangeMember != null) {
            accountNumber = accRuleRangeMember.getNumberString();
        } else if (firstFormulaPojo != null) {
            accountNumber = firstFormulaPojo.getNumberString();
        }

        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountNumber);
        Long datasetId = dataSet;
        if (accountMember != null) {
            datasetId = accountMember.getDatasetId();
        }
        String dimensionNumberString = ruleManageRowPojo.getDimensionNumberString();
        Set<String> dimNumSet = modelCacheHelper.getDimensionList(datasetId)
                .stream()
                .map(Dimension::getNumber)
                .collect(Collectors.toSet());
        Set<String> cannotSelDimRootSet = Sets.newHashSet(SysDimensionEnum.Entity.getNumber(),
                SysDimensionEnum.ChangeType.getNumber(),
                SysDimensionEnum.InternalCompany.getNumber());
        for (String dimNum : dimNumSet) {
            // 排除维度==被执行维度
            if (dimensionNumberString.equals(dimNum)) {
                continue;
            }
            // 排除已经设置范围的维度
            if (useScopeDimNumSet.contains(dimNum)) {
                continue;
            }
            // 排除无视图维度
            if (View.NoViewDimNums.contains(dimNum)) {
                continue;
            }
            // 以上排除无需设置的维度
            batchHasSetView = true;
            // 查找维度下的默认视图
            Long viewId = 0L;
            View view = defaultViewMap.get(dimNum); // 默认视图
            if (view != null) {
                viewId = view.getId();
                putRuleViewMap(dimNum, ruleViewMap, view.getNumber());
            }
            Dimension dimension = modelCacheHelper.getDimension(dimNum);
            Member rootMember = modelCacheHelper.getRootMember(dimNum, viewId);
            RuleRangePojo ruleRangePojo = new RuleRangePojo();
            // getDimension must return a dimension for every number in the dataset, or this
            // throws.
            ruleRangePojo.setIdString(dimension.getId().toString());
            ruleRangePojo.setNameString(dimension.getName());
            ruleRangePojo.setNumberString(dimension.getNumber());
            ruleRangePojoList.add(ruleRangePojo);
            List<RuleRangMemberPojo> ruleRangMemberPojoList = new ArrayList<>(16);
            ruleRangePojo.setRuleRangMemberPojoList(ruleRangMemberPojoList);
            // Entity, ChangeType and InternalCompany use the members returned under the root
            // instead of the single root. Each one gets an ALL-scope entry.
            if (cannotSelDimRootSet.contains(dimNum)) {
                // 多个根
                List<Member> members = modelCacheHelper.getMember(dimNum, viewId, rootMember.getNumber(), 20);
                if (CollectionUtils.isNotEmpty(members)) {
                    for (int i = 0; i < members.size(); i++) {
                        Member member = members.get(i);
                        // Only the first entry carries the view name; the rest get just the view
                        // id and number.
                        boolean hasViewName = i == 0;
                        addRangMemberPojo2Scope(view, ruleRangMemberPojoList, member, hasViewName);
                    }
                }
            } else {
                // 单根
                addRangMemberPojo2Scope(view, ruleRangMemberPojoList, rootMember, true);
            }
        }
        // 此时ruleRangePojoList除了被执行的其他所有维度都已经设置了根
        ruleManageRowPojo.setRuleRangePojoList(ruleRangePojoList);
        // True if any member's view was set or filled, or any dimension was given a root range;
        // otherwise it is the value passed in.
        return batchHasSetView;
    }

    /**
     * Builds a range member covering the member with ALL scope and appends it to the list. The
     * view id and number are set whenever a view is given, and the name only when hasViewName is
     * true.
     */
    private void addRangMemberPojo2Scope(View view, List<RuleRangMemberPojo> ruleRangMemberPojoList,
            Member member, boolean hasViewName) {
        RuleRangMemberPojo ruleRangMemberPojo = new RuleRangMemberPojo();
        ruleRangMemberPojo.setIdString(ObjUtils.getString(member.getId()));
        ruleRangMemberPojo.setNameString(member.getName());
        ruleRangMemberPojo.setNumberString(member.getNumber());
        ruleRangMemberPojo.setShowNumberString(member.getShowNumber());
        // The scope is stored as the enum's index in string form, with its number and name
        // alongside.
        RangeEnum allRangeEnum = RangeEnum.ALL;
        ruleRangMemberPojo.setScopeString(String.valueOf(allRangeEnum.getIndex()));
        ruleRangMemberPojo.setRangEnumNumberString(allRangeEnum.getNumber());
        ruleRangMemberPojo.setRangEnumNameString(allRangeEnum.getName());
        ruleRangMemberPojo.setHasAggBoolean(member.hasAgg());
        if (view != null) {
            ruleRangMemberPojo.setViewIdString(IDUtils.toString(view.getId()));
            ruleRangMemberPojo.setViewNumberString(view.getNumber());
            if (hasViewName) {
                ruleRangMemberPojo.setViewNameString(view.getName());
            }
        }
        ruleRangMemberPojoList.add(ruleRangMemberPojo);
    }

	/**
	 * Points the view of every member and function item in a rule row at a view valid for the
	 * current model. It also records each dimension's view number in ruleViewMap. The flag passed
	 * in is only ever raised, never cleared. Callers must use the returned value, since the
	 * parameter is a copy.
	 */
	private boolean handleRuleBatchFormulaPojoListViewUpdate(boolean hasModelTrans, IModelCacheHelper modelCacheHelper,
                                                             Map<String,View> defaultViewMap, Map<String,Map<String,View>> tempDimViewMap,
                                                             boolean batchHasSetView, RuleManageRowPojo ruleManageRowPojo,
                                                             String mainDimNumber, View mainDimDefaultView, Map<String,View> mainViewMapByNumber,
                                                             boolean mainDimHasView, Map<String,String> ruleViewMap, Map<String,Long> ctMemberNumViewMap, Map<Long,Long> ctMemberIdViewMap,
                                                             Map<String,Long> actCtMemberNumViewMap, Map<Long,Long> actCtMemberIdViewMap) {
        // Filled only for function items. It is applied after the loop.
        Map<Integer, FormulaPojo> replaceRuleFuncMap = new HashMap<>(16);
        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        if (CollectionUtils.isNotEmpty(formulaPojoList)) {
            // Holds the main dimension's default view id plus all its view ids. A member's view id
            // outside this set counts as stale at the check below.
            Set<Long> mainViewIdSet = new HashSet<>(16);
            if (mainDimDefaultView!=null) {
                mainViewIdSet.add(mainDimDefaultView.getId());
            }
            if (mainViewMapByNumber!=null && !mainViewMapByNumber.isEmpty()) {
                Set<Long> collect = mainViewMapByNumber.values().stream().map(BaseCache::getId).collect(Collectors.toSet());
                mainViewIdSet.addAll(collect);
            }
            // Indexed loop, because the position is the key used to put rebuilt function items
            // back.
            for (int i = 0; i < formulaPojoList.size(); i++) {
                FormulaPojo formulaPojo = formulaPojoList.get(i);
                String typeString = formulaPojo.getTypeString();
                Long viewId = IDUtils.toLong(formulaPojo.getViewIdString());
                String viewNumberString = formulaPojo.getViewNumberString();
                // A null type string throws here. Types other than "member" and "function" pass
                // through untouched.
                if (typeString.equals("member")) {
                    // For a CT dimension, the view comes from the member number via
                    // ctMemberNumViewMap. It does not come from the stored view id. Members
                    // without an entry are left unchanged. actCtMemberNumViewMap records only the
                    // mappings actually applied.
                    if (isCtDim(mainDimNumber)) { // 是CT维度（实际CT维度）
                        String numberString = formulaPojo.getNumberString();
                        Long ctViewId = ctMemberNumViewMap.get(numberString);
                        if (IDUtils.isNotEmptyLong(ctViewId)) {
                            formulaPojo.setViewIdString(IDUtils.toString(ctViewId));
                            // The current number is passed along with the CT view id and this
                            // dimension's view map.
                            viewNumberString = getViewNumberByBusinessAndDim(ctViewId, viewNumberString, mainViewMapByNumber);
                            formulaPojo.setViewNumberString(viewNumberString);
                            batchHasSetView = true;
                            // ruleViewMap
                            this.putRuleViewMap(mainDimNumber, ruleViewMap, viewNumberString);
                            actCtMemberNumViewMap.put(numberString, ctViewId);
                        }
                    }else{ // 不是CT维度
                        // 是否需要检查非主体维度视图
                        if (hasModelTrans) { // 需要检查非主体维度
                            if(IDUtils.isNotEmptyLong(viewId)){ // 有视图ID，有可能此视图已经不存在了
                                if (mainViewMapByNumber != null && mainViewMapByNumber.containsKey(viewNumberString)) { // 有新模型视图，并且本次计划维度也有视图
                                    View view = mainViewMapByNumber.get(viewNumberString);
                                    formulaPojo.setViewIdString(IDUtils.toString(view.getId()));

                                    batchHasSetView = true;
                                    // ruleViewMap
                                    this.putRuleViewMap(mainDimNumber, ruleViewMap, view.getNumber());

                                } else { // 新模型本次没有视图，给默认视图
                                    if(mainDimDefaultView!=null){
                                        formulaPojo.setViewIdString(IDUtils.toString(mainDimDefaultView.getId()));
                                        formulaPojo.setViewNumberString(mainDimDefaultView.getNumber());

                                        batchHasSetView = true;
                                        // ruleViewMap
                                        this.putRuleViewMap(mainDimNumber, ruleViewMap, mainDimDefaultView.getNumber());
                                    }
                                }
                            }else{ // 没有视图给默认视图

                                if(mainDimDefaultView!=null){
                                    formulaPojo.setViewIdString(IDUtils.toString(mainDimDefaultView.getId()));
                                    formulaPojo.setViewNumberString(mainDimDefaultView.getNumber());

                                    batchHasSetView = true;
                                    // ruleViewMap
                                    this.putRuleViewMap(mainDimNumber, ruleViewMap, mainDimDefaultView.getNumber());
                                }
                            }
                        }else{ // 不需要检查非主体维度视图
                            // Without model transfer, a view id is kept when it is the main
                            // default view or one of the main dimension's views. It is replaced by
                            // the default only when this model has views for the main dimension
                            // and a default exists. Otherwise it falls to the else branch.
                            if (mainDimHasView // 本次模型有视图
                                    && mainDimDefaultView != null
                                    && (IDUtils.isEmptyLong(viewId) || !mainViewIdSet.contains(viewId))) { // 没有视图 或者 视图id不在新视图id中，设默认视图id编号名称
                                formulaPojo.setViewIdString(IDUtils.toString(mainDimDefaultView.getId()));
                                formulaPojo.setViewNumberString(mainDimDefaultView.getNumber());

                                batchHasSetView = true;
                                // ruleViewMap
                                this.putRuleViewMap(mainDimNumber, ruleViewMap, mainDimDefaultView.getNumber());
                            } else{ // 本次模型没有视图 或者 视图id在新视图id中，给设置id编号名称
                                // Dimensions listed in NoViewDimNums get no view number and no
                                // ruleViewMap entry.
                                if (View.NoViewDimNums.contains(mainDimNumber)){ // 不处理
                                }else{ // 处理
                                    // Only a blank view number is filled in, and only then is the
                                    // flag raised. The existing or resolved number is recorded in
                                    // ruleViewMap either way.
                                    if (StringUtils.isBlank(viewNumberString)) {
                                        viewNumberString = getViewNumberByBusinessAndDim(viewId, viewNumberString, mainViewMapByNumber);
                                        formulaPojo.setViewNumberString(viewNumberString);
                                        batchHasSetView = true;
                                    }
                                    // ruleViewMap
                                    this.putRuleViewMap(mainDimNumber, ruleViewMap, viewNumberString);
                                }

                            }
                        }
                    }

                    // Non-main members are checked for both CT and non-CT main dimensions. Each
                    // uses the default view and view map of its own dimension.
                    List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
                    if (CollectionUtils.isNotEmpty(notMainMemberList)) {
                        for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                            String dimNumber = formulaMembPojo.getDimNumber();
                            // Dimensions that carry no view are skipped entirely.
                            if (View.NoViewDimNums.contains(dimNumber)) {
                                continue;
                            }
                            View view = defaultViewMap.get(dimNumber);
                            Map<String, View> viewMapByNumber = tempDimViewMap.get(dimNumber);
                            // Rebuilt for each non-main member from that member's own dimension.
                            // The same id may be valid for one dimension and stale for another.
                            Set<Long> viewIdSet = new HashSet<>(16);
                            if (view != null) {
                                viewIdSet.add(view.getId());
                            }
                            if (viewMapByNumber!=null && !viewMapByNumber.isEmpty()) {
                                Set<Long> collect = viewMapByNumber.values().stream().map(BaseCache::getId).collect(Collectors.toSet());
                                viewIdSet.addAll(collect);
                            }

                            Long notMainViewId = IDUtils.toLong(formulaMembPojo.getViewIdString());
                            String _viewNumberString = formulaMembPojo.getViewNumberString();
                            String _viewNameString = formulaMembPojo.getViewNameString();
                            if(isCtDim(dimNumber)){ // 是ct维度
                                Long ctViewId = ctMemberNumViewMap.get(formulaMembPojo.getNumberString());
                                if(IDUtils.isNotEmptyLong(ctViewId)){
                                    formulaMembPojo.setViewIdString(IDUtils.toString(ctViewId));
                                    _viewNumberString = getViewNumberByBusinessAndDim(ctViewId,_viewNumberString,viewMapByNumber);
                                    _viewNameString = getViewNameByBusinessAndDim(ctViewId,_viewNameString,viewMapByNumber);

                                    formulaMembPojo.setViewNumberString(_viewNumberString);
                                    formulaMembPojo.setViewNameString(_viewNameString);

                                    batchHasSetView = true;
                                    // ruleViewMap
                                    this.putRuleViewMap(dimNumber, ruleViewMap, _viewNumberString);
                                    actCtMemberNumViewMap.put(formulaMembPojo.getNumberString(),ctViewId);
                                }
                            }else{ // 非ct维度

                                if (hasModelTrans) { // 需要检查非主体维度
                                    if (IDUtils.isNotEmptyLong(notMainViewId)) {
                                        // As for the main member, a match by view number refreshes
                                        // the id and name and leaves the number as stored.
                                        if (viewMapByNumber != null && viewMapByNumber.containsKey(_viewNumberString)) { // viewMapByNumber有成员的视图编号
                                            View view1 = viewMapByNumber.get(_viewNumberString);
                                            formulaMembPojo.setViewIdString(IDUtils.toString(view1.getId()));
                                            formulaMembPojo.setViewNameString(view1.getName());
                                            batchHasSetView = true;
                                            // ruleViewMap
                                            this.putRuleViewMap(dimNumber, ruleViewMap, view1.getNumber());
                                        } else {
                                            if (view != null) { // 设置默认视图
                                                formulaMembPojo.setViewIdString(IDUtils.toString(view.getId()));
                                                formulaMembPojo.setViewNumberString(view.getNumber());
                                                formulaMembPojo.setViewNameString(view.getName());
                                                batchHasSetView = true;
                                                // ruleViewMap
                                                this.putRuleViewMap(dimNumber, ruleViewMap, view.getNumber());
                                            }
                                        }
                                    } else{
                                        if (view != null) { // 设置默认视图
                                            formulaMembPojo.setViewIdString(IDUtils.toString(view.getId()));
                                            formulaMembPojo.setViewNumberString(view.getNumber());
                                            formulaMembPojo.setViewNameString(view.getName());
                                            batchHasSetView = true;
                                            // ruleViewMap
                                            this.putRuleViewMap(dimNumber, ruleViewMap, view.getNumber());
                                        }
                                    }
                                }else{
                                    // The view != null test applies to the whole condition. With
                                    // no default view for this dimension, even a missing or stale
                                    // view id falls into the else branch and keeps its id.
                                    if ((IDUtils.isEmptyLong(notMainViewId) || !viewIdSet.contains(notMainViewId))
                                            && view!=null) { // 没有视图或者在设计器界面没有找到视图id，设默认视图id编号名称
                                        formulaMembPojo.setViewIdString(IDUtils.toString(view.getId()));
                                        formulaMembPojo.setViewNumberString(view.getNumber());
                                        formulaMembPojo.setViewNameString(view.getName());

                                        batchHasSetView = true;
                                        // ruleViewMap
                                        this.putRuleViewMap(dimNumber, ruleViewMap, view.getNumber());
                                    }else{ // 设置视图id编号名称
                                        if (StringUtils.isBlank(_viewNumberString)) {
                                            _viewNumberString = getViewNumberByBusinessAndDim(notMainViewId, _viewNumberString, viewMapByNumber);
                                            formulaMembPojo.setViewNumberString(_viewNumberString);
                                            batchHasSetView = true;
                                        }
                                        // ruleViewMap
                                        this.putRuleViewMap(dimNumber, ruleViewMap, _viewNumberString);
                                    }

                                }
                            }

                        }
                    }
                } else if (typeString.equals("function")) {
                    /***
                     * 根据编号，获取func实例,递归查询条件
                     */
                    IRuleFunction ruleFunction = functionFormulaPojoToRuleFunction(modelCacheHelper,formulaPojo);
                    String functionName = ruleFunction.getFunctionName();
                    Map<String, Object> allValues = ruleFunction.getAllVals();

                    boolean isMemberFunction = RuleFunctionEnum.Member.getName().equals(functionName);
                    boolean isDimGroup = allValues.containsKey(FunctionItemEnum.DIMGROUP.getKey());
                    String viewNumber = (String) allValues.get("allvals_view_number");

                    // Year-value functions, FI functions and Member functions with a dimension
                    // group are handled through their account-like item. When a dimension group is
                    // present, its key wins over ACCOUNT for all three.
                    if (RuleFunctionEnum.isYearValueFunction(functionName) || RuleFunctionEnum.isFIFunction(functionName) || (isMemberFunction && isDimGroup)) { // 科目/取维度成员组合值（科目）
                        String itemKey=FunctionItemEnum.ACCOUNT.getKey();
                        if(isDimGroup){ // 如果是分组维度
                            itemKey=FunctionItemEnum.DIMGROUP.getKey();
                        }
                        batchHasSetView = this.handleAccountOrDimGroup(hasModelTrans, defaultViewMap, tempDimViewMap, batchHasSetView, mainDimNumber, mainDimDefaultView, mainViewMapByNumber, ruleViewMap, ctMemberNumViewMap, ctMemberIdViewMap, actCtMemberNumViewMap, actCtMemberIdViewMap, mainViewIdSet, allValues, itemKey);

                        // 相关联取值
                        if(allValues.containsKey(FunctionItemEnum.RELATIONFUN.getKey())){
                            String relationStr = (String) allValues.get(FunctionItemEnum.RELATIONFUN.getKey());
                            RuleFunction relFunction = RuleFunctionFactory.fromJsonString(relationStr);
                            Map<String, Object> relAllValues = relFunction.getAllVals();
                            String relDimNum = (String) relAllValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
                            // A related function on a dimension without views skips the view check
                            // but is still re-serialised.
                            if(!View.NoViewDimNums.contains(relDimNum)){ // 非不处理视图维度
                                String funcItemKey=FunctionItemEnum.RELATIONFUN.getKey();
                                batchHasSetView = this.checkChildFuncView(defaultViewMap, tempDimViewMap, allValues, funcItemKey, relAllValues, relDimNum, relFunction, hasModelTrans, ruleViewMap, ctMemberNumViewMap, actCtMemberNumViewMap, batchHasSetView);
                            }
                            relFunction.setAllVals(relAllValues);
                            // The related function is kept in allValues as a JSON string. The view
                            // changes only take effect because it is serialised and put back. The
                            // same applies to every child function handled below.
                            allValues.put(FunctionItemEnum.RELATIONFUN.getKey(),SerializationUtils.toJsonString(relFunction));
                        }

                    }else { // 非科目
                        String dimNum = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
                        if (StringUtils.isNotEmpty(dimNum) && !View.NoViewDimNums.contains(dimNum)) {
                            // 单维度处理
                            if (!allValues.containsKey("childIsFun")) { // 子项不是函数
                                Set<Long> viewIdSet = new HashSet<>(16);
                                View funcDefaultView = defaultViewMap.get(dimNum);
                                Map<String, View> viewMapByNumber = tempDimViewMap.get(dimNum);
                                if (funcDefaultView != null) {
                                    viewIdSet.add(funcDefaultView.getId());
                                }
                                if (viewMapByNumber!=null && !viewMapByNumber.isEmpty()) {
                                    Set<Long> collect = viewMapByNumber.values().stream().map(BaseCache::getId).collect(Collectors.toSet());
                                    viewIdSet.addAll(collect);
                                }

                                // Starts from the stored view number, so an unresolved CT member
                                // keeps its existing view.
                                String resultViewNum = viewNumber;
                                if (isCtDim(dimNum)) { // 如果是实际ct维度
                                    // For a CT dimension, the member whose view is looked up is
                                    // the first comma-separated entry of DIMEMBER, so "A,B" gives
                                    // "A". If DIMEMBERRANGE is present, the first condition's
                                    // number overrides it.
                                    String memberNum = "";
                                    // 维度成员
                                    if (allValues.containsKey(FunctionItemEnum.DIMEMBER.getKey())) {
                                        String dimMember = (String) allValues.get(FunctionItemEnum.DIMEMBER.getKey());

                                        memberNum = dimMember;
                                        if (dimMember.contains(",")) {
                                            String[] split = dimMember.split(",");
                                            memberNum = split[0];
                                        }
                                    }
                                    // 维度成员范围
                                    if (allValues.containsKey(FunctionItemEnum.DIMEMBERRANGE.getKey())) {
                                        String dimMemberRange = (String) allValues.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
                                        // The member range is stored Base64-serialised. Only its
                                        // first condition is consulted.
                                        List<kd.epm.eb.common.dao.formula.MemberCondition> memberConditionList = (List<kd.epm.eb.common.dao.formula.MemberCondition>) SerializationUtils.deSerializeFromBase64(dimMemberRange);
                                        if (CollectionUtils.isNotEmpty(memberConditionList)) {
                                            memberNum = memberConditionList.get(0).getNumber();
                                        }
                                    }

                                    // If neither member key is present, memberNum stays "". The
                                    // function is then left unchanged unless the CT map holds an
                                    // entry for "".
                                    Long ctViewId = ctMemberNumViewMap.get(memberNum);
                                    if (IDUtils.isNotEmptyLong(ctViewId)) {
                                        resultViewNum = getViewNumberByBusinessAndDim(ctViewId, resultViewNum, viewMapByNumber);
                                        allValues.put("allvals_view_number",resultViewNum);

                                        batchHasSetView = true;
                                        // ruleViewMap
                                        this.putRuleViewMap(dimNum, ruleViewMap, resultViewNum);
                                        actCtMemberNumViewMap.put(memberNum, ctViewId);
                                    }
                                } else { // 非实际ct维度
                                    // Outside CT dimensions, only an empty view number is replaced
                                    // by the dimension's default. A number that is already set is
                                    // kept as it is.
                                    if (StringUtils.isEmpty(viewNumber)) {
                                        if (funcDefaultView != null) {
                                            resultViewNum = funcDefaultView.getNumber();
                                            allValues.put("allvals_view_number",funcDefaultView.getNumber());
                                            batchHasSetView = true;
                                            // ruleViewMap
                                            this.putRuleViewMap(dimNum, ruleViewMap, funcDefaultView.getNumber());
                                        }
                                    }
                                }

                                // 检测函数维度成员设置维度成员范围
                                batchHasSetView = this.checkFuncDimMemRangeView(batchHasSetView, allValues, resultViewNum);

                                // ruleViewMap
                                if(StringUtils.isNotBlank(resultViewNum)){
                                    this.putRuleViewMap(dimNum, ruleViewMap, resultViewNum);
                                }

                            } else{ // 函数在更里层，处理最内层视图
                                // Only the first child key found, in the order DIMEMBER,
                                // DIMEMBERRANGE, STRINGFUN, is processed. Any later one is not
                                // visited.
                                if (allValues.containsKey(FunctionItemEnum.DIMEMBER.getKey())) { // 如果有按维度+成员取值函数,并且是在最里层
                                    String dimMemberStr = (String) allValues.get(FunctionItemEnum.DIMEMBER.getKey());
                                    RuleFunction childRelFunction = RuleFunctionFactory.fromJsonString(dimMemberStr);
                                    Map<String, Object> childAllValues = childRelFunction.getAllVals();

                                    String funcItemKey=FunctionItemEnum.DIMEMBER.getKey();
                                    batchHasSetView = this.checkChildFuncView(defaultViewMap, tempDimViewMap, allValues, funcItemKey, childAllValues, dimNum, childRelFunction, hasModelTrans, ruleViewMap, ctMemberNumViewMap, actCtMemberNumViewMap, batchHasSetView);
                                    childRelFunction.setAllVals(childAllValues);
                                    allValues.put(FunctionItemEnum.DIMEMBER.getKey(),SerializationUtils.toJsonString(childRelFunction));
                                } else if (allValues.containsKey(FunctionItemEnum.DIMEMBERRANGE.getKey())) { // 如果有维度成员范围,并且是在最里层
                                    String dimMemberRangeStr = (String) allValues.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
                                    RuleFunction childRelFunction = RuleFunctionFactory.fromJsonString(dimMemberRangeStr);
                                    Map<String, Object> childAllValues = childRelFunction.getAllVals();

                                    String funcItemKey=FunctionItemEnum.DIMEMBERRANGE.getKey();
                                    batchHasSetView = this.checkChildFuncView(defaultViewMap, tempDimViewMap, allValues, funcItemKey, childAllValues, dimNum, childRelFunction, hasModelTrans, ruleViewMap, ctMemberNumViewMap, actCtMemberNumViewMap, batchHasSetView);
                                    childRelFunction.setAllVals(childAllValues);
                                    allValues.put(FunctionItemEnum.DIMEMBERRANGE.getKey(),SerializationUtils.toJsonString(childRelFunction));
                                }else if (allValues.containsKey(FunctionItemEnum.STRINGFUN.getKey())) { // 如果有字符串处理函数
                                    String stringFunStr = (String) allValues.get(FunctionItemEnum.STRINGFUN.getKey());
                                    RuleFunction childRelFunction = RuleFunctionFactory.fromJsonString(stringFunStr);
                                    Map<String, Object> childAllValues = childRelFunction.getAllVals();

                                    String funcItemKey=FunctionItemEnum.STRINGFUN.getKey();
                                    batchHasSetView = this.checkChildFuncView(defaultViewMap, tempDimViewMap, allValues, funcItemKey, childAllValues, dimNum, childRelFunction, hasModelTrans, ruleViewMap, ctMemberNumViewMap, actCtMemberNumViewMap, batchHasSetView);
                                    childRelFunction.setAllVals(childAllValues);
                                    allValues.put(FunctionItemEnum.STRINGFUN.getKey(),SerializationUtils.toJsonString(childRelFunction));
                                }
                            }
                        }
                        // The attribute-value child is handled whatever the dimension check above
                        // decided. It also runs when dimNum is empty or a dimension without views.
                        if(allValues.containsKey("childIsFunByAttributeVal")&&allValues.containsKey(FunctionItemEnum.ATTRIBUTEVAL.getKey())){
                            String attributeValStr = (String) allValues.get(FunctionItemEnum.ATTRIBUTEVAL.getKey());
                            RuleFunction childRelFunction = RuleFunctionFactory.fromJsonString(attributeValStr);
                            Map<String, Object> childAllValues = childRelFunction.getAllVals();
                            String funcItemKey=FunctionItemEnum.ATTRIBUTEVAL.getKey();
                            batchHasSetView = this.checkChildFuncView(defaultViewMap, tempDimViewMap, allValues, funcItemKey, childAllValues, dimNum, childRelFunction, hasModelTrans, ruleViewMap, ctMemberNumViewMap, actCtMemberNumViewMap, batchHasSetView);
                            childRelFunction.setAllVals(childAllValues);
                            allValues.put(FunctionItemEnum.ATTRIBUTEVAL.getKey(),SerializationUtils.toJsonString(childRelFunction));
                        }
                        // 双维度处理
                        String dimNum2 = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST2.getKey());
                        if (StringUtils.isNotEmpty(dimNum2) && !View.NoViewDimNums.contains(dimNum2)){
                            if (!allValues.containsKey("childIsFun2")) { // 子项不是函数
                                View funcDefaultView = defaultViewMap.get(dimNum2);
                                Map<String, View> viewMapByNumber = tempDimViewMap.get(dimNum2);
                                // Unlike the first dimension, the second starts from an empty view
                                // number and writes to its own key "allvals_view_number_2".
                                String resultViewNum = "";
                                if (isCtDim(dimNum2)) { // 如果是实际ct维度
                                    String memberNum = "";
                                    // For the second dimension, only DIMEMBER2 is used to pick the
                                    // CT member. There is no member-range lookup here.
                                    if (allValues.containsKey(FunctionItemEnum.DIMEMBER2.getKey())) {
                                        String dimMember = (String) allValues.get(FunctionItemEnum.DIMEMBER2.getKey());

                                        memberNum = dimMember;
                                        if (dimMember.contains(",")) {
                                            String[] split = dimMember.split(",");
                                            memberNum = split[0];
                                        }

                                    }
                                    Long ctViewId = ctMemberNumViewMap.get(memberNum);
                                    if (IDUtils.isNotEmptyLong(ctViewId)) {
                                        resultViewNum = getViewNumberByBusinessAndDim(ctViewId, resultViewNum, viewMapByNumber);
                                        allValues.put("allvals_view_number_2",resultViewNum);

                                        batchHasSetView = true;
                                        // ruleViewMap
                                        this.putRuleViewMap(dimNum2, ruleViewMap, resultViewNum);
                                        actCtMemberNumViewMap.put(memberNum, ctViewId);
                                    }

                                } else { // 非实际ct维度
                                    if (StringUtils.isEmpty(viewNumber)) {
                                        if (funcDefaultView != null) {
                                            allValues.put("allvals_view_number_2",funcDefaultView.getNumber());
                                            batchHasSetView = true;
                                            // ruleViewMap
                                            this.putRuleViewMap(dimNum2, ruleViewMap, funcDefaultView.getNumber());
                                        }
                                    }
                                }
                            } else{ // 函数在更里层，处理最内层视图
                                if (allValues.containsKey(FunctionItemEnum.DIMEMBER2.getKey())) { // 如果有按维度+成员取值函数,并且是在最里层
                                    String dimMemberStr = (String) allValues.get(FunctionItemEnum.DIMEMBER2.getKey());
                                    RuleFunction childRelFunction = RuleFunctionFactory.fromJsonString(dimMemberStr);
                                    Map<String, Object> childAllValues = childRelFunction.getAllVals();

                                    String funcItemKey=FunctionItemEnum.DIMEMBER2.getKey();
                                    batchHasSetView = this.checkChildFuncView(defaultViewMap, tempDimViewMap, allValues, funcItemKey, childAllValues, dimNum2, childRelFunction, hasModelTrans, ruleViewMap, ctMemberNumViewMap, actCtMemberNumViewMap, batchHasSetView);
                                    childRelFunction.setAllVals(childAllValues);
                                    allValues.put(FunctionItemEnum.DIMEMBER2.getKey(),SerializationUtils.toJsonString(childRelFunction));

                                }
                            }

                        }
                    }


                    // Every function item is rebuilt from its RuleFunction and queued for
                    // replacement, even when no view changed. The rebuilt pojo, not the original,
                    // ends up in the list.
                    replaceRuleFuncMap.put(i,ruleFunctionToFunctionFormulaPojo(modelCacheHelper, ruleFunction));
                }
            }
        }
        // 替换formulaPojo
        for (Map.Entry<Integer, FormulaPojo> formulaPojoEntry : replaceRuleFuncMap.entrySet()) {
            // Function items are swapped in here, by the index recorded in the loop. Member items
            // were changed in place and have no entry.
            formulaPojoList.set(formulaPojoEntry.getKey(),formulaPojoEntry.getValue());
        }
        return batchHasSetView;
    }

	/**
	 * Returns batchHasSetView, which is true if it came in true or any member's view was set here.
	 * Callers must use the returned value, because assigning the parameter does not change the
	 * caller's variable.
	 */
	private boolean handleAccountOrDimGroup(boolean hasModelTrans,
	                                        Map<String, View> defaultViewMap,
	                                        Map<String, Map<String, View>> tempDimViewMap,
	                                        boolean batchHasSetView,
	                                        String mainDimNumber,
	                                        View mainDimDefaultView,
	                                        Map<String, View> mainViewMapByNumber,
	                                        Map<String, String> ruleViewMap,
	                                        Map<String, Long> ctMemberNumViewMap,
	                                        Map<Long, Long> ctMemberIdViewMap,
	                                        Map<String, Long> actCtMemberNumViewMap,
	                                        Map<Long, Long> actCtMemberIdViewMap,
	                                        Set<Long> mainViewIdSet,
	                                        Map<String, Object> allValues,
	                                        String key) {
		if (allValues.containsKey(key)) {
			String accountStr = (String) allValues.get(key);
			// The value under key is a JSON-serialized FormulaMemberPojo. It is parsed, changed in
			// place, and written back at the end.
			FormulaMemberPojo formulaMemberPojo = SerializationUtils
					.fromJsonString(accountStr, FormulaMemberPojo.class);
			Long mainViewId = formulaMemberPojo.getMainViewId();
			String mainViewNumber = formulaMemberPojo.getMainViewNumber();
			// The branch order sets priority. A CT dimension always takes its per-member view and
			// bypasses the model-transfer and default-view rules. If the member has no CT view
			// mapping, nothing is changed.
			if (isCtDim(mainDimNumber)) {
				// Main-dimension CT views are looked up by member id, and referenced members are
				// looked up by member number. actCtMemberIdViewMap records only the mappings that
				// were actually applied.
				Long ctViewId = ctMemberIdViewMap.get(formulaMemberPojo.getMainDimMemberId());
				if (IDUtils.isNotEmptyLong(ctViewId)) {
					formulaMemberPojo.setMainViewId(ctViewId);
					mainViewNumber = getViewNumberByBusinessAndDim(ctViewId, mainViewNumber, mainViewMapByNumber);
					formulaMemberPojo.setMainViewNumber(mainViewNumber);
					batchHasSetView = true;
					putRuleViewMap(mainDimNumber, ruleViewMap, mainViewNumber);
					actCtMemberIdViewMap.put(formulaMemberPojo.getMainDimMemberId(), ctViewId);
				}
			} else if (hasModelTrans) {
				if (IDUtils.isNotEmptyLong(mainViewId)) {
					// In a model transfer, the view is matched by its number in the target model
					// and only the id is replaced. If the number is not found, the default view is
					// used and both id and number are overwritten.
					if (null != mainViewMapByNumber
							&& mainViewMapByNumber.containsKey(mainViewNumber)) {
						View view = mainViewMapByNumber.get(mainViewNumber);
						formulaMemberPojo.setMainViewId(view.getId());
						batchHasSetView = true;
						putRuleViewMap(mainDimNumber, ruleViewMap, view.getNumber());
					} else if (null != mainDimDefaultView) {
						formulaMemberPojo.setMainViewId(mainDimDefaultView.getId());
						formulaMemberPojo.setMainViewNumber(mainDimDefaultView.getNumber());
						batchHasSetView = true;
						putRuleViewMap(mainDimNumber, ruleViewMap, mainDimDefaultView.getNumber());
					}
				} else {
					if (null != mainDimDefaultView) {
						formulaMemberPojo.setMainViewId(mainDimDefaultView.getId());
						formulaMemberPojo.setMainViewNumber(mainDimDefaultView.getNumber());
						batchHasSetView = true;
						putRuleViewMap(mainDimNumber, ruleViewMap, mainDimDefaultView.getNumber());
					}
				}
			} else if (false == View.NoViewDimNums.contains(mainDimNumber)
					&& null != mainDimDefaultView
					&& (IDUtils.isEmptyLong(mainViewId) || !mainViewIdSet.contains(mainViewId))) {
				formulaMemberPojo.setMainViewId(mainDimDefaultView.getId());
				formulaMemberPojo.setMainViewNumber(mainDimDefaultView.getNumber());
				batchHasSetView = true;
				putRuleViewMap(mainDimNumber, ruleViewMap, mainDimDefaultView.getNumber());
			} else if (false == View.NoViewDimNums.contains(mainDimNumber)) {
				// The id is kept as valid here. Only a blank number is filled in, from the id.
				if (StringUtils.isBlank(mainViewNumber)) {
					mainViewNumber = getViewNumberByBusinessAndDim(mainViewId, mainViewNumber, mainViewMapByNumber);
					formulaMemberPojo.setMainViewNumber(mainViewNumber);
					batchHasSetView = true;
				}
				putRuleViewMap(mainDimNumber, ruleViewMap, mainViewNumber);
			}

			List<DimMemberPojo> refDimMembers = formulaMemberPojo.getRefDimMembers();
			if (CollectionUtils.isNotEmpty(refDimMembers)) {
				for (DimMemberPojo refDimMember : refDimMembers) {
					String refDimNumber = refDimMember.getDimNumber();
					Long refDimViewId = refDimMember.getViewId();
					String viewNumber = refDimMember.getViewNumber();

					View refDefaultView = defaultViewMap.get(refDimNumber);
					Map<String, View> viewMapByNumber = tempDimViewMap.get(refDimNumber);
					// The set of valid ids is rebuilt for each referenced member from that
					// member's own dimension. It holds the default view plus every view in
					// tempDimViewMap for that dimension.
					Set<Long> refViewIdSet = new HashSet<>(16);
					if (null != refDefaultView) {
						refViewIdSet.add(refDefaultView.getId());
					}
					if (null != viewMapByNumber && !viewMapByNumber.isEmpty()) {
						Set<Long> collect = viewMapByNumber
								.values().stream().map(BaseCache::getId).collect(Collectors.toSet());
						refViewIdSet.addAll(collect);
					}

					if (isCtDim(refDimNumber)) {
						Long ctViewId = ctMemberNumViewMap.get(refDimMember.getNumber());
						if (IDUtils.isNotEmptyLong(ctViewId)) {
							refDimMember.setViewId(ctViewId);
							viewNumber = getViewNumberByBusinessAndDim(ctViewId, viewNumber, viewMapByNumber);
							refDimMember.setViewNumber(viewNumber);
							batchHasSetView = true;
							putRuleViewMap(refDimNumber, ruleViewMap, viewNumber);
							actCtMemberNumViewMap.put(refDimMember.getNumber(), ctViewId);
						}
					} else if (hasModelTrans) {
						if (IDUtils.isNotEmptyLong(refDimViewId)) {
							if (null != viewMapByNumber
									&& viewMapByNumber.containsKey(viewNumber)) {
								View view = viewMapByNumber.get(viewNumber);
								refDimMember.setViewId(view.getId());
								batchHasSetView = true;
								putRuleViewMap(refDimNumber, ruleViewMap, view.getNumber());
							} else if (null != refDefaultView) {
								refDimMember.setViewId(refDefaultView.getId());
								refDimMember.setViewNumber(refDefaultView.getNumber());
								batchHasSetView = true;
								putRuleViewMap(refDimNumber, ruleViewMap, refDefaultView.getNumber());
							}
						} else {
							if (null != refDefaultView) {
								refDimMember.setViewId(refDefaultView.getId());
								refDimMember.setViewNumber(refDefaultView.getNumber());
								batchHasSetView = true;
								putRuleViewMap(refDimNumber, ruleViewMap, refDefaultView.getNumber());
							}
						}
					} else {
						if (false == View.NoViewDimNums.contains(refDimNumber)
								&& null != refDefaultView
								&& (IDUtils.isEmptyLong(refDimViewId) || !refViewIdSet.contains(refDimViewId))) {
							refDimMember.setViewId(refDefaultView.getId());
							refDimMember.setViewNumber(refDefaultView.getNumber());
							batchHasSetView = true;
							putRuleViewMap(refDimNumber, ruleViewMap, refDefaultView.getNumber());
						} else if (false == View.NoViewDimNums.contains(refDimNumber)) {
							if (StringUtils.isBlank(viewNumber)) {
								viewNumber = getViewNumberByBusinessAndDim(refDimViewId, viewNumber, viewMapByNumber);
								refDimMember.setViewNumber(viewNumber);
								batchHasSetView = true;
							}
							putRuleViewMap(refDimNumber, ruleViewMap, viewNumber);
						}
					}
				}
			}
			// Written back whenever the key exists, even if no view changed.
			allValues.put(key, SerializationUtils.toJsonString(formulaMemberPojo));
		}
		return batchHasSetView;
	}

	/**
	 * Returns null when the row's dimension is not Account. Returns a new empty FormulaPojo when
	 * the formula list is empty. Otherwise returns the first formula.
	 */
	private FormulaPojo getFirstFormulaPojoByBatchRule(RuleManageRowPojo ruleManageRowPojo) {
		if (!ruleManageRowPojo.getDimensionNumberString().equals(SysDimensionEnum.Account.getNumber())) {
			return null;
		}
		FormulaPojo firstFormulaPojo = new FormulaPojo();
		List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
		if (CollectionUtils.isNotEmpty(formulaPojoList)) {
			firstFormulaPojo = formulaPojoList.get(0);
		}
		return firstFormulaPojo;
	}

	/**
	 * Applies the same view rules as the member handler to the rule row's main-dimension view
	 * fields. This path has no CT-dimension branch.
	 */
	private boolean handleRuleBatchMainViewUpdate(boolean hasModelTrans,
	                                              boolean batchHasSetView,
	                                              RuleManageRowPojo ruleManageRowPojo,
	                                              View mainDimDefaultView,
	                                              Map<String, View> mainViewMapByNumber,
	                                              boolean mainDimHasView,
	                                              String mainDimNumber,
	                                              Map<String, String> ruleViewMap) {
		// These are the ids treated as valid for the main dimension: the default view plus all
		// views mapped by number.
		Set<Long> viewIdSet = new HashSet<>(16);
		if (null != mainDimDefaultView) {
			viewIdSet.add(mainDimDefaultView.getId());
		}
		if (null != mainViewMapByNumber && !mainViewMapByNumber.isEmpty()) {
			Set<Long> collect = mainViewMapByNumber
					.values().stream().map(BaseCache::getId).collect(Collectors.toSet());
			viewIdSet.addAll(collect);
		}
		Long mainDimView = IDUtils.toLong(ruleManageRowPojo.getMainDimViewIdString());
		String mainDimViewNumberString = ruleManageRowPojo.getMainDimViewNumberString();
		if (hasModelTrans) {
			if (IDUtils.isNotEmptyLong(mainDimView)) {
				if (null != mainViewMapByNumber
						&& mainViewMapByNumber.containsKey(mainDimViewNumberString)) {
					View view = mainViewMapByNumber.get(mainDimViewNumberString);
					ruleManageRowPojo.setMainDimViewIdString(IDUtils.toString(view.getId()));
					batchHasSetView = true;
					putRuleViewMap(mainDimNumber, ruleViewMap, view.getNumber());
				} else {
					if (null != mainDimDefaultView) {
						ruleManageRowPojo.setMainDimViewIdString(IDUtils.toString(mainDimDefaultView.getId()));
						ruleManageRowPojo.setMainDimViewNumberString(mainDimDefaultView.getNumber());
						batchHasSetView = true;
						putRuleViewMap(mainDimNumber, ruleViewMap, mainDimDefaultView.getNumber());
					}
				}
			} else {
				if (null != mainDimDefaultView) {
					ruleManageRowPojo.setMainDimViewIdString(IDUtils.toString(mainDimDefaultView.getId()));
					ruleManageRowPojo.setMainDimViewNumberString(mainDimDefaultView.getNumber());
					batchHasSetView = true;
					putRuleViewMap(mainDimNumber, ruleViewMap, mainDimDefaultView.getNumber());
				}
			}
		} else if (mainDimHasView
				&& null != mainDimDefaultView
				&& (IDUtils.isEmptyLong(mainDimView) || !viewIdSet.contains(mainDimView))) {
			ruleManageRowPojo.setMainDimViewIdString(IDUtils.toString(mainDimDefaultView.getId()));
			ruleManageRowPojo.setMainDimViewNumberString(mainDimDefaultView.getNumber());
			batchHasSetView = true;
			putRuleViewMap(mainDimNumber, ruleViewMap, mainDimDefaultView.getNumber());
		} else if (false == View.NoViewDimNums.contains(mainDimNumber)) {
			// A valid id with a blank number gets the number resolved from the id. The resolved
			// number is then recorded for the main dimension.
			if (StringUtils.isBlank(mainDimViewNumberString)) {
				mainDimViewNumberString = getViewNumberByBusinessAndDim(mainDimView, mainDimViewNumberString, mainViewMapByNumber);
				ruleManageRowPojo.setMainDimViewNumberString(mainDimViewNumberString);
				batchHasSetView = true;
			}
			putRuleViewMap(mainDimNumber, ruleViewMap, mainDimViewNumberString);
		}
		return batchHasSetView;
	}

	/**
	 * Each row's dimension JSON holds a list of FormulaMemberDto. When the flag is set after
	 * processing a row, that list is re-serialized and queued in ruleAccValues as a pair: the JSON
	 * at index 0 and the fpkid at index 1.
	 */
	private void handleRuleAccViewUpdate(boolean hasModelTrans,
	                                     List<Object[]> ruleAccValues,
	                                     Map<String, View> defaultViewMap,
	                                     Map<String, Map<String, View>> tempDimViewMap,
	                                     List<Map<String, Object>> ruleAccList,
	                                     Map<String, String> ruleViewMap,
	                                     Map<String, Long> ctMemberNumViewMap,
	                                     Map<String, Long> actCtMemberNumViewMap) {
		boolean accHasSetView = false;
		if (CollectionUtils.isNotEmpty(ruleAccList)) {
			for (Map<String, Object> ruleAcc : ruleAccList) {
				String dimensionJsonFix = (String) ruleAcc.get("fdimenstionjsonfix");
				List<FormulaMemberDto> formulaMemberDtoList = JSON
						.parseArray(dimensionJsonFix, FormulaMemberDto.class);
				for (FormulaMemberDto formulaMemberDto : formulaMemberDtoList) {
					String dimNumber = formulaMemberDto.getDimNumber();
					// Dimensions without views and variable members are left unchanged. For that
					// reason the non-transfer branch below needs no NoViewDimNums check.
					if (View.NoViewDimNums.contains(dimNumber)) {
						continue;
					}

					if (formulaMemberDto.getVariable()) {
						continue;
					}
					Long viewIdLong = formulaMemberDto.getViewId();
					String viewNumber = formulaMemberDto.getViewNumber();

					View defaultView = defaultViewMap.get(dimNumber);
					Map<String, View> viewMapByNumber = tempDimViewMap.get(dimNumber);
					Set<Long> viewIdSet = new HashSet<>(16);
					if (null != defaultView) {
						viewIdSet.add(defaultView.getId());
					}
					if (null != viewMapByNumber && !viewMapByNumber.isEmpty()) {
						Set<Long> collect = viewMapByNumber
								.values().stream().map(BaseCache::getId).collect(Collectors.toSet());
						viewIdSet.addAll(collect);
					}

					if (isCtDim(dimNumber)) {
						String number = formulaMemberDto.getNumber();
						// CT views for these members are looked up by member number.
						Long ctViewId = ctMemberNumViewMap.get(number);
						if (IDUtils.isNotEmptyLong(ctViewId)) {
							formulaMemberDto.setViewId(ctViewId);
							viewNumber = getViewNumberByBusinessAndDim(ctViewId, viewNumber, viewMapByNumber);
							formulaMemberDto.setViewNumber(viewNumber);
							accHasSetView = true;
							putRuleViewMap(dimNumber, ruleViewMap, viewNumber);
							actCtMemberNumViewMap.put(number, ctViewId);
						}
					} else if (hasModelTrans) {
						if (IDUtils.isNotEmptyLong(viewIdLong)) {
							if (null != viewMapByNumber
									&& viewMapByNumber.containsKey(viewNumber)) {
								View view = viewMapByNumber.get(viewNumber);
								formulaMemberDto.setViewId(view.getId());
								accHasSetView = true;
								putRuleViewMap(dimNumber, ruleViewMap, view.getNumber());
							} else {
								if (null != defaultView) {
									formulaMemberDto.setViewId(defaultView.getId());
									formulaMemberDto.setViewNumber(defaultView.getNumber());
									accHasSetView = true;
									putRuleViewMap(dimNumber, ruleViewMap, defaultView.getNumber());
								}
							}
						} else {
							if (null != defaultView) {
								formulaMemberDto.setViewId(defaultView.getId());
								formulaMemberDto.setViewNumber(defaultView.getNumber());
								accHasSetView = true;
								putRuleViewMap(dimNumber, ruleViewMap, defaultView.getNumber());
							}
						}
					} else {
						// Falls back to the default view only if one exists. Otherwise the
						// existing id is kept and only its number is back-filled.
						if ((IDUtils.isEmptyLong(viewIdLong) || !viewIdSet.contains(viewIdLong))
								&& null != defaultView) {
							formulaMemberDto.setViewId(defaultView.getId());
							formulaMemberDto.setViewNumber(defaultView.getNumber());
							accHasSetView = true;
							putRuleViewMap(dimNumber, ruleViewMap, defaultView.getNumber());
						} else {
							if (StringUtils.isBlank(viewNumber)) {
								viewNumber = getViewNumberByBusinessAndDim(viewIdLong, viewNumber, viewMapByNumber);
								formulaMemberDto.setViewNumber(viewNumber);
								accHasSetView = true;
							}
							putRuleViewMap(dimNumber, ruleViewMap, viewNumber);
						}
					}
				}
				if (accHasSetView) {
					// Index 0 is the new JSON and index 1 is the row key. Any consumer of
					// ruleAccValues depends on this order.
					Object[] oneRowRuleAccVal = new Object[2];
					oneRowRuleAccVal[1] = (Long) ruleAcc.get("fpkid");
					oneRowRuleAccVal[0] = JSON.toJSONString(formulaMemberDtoList);
					ruleAccValues.add(oneRowRuleAccVal);
				}
			}

		}
	}

	/**
	 * Scans only rows whose fisleft is "1" for the member of mainDimNumber. The break leaves only
	 * the inner loop, so a match in a later left-side row replaces an earlier one. Returns an
	 * empty FormulaMemberDto when nothing matches.
	 */
	private FormulaMemberDto getFirstFormulaMemberByRule(List<Map<String, Object>> ruleAccList, String mainDimNumber) {
		FormulaMemberDto firstFormulaMemberDto = new FormulaMemberDto();
		if (CollectionUtils.isNotEmpty(ruleAccList)) {
			for (Map<String, Object> ruleAcc : ruleAccList) {
				String dimensionJsonFix = (String) ruleAcc.get("fdimenstionjsonfix");
				String isLeft = (String) ruleAcc.get("fisleft");
				boolean isLeftFlag = "1".equals(isLeft);
				List<FormulaMemberDto> formulaMemberDtoList = JSON
						.parseArray(dimensionJsonFix, FormulaMemberDto.class);
				for (FormulaMemberDto formulaMemberDto : formulaMemberDtoList) {
					String dimNumber = formulaMemberDto.getDimNumber();
					if (isLeftFlag) {
						if (dimNumber.equals(mainDimNumber)) {
							firstFormulaMemberDto = formulaMemberDto;
							break;
						}
					}
				}
			}

		}
		return firstFormulaMemberDto;
	}
    /**
     * Normalises the view on each member of the rule's use scope and appends any missing dataset
     * dimensions to it. A row of scope JSON and rule id is queued only when something changed.
     */
    private void handleRuleRangeViewUpdate(boolean hasModelTrans, List<Object[]> ruleValues, Long ruleId, Map<String, Object> rule, Map<String, View> defaultViewMap, Map<String, Map<String, View>> tempDimViewMap, IModelCacheHelper modelCacheHelper, FormulaMemberDto firstFormulaMember, Map<String, String> ruleViewMap, String mainDimNumber, Map<String, Long> ctMemberNumViewMap, Map<String, Long> actCtMemberNumViewMap) {
        String useScope = (String)rule.get("fusescope");
        List<FormulaCondition> useScopeList = JSON.parseArray(useScope, FormulaCondition.class);
        Set<String> useScopeDimNumSet = new HashSet(16);
        boolean scopeHasSetView = false;
        FormulaCondition accFormulaCondition = null;
        if (CollectionUtils.isNotEmpty(useScopeList)) {
            // Taken from every scope condition, including no-view dimensions, so those are never
            // appended again below.
            useScopeDimNumSet = (Set)useScopeList.stream().map(FormulaCondition::getDimensionNumber).collect(Collectors.toSet());
            for (FormulaCondition formulaCondition : useScopeList) {
                String dimensionNumber = formulaCondition.getDimensionNumber();
                if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
                    accFormulaCondition = formulaCondition;
                }
                if (View.NoViewDimNums.contains(dimensionNumber)) {
                    continue;
                }

                List<MemberCondition> memberList = formulaCondition.getMemberList();
                // Views a member may keep in the plain case: the default view plus every view in
                // tempDimViewMap. For example, with default 10 and temp views {11, 12}, a member
                // on view 11 is kept and one on view 13 is reset to 10.
                Set<Long> viewIdSet = new HashSet(16);
                View view = defaultViewMap.get(dimensionNumber);
                if (view != null) {
                    viewIdSet.add(view.getId());
                }

                Map<String, View> viewMapByNumber = (Map)tempDimViewMap.get(dimensionNumber);
                if (viewMapByNumber != null && !viewMapByNumber.isEmpty()) {
                    Set<Long> collect = (Set)viewMapByNumber.values().stream().map(BaseCache::getId).collect(Collectors.toSet());
                    viewIdSet.addAll(collect);
                }

                if (CollectionUtils.isNotEmpty(memberList)) {
                    for (MemberCondition memberCondition : memberList) {
                        if (!memberCondition.isVariable()) {
                            Long viewIdLong = IDUtils.toLong(memberCondition.getViewIdLong());
                            String viewNumber = memberCondition.getViewNumber();
                            String number;
                            // Change-type members are remapped by member number. Members with no
                            // entry in ctMemberNumViewMap keep their view unchanged.
                            if (this.isCtDim(dimensionNumber)) {
                                number = memberCondition.getNumber();
                                Long ctViewId = ctMemberNumViewMap.get(number);
                                if (IDUtils.isNotEmptyLong(ctViewId)) {
                                    memberCondition.setViewIdLong(ctViewId);
                                    // The view number is resolved again because the id has just
                                    // been replaced.
                                    viewNumber = this.getViewNumberByBusinessAndDim(ctViewId, viewNumber, viewMapByNumber);
                                    memberCondition.setViewNumber(viewNumber);
                                    scopeHasSetView = true;
                                    this.putRuleViewMap(dimensionNumber, ruleViewMap, viewNumber);
                                    // Records only the change-type mappings that were actually
                                    // applied.
                                    actCtMemberNumViewMap.put(number, ctViewId);
                                }
                            } else if (hasModelTrans) {
                                if (IDUtils.isNotEmptyLong(viewIdLong)) {
                                    // With a model transfer, the stored id may not belong to this
                                    // model, so the view is matched by number and its id is taken
                                    // from here. The number itself is kept.
                                    if (viewMapByNumber != null && viewMapByNumber.containsKey(viewNumber)) {
                                        View view1 = viewMapByNumber.get(viewNumber);
                                        memberCondition.setViewIdLong(view1.getId());
                                        scopeHasSetView = true;
                                        this.putRuleViewMap(dimensionNumber, ruleViewMap, view1.getNumber());
                                    } else if (view != null) {
                                        memberCondition.setViewIdLong(view.getId());
                                        memberCondition.setViewNumber(view.getNumber());
                                        scopeHasSetView = true;
                                        this.putRuleViewMap(dimensionNumber, ruleViewMap, view.getNumber());
                                    }
                                } else if (view != null) {
                                    memberCondition.setViewIdLong(view.getId());
                                    memberCondition.setViewNumber(view.getNumber());
                                    scopeHasSetView = true;
                                    this.putRuleViewMap(dimensionNumber, ruleViewMap, view.getNumber());
                                }
                            } else if (view != null && (IDUtils.isEmptyLong(viewIdLong) || !viewIdSet.contains(viewIdLong))) {
                                memberCondition.setViewIdLong(view.getId());
                                memberCondition.setViewNumber(view.getNumber());
                                scopeHasSetView = true;
                                this.putRuleViewMap(dimensionNumber, ruleViewMap, view.getNumber());
                            } else {
                                // Only a missing number is filled in. The view id is left as is.
                                if (StringUtils.isBlank(viewNumber)) {
                                    viewNumber = this.getViewNumberByBusinessAndDim(viewIdLong, viewNumber, viewMapByNumber);
                                    memberCondition.setViewNumber(viewNumber);
                                    scopeHasSetView = true;
                                }

                                // Recorded even when nothing changed, so ruleViewMap covers these
                                // dimensions without forcing a rewrite of the rule.
                                this.putRuleViewMap(dimensionNumber, ruleViewMap, viewNumber);
                            }
                        }
                    }
                }
            }
        } else {
            // A null or empty scope becomes a mutable list so that missing dimensions can still be
            // appended.
            useScopeList = new ArrayList(16);
        }

        String accountNumber = "";
        if (accFormulaCondition != null) {
            MemberCondition memberCondition = accFormulaCondition.getMemberList().get(0);
            accountNumber = memberCondition.getNumber();
        } else if (firstFormulaMember != null) {
            accountNumber = firstFormulaMember.getNumber();
        }

        // Missing dimensions are added only when an account member resolves, because its dataset
        // decides which dimensions the scope must cover.
        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), (Long)null, accountNumber);
        if (accountMember != null) {
            Set<String> dimNumSet = (Set)modelCacheHelper.getDimensionList(accountMember.getDatasetId()).stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            Set<String> cannotSelDimRootSet = Sets.newHashSet(new String[]{SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.ChangeType.getNumber(), SysDimensionEnum.InternalCompany.getNumber()});
            for (String dimNum : dimNumSet) {
                // The main dimension, dimensions already in the scope and no-view dimensions are
                // skipped. Every other dimension counts as a change.
                if (!mainDimNumber.equals(dimNum) && !useScopeDimNumSet.contains(dimNum) && !View.NoViewDimNums.contains(dimNum)) {
                    scopeHasSetView = true;
                    // Stays 0 when the dimension has no default view. The root member and its
                    // children are then looked up with that id, and the member conditions get no
                    // view.
                    Long viewId = 0L;
                    View view = defaultViewMap.get(dimNum);
                    if (view != null) {
                        viewId = view.getId();
                        this.putRuleViewMap(dimNum, ruleViewMap, view.getNumber());
                    }

                    Dimension dimension = modelCacheHelper.getDimension(dimNum);
                    Member rootMember = modelCacheHelper.getRootMember(dimNum, viewId);
                    FormulaCondition formulaCondition = new FormulaCondition();
                    // Added before it is filled in. The list holds the same object, so the later
                    // setters still reach it.
                    useScopeList.add(formulaCondition);
                    formulaCondition.setDimension(dimension.getId());
                    formulaCondition.setDimensionNumber(dimension.getNumber());
                    formulaCondition.setDimShortNumber(dimension.getShortNumber());
                    List<MemberCondition> memberConditionList = new ArrayList(16);
                    formulaCondition.setMemberList(memberConditionList);
                    // The root of these dimensions cannot be selected, so the members below it are used
                    if (cannotSelDimRootSet.contains(dimNum)) {
                        // Uses the members returned under the root. If none come back, the
                        // condition is left with an empty member list.
                        List<Member> members = modelCacheHelper.getMember(dimNum, viewId, rootMember.getNumber(), 20);
                        if (CollectionUtils.isNotEmpty(members)) {
                            for (Member member : members) {
                                this.addMemberCondition2Scope(view, memberConditionList, member);
                            }
                        }
                    } else {
                        this.addMemberCondition2Scope(view, memberConditionList, rootMember);
                    }
                }
            }
        }

        if (scopeHasSetView) {
            // Row layout is scope JSON first, then rule id.
            Object[] oneRowRuleVal = new Object[]{JSON.toJSONString(useScopeList), ruleId};
            ruleValues.add(oneRowRuleVal);
        }

    }

    private boolean isCtDim(String dimensionNumber) {
        return SysDimensionEnum.ChangeType.getNumber().equals(dimensionNumber);
    }

    /**
     * Appends one member with range ALL. The view is set only when one is given.
     */
    private void addMemberCondition2Scope(View view, List<MemberCondition> memberConditionList, Member member) {
        MemberCondition memberCondition = new MemberCondition();
        memberConditionList.add(memberCondition);
        memberCondition.setId(member.getId());
        memberCondition.setNumber(member.getNumber());
        memberCondition.setName(member.getName());
        memberCondition.setLongnumber(member.getLongNumber());
        memberCondition.setRange(RangeEnum.ALL.getIndex() + "");
        if (view != null) {
            memberCondition.setViewIdLong(view.getId());
            memberCondition.setViewNumber(view.getNumber());
        }

    }

    /**
     * Walks the rule functions and works out which view each function should use, writing the
     * chosen view numbers back into the function values and the rule-to-view map. Every function
     * whose values changed is added to the list as {function info json, function id}.
     */
    private void handleRuleFunctionViewUpdate(boolean isFlowViewDim, List<Object[]> list, String mainDimNum,
                                              Map<String, View> defaultViewMap, Map<String, Map<String, View>> dimView,
                                              List<Map<String, Object>> ruleFunctionData,
                                              Map<String, String> ruleDimViewMap,
                                              Map<String, Long> ctMemNumViewMap, Map<Long, Long> ctMemIdViewMap,
                                              Map<String, Long> actCtMemNumViewMap, Map<Long, Long> actCtMemIdViewMap) {

        // The main dimension's default view and all of its per-value views are gathered once,
        // before the loop, and shared by every function. If the main dimension has neither, the
        // set stays empty.
        View mainDefaultView = defaultViewMap.get(mainDimNum);
        Map<String, View> mainDimViewMap = dimView.get(mainDimNum);
        Set<Long> mainDimViewIdSet = new HashSet<>(16);
        if (mainDefaultView != null) {
            mainDimViewIdSet.add(mainDefaultView.getId());
        }
        if (mainDimViewMap != null && !mainDimViewMap.isEmpty()) {
            Set<Long> mainDimValueViewIdSet = mainDimViewMap.values().stream().map(View::getId).collect(Collectors.toSet());
            mainDimViewIdSet.addAll(mainDimValueViewIdSet);
        }

        // A null or empty rule list leaves the result list unchanged.
        if (CollectionUtils.isNotEmpty(ruleFunctionData)) {
            for (Map<String, Object> rule : ruleFunctionData) {
                // needUpdate is passed through every helper and returned from it, so one changed
                // key is enough and the function is still listed only once.
                boolean needUpdate = false;

                String functionType = (String) rule.get("ffunctiontype");
                String functionInfoStr = (String) rule.get("ffunctioninfostr");
                // allVals is changed in place and is what gets written back as JSON at the end, so
                // every branch below must put its results into this map.
                Map<String, Object> allVals = SerializationUtils.fromJsonString(functionInfoStr, Map.class);
                String dimGroup = FunctionItemEnum.DIMGROUP.getKey();
                // A Member function that carries a dimension group is sent down the account and
                // period path instead of the plain dimension path.
                boolean isDimGroup = RuleFunctionEnum.Member.getName().equals(functionType) && allVals.containsKey(dimGroup);
                if (RuleFunctionEnum.isYearValueFunction(functionType) || RuleFunctionEnum.isFIFunction(functionType) || isDimGroup) {
                    if (allVals.containsKey(FunctionItemEnum.ACCOUNT.getKey())) {
                        // The account, dimension group and return period keys are handled in this
                        // order, each on the same allVals, so a later key sees what an earlier one
                        // wrote.
                        needUpdate = handleAccountOrReturnPeriodKey(isFlowViewDim, mainDimNum, defaultViewMap, dimView, ruleDimViewMap, ctMemNumViewMap, ctMemIdViewMap, mainDefaultView, mainDimViewMap, mainDimViewIdSet, needUpdate, allVals, FunctionItemEnum.ACCOUNT.getKey(), actCtMemNumViewMap, actCtMemIdViewMap);
                    }
                    if (allVals.containsKey(dimGroup)) {
                        needUpdate = handleAccountOrReturnPeriodKey(isFlowViewDim, mainDimNum, defaultViewMap, dimView, ruleDimViewMap, ctMemNumViewMap, ctMemIdViewMap, mainDefaultView, mainDimViewMap, mainDimViewIdSet, needUpdate, allVals, dimGroup, actCtMemNumViewMap, actCtMemIdViewMap);
                    }
                    if (allVals.containsKey(FunctionItemEnum.RETURNPERIOD.getKey())) {
                        needUpdate = handleAccountOrReturnPeriodKey(isFlowViewDim, mainDimNum, defaultViewMap, dimView, ruleDimViewMap, ctMemNumViewMap, ctMemIdViewMap, mainDefaultView, mainDimViewMap, mainDimViewIdSet, needUpdate, allVals, FunctionItemEnum.RETURNPERIOD.getKey(), actCtMemNumViewMap, actCtMemIdViewMap);
                    }
                    // 该取数函数是2个取数函数运算结果 如abs(xxx)+abs(xxx)   abs(xxx)  本身也是一个取数函数  一个函数里需要递归处理下
                    if (allVals.containsKey(FunctionItemEnum.RELATIONFUN.getKey())) {
                        // A value made from other functions, such as abs(x)+abs(x), holds a nested
                        // function as a JSON string. It is parsed, its views are checked, and it
                        // is written back as JSON.
                        String relationFunctionStr = (String) allVals.get(FunctionItemEnum.RELATIONFUN.getKey());

                        RuleFunction relationFun = RuleFunctionFactory.fromJsonString(relationFunctionStr);
                        Map<String, Object> relationRuleFunAllVals = relationFun.getAllVals();
                        String relationDimNum = (String) relationRuleFunAllVals.get(FunctionItemEnum.DIMENSIONLIST.getKey());
                        // Dimensions listed in View.NoViewDimNums have no views, so only the
                        // nested function's view check is skipped. It is still written back below.
                        if (!View.NoViewDimNums.contains(relationDimNum)) {
                            String realDimNum = relationDimNum;
                            String funcItemKey = FunctionItemEnum.RELATIONFUN.getKey();
                            needUpdate = checkChildFuncView(defaultViewMap, dimView, allVals, funcItemKey, relationRuleFunAllVals, realDimNum, relationFun, isFlowViewDim, ruleDimViewMap, ctMemNumViewMap, actCtMemNumViewMap, needUpdate);
                        }
                        relationFun.setAllVals(relationRuleFunAllVals);
                        // The nested function is always written back, but the rule is only saved
                        // when needUpdate is true.
                        allVals.put(FunctionItemEnum.RELATIONFUN.getKey(), SerializationUtils.toJsonString(relationFun));
                    }
                } else {
                    String functionInfoStrKey = FunctionItemEnum.DIMENSIONLIST.getKey();
                    String dimNum = (String) allVals.get(functionInfoStrKey);
                    if (StringUtils.isNotEmpty(dimNum) && !View.NoViewDimNums.contains(dimNum)) {
                        // childIsFun means the member field holds a nested function instead of
                        // member numbers, and that function is checked instead.
                        if (!allVals.containsKey("childIsFun")) {
                            View defaultView = defaultViewMap.get(dimNum);
                            Map<String, View> viewMap = dimView.get(dimNum);
                            Set<Long> dimViewIdSet = new HashSet<>(16);
                            if (defaultView != null) {
                                dimViewIdSet.add(defaultView.getId());
                            }
                            if (viewMap != null && !viewMap.isEmpty()) {
                                Set<Long> dimValueViewIdSet = viewMap.values().stream().map(View::getId).collect(Collectors.toSet());
                                dimViewIdSet.addAll(dimValueViewIdSet);
                            }
                            String allvals_view_number = "allvals_view_number";
                            String viewNumber = (String) allVals.get(allvals_view_number);
                            // For this dimension the view comes from the member, not from the
                            // default view. For example, a member value "A,B" looks up "A" in
                            // ctMemNumViewMap.
                            if (isCtDim(dimNum)) {
                                // the first selected member (or the first member of the range) decides the view
                                String ctMemNum = "";
                                if (allVals.containsKey(FunctionItemEnum.DIMEMBER.getKey())) {
                                    String ctMember = (String) allVals.get(FunctionItemEnum.DIMEMBER.getKey());
                                    ctMemNum = ctMember;
                                    if (ctMember.contains(",")) {
                                        String[] ctMemArr = ctMember.split(",");
                                        ctMemNum = ctMemArr[0];
                                    }
                                }

                                // The member range is read after the plain member, so when both
                                // exist the first condition of the range decides the view.
                                if (allVals.containsKey(FunctionItemEnum.DIMEMBERRANGE.getKey())) {
                                    String dimMemberRange = (String) allVals.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
                                    // The range is stored as a Base64-serialized list of
                                    // MemberCondition, not as JSON.
                                    List<kd.epm.eb.common.dao.formula.MemberCondition> memberConditionList = (List) SerializationUtils.deSerializeFromBase64(dimMemberRange);
                                    if (CollectionUtils.isNotEmpty(memberConditionList)) {
                                        ctMemNum = memberConditionList.get(0).getNumber();
                                    }
                                }
                                // With no member and no range, the lookup key stays "". When no
                                // view id is mapped, the stored view number is kept as it is.
                                Long memViewId = ctMemNumViewMap.get(ctMemNum);
                                if (IDUtils.isNotEmptyLong(memViewId)) {
                                    viewNumber = getViewNumberByBusinessAndDim(memViewId, viewNumber, viewMap);
                                    allVals.put(allvals_view_number, viewNumber);
                                    needUpdate = true;
                                    putRuleViewMap(dimNum, ruleDimViewMap, viewNumber);
                                    // Records only the members whose view was actually applied.
                                    actCtMemNumViewMap.put(ctMemNum, memViewId);
                                }
                            } else if (isFlowViewDim) {
                                // Only an empty view number is filled from the default view. A
                                // view number that is already set is not replaced.
                                if (StringUtils.isEmpty(viewNumber) && defaultView != null) {
                                    viewNumber = defaultView.getNumber();
                                    allVals.put(allvals_view_number, defaultView.getNumber());
                                    needUpdate = true;
                                    putRuleViewMap(dimNum, ruleDimViewMap, defaultView.getNumber());
                                }
                            } else {
                                if (StringUtils.isEmpty(viewNumber) && defaultView != null) {
                                    viewNumber = defaultView.getNumber();
                                    allVals.put(allvals_view_number, defaultView.getNumber());
                                    needUpdate = true;
                                    putRuleViewMap(dimNum, ruleDimViewMap, defaultView.getNumber());
                                } else {
                                    // Records the existing view number even when it is empty and
                                    // no default view exists.
                                    putRuleViewMap(dimNum, ruleDimViewMap, viewNumber);
                                }
                            }
                            // The member range is checked against the view chosen above, so this
                            // must run after the view is decided.
                            needUpdate = checkFuncDimMemRangeView(needUpdate, allVals, viewNumber);
                            // Records a non-blank view for every branch, including existing views
                            // the branches above left untouched.
                            if (StringUtils.isNotBlank(viewNumber)) {
                                putRuleViewMap(dimNum, ruleDimViewMap, viewNumber);
                            }
                        } else {
                            // Only the first of member, member range and string function present
                            // is checked. The others are left as they are.
                            if (allVals.containsKey(FunctionItemEnum.DIMEMBER.getKey())) {
                                String functionStr = (String) allVals.get(FunctionItemEnum.DIMEMBER.getKey());
                                RuleFunction ruleFunction = RuleFunctionFactory.fromJsonString(functionStr);
                                Map<String, Object> ruleAllVals = ruleFunction.getAllVals();
                                needUpdate = checkChildFuncView(defaultViewMap, dimView, allVals, FunctionItemEnum.DIMEMBER.getKey(), ruleAllVals, dimNum, ruleFunction, isFlowViewDim, ruleDimViewMap, ctMemNumViewMap, actCtMemNumViewMap, needUpdate);
                                ruleFunction.setAllVals(ruleAllVals);
                                allVals.put(FunctionItemEnum.DIMEMBER.getKey(), SerializationUtils.toJsonString(ruleFunction));
                            } else if (allVals.containsKey(FunctionItemEnum.DIMEMBERRANGE.getKey())) {
                                String functionStr = (String) allVals.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
                                RuleFunction ruleFunction = RuleFunctionFactory.fromJsonString(functionStr);
                                Map<String, Object> ruleAllVals = ruleFunction.getAllVals();
                                needUpdate = checkChildFuncView(defaultViewMap, dimView, allVals, FunctionItemEnum.DIMEMBERRANGE.getKey(), ruleAllVals, dimNum, ruleFunction, isFlowViewDim, ruleDimViewMap, ctMemNumViewMap, actCtMemNumViewMap, needUpdate);
                                ruleFunction.setAllVals(ruleAllVals);
                                allVals.put(FunctionItemEnum.DIMEMBERRANGE.getKey(), SerializationUtils.toJsonString(ruleFunction));
                            } else if (allVals.containsKey(FunctionItemEnum.STRINGFUN.getKey())) {
                                String functionStr = (String) allVals.get(FunctionItemEnum.STRINGFUN.getKey());
                                RuleFunction ruleFunction = RuleFunctionFactory.fromJsonString(functionStr);
                                Map<String, Object> ruleAllVals = ruleFunction.getAllVals();
                                needUpdate = checkChildFuncView(defaultViewMap, dimView, allVals, FunctionItemEnum.STRINGFUN.getKey(), ruleAllVals, dimNum, ruleFunction, isFlowViewDim, ruleDimViewMap, ctMemNumViewMap, actCtMemNumViewMap, needUpdate);
                                ruleFunction.setAllVals(ruleAllVals);
                                allVals.put(FunctionItemEnum.STRINGFUN.getKey(), SerializationUtils.toJsonString(ruleFunction));
                            }
                        }
                    }
                    // An attribute value that holds a nested function is checked whether or not
                    // childIsFun is set. It is checked against the first dimension's number.
                    if (allVals.containsKey("childIsFunByAttributeVal") && allVals.containsKey(FunctionItemEnum.ATTRIBUTEVAL.getKey())) {
                        String functionStr = (String) allVals.get(FunctionItemEnum.ATTRIBUTEVAL.getKey());
                        RuleFunction ruleFunction = RuleFunctionFactory.fromJsonString(functionStr);
                        Map<String, Object> ruleAllVals = ruleFunction.getAllVals();
                        needUpdate = checkChildFuncView(defaultViewMap, dimView, allVals, FunctionItemEnum.ATTRIBUTEVAL.getKey(), ruleAllVals, dimNum, ruleFunction, isFlowViewDim, ruleDimViewMap, ctMemNumViewMap, actCtMemNumViewMap, needUpdate);
                        ruleFunction.setAllVals(ruleAllVals);
                        allVals.put(FunctionItemEnum.ATTRIBUTEVAL.getKey(), SerializationUtils.toJsonString(ruleFunction));
                    }
                    // The second dimension uses its own keys with a 2 suffix. Only a plain member
                    // list or a nested member function is handled here, with no member range.
                    String functionInfoStr2Key = FunctionItemEnum.DIMENSIONLIST2.getKey();
                    String dimNum2 = (String) allVals.get(functionInfoStr2Key);
                    if (StringUtils.isNotEmpty(dimNum2) && !View.NoViewDimNums.contains(dimNum2)) {
                        if (!allVals.containsKey("childIsFun2")) {
                            View defaultView = defaultViewMap.get(dimNum2);
                            Map<String, View> viewMap = dimView.get(dimNum2);
                            Set<Long> dimViewIdSet = new HashSet<>(16);
                            if (defaultView != null) {
                                dimViewIdSet.add(defaultView.getId());
                            }
                            if (viewMap != null && !viewMap.isEmpty()) {
                                Set<Long> dimValueViewIdSet = viewMap.values().stream().map(View::getId).collect(Collectors.toSet());
                                dimViewIdSet.addAll(dimValueViewIdSet);
                            }
                            // The view lookup for the second dimension starts from an empty view
                            // number, not from the one stored under allvals_view_number_2.
                            String resultViewNum = "";
                            String allvals_view_number = "allvals_view_number_2";
                            String viewNumber = (String) allVals.get(allvals_view_number);
                            if (isCtDim(dimNum2)) {
                                String ctMemNum = "";
                                if (allVals.containsKey(FunctionItemEnum.DIMEMBER2.getKey())) {
                                    String ctMember2 = (String) allVals.get(FunctionItemEnum.DIMEMBER2.getKey());
                                    ctMemNum = ctMember2;
                                    if (ctMember2.contains(",")) {
                                        String[] ctMemArr = ctMember2.split(",");
                                        ctMemNum = ctMemArr[0];
                                    }
                                }
                                Long memViewId = ctMemNumViewMap.get(ctMemNum);
                                if (IDUtils.isNotEmptyLong(memViewId)) {
                                    resultViewNum = getViewNumberByBusinessAndDim(memViewId, resultViewNum, viewMap);
                                    allVals.put(allvals_view_number, resultViewNum);
                                    needUpdate = true;
                                    putRuleViewMap(dimNum2, ruleDimViewMap, resultViewNum);
                                    actCtMemNumViewMap.put(ctMemNum, memViewId);
                                }
                            } else if (isFlowViewDim) {
                                if (StringUtils.isEmpty(viewNumber) && defaultView != null) {
                                    allVals.put(allvals_view_number, defaultView.getNumber());
                                    needUpdate = true;
                                    putRuleViewMap(dimNum2, ruleDimViewMap, defaultView.getNumber());
                                }
                            } else {
                                if (StringUtils.isEmpty(viewNumber) && defaultView != null) {
                                    allVals.put(allvals_view_number, defaultView.getNumber());
                                    needUpdate = true;
                                    putRuleViewMap(dimNum2, ruleDimViewMap, defaultView.getNumber());
                                } else {
                                    putRuleViewMap(dimNum2, ruleDimViewMap, viewNumber);
                                }
                            }
                        } else {
                            // With childIsFun2 set, a nested function is only looked for under
                            // DIMEMBER2.
                            if (allVals.containsKey(FunctionItemEnum.DIMEMBER2.getKey())) {
                                String functionStr = (String) allVals.get(FunctionItemEnum.DIMEMBER2.getKey());
                                RuleFunction ruleFunction = RuleFunctionFactory.fromJsonString(functionStr);
                                Map<String, Object> ruleAllVals = ruleFunction.getAllVals();
                                needUpdate = checkChildFuncView(defaultViewMap, dimView, allVals, FunctionItemEnum.DIMEMBER2.getKey(), ruleAllVals, dimNum2, ruleFunction, isFlowViewDim, ruleDimViewMap, ctMemNumViewMap, actCtMemNumViewMap, needUpdate);
                                ruleFunction.setAllVals(ruleAllVals);
                                allVals.put(FunctionItemEnum.DIMEMBER2.getKey(), SerializationUtils.toJsonString(ruleFunction));
                            }
                        }
                    }
                }
                if (needUpdate) {
                    // Each row is {function info JSON, fid}, in that order.
                    Object[] objs = {JsonUtils.getJsonString(allVals), (Long) rule.get("fid")};
                    list.add(objs);
                }
            }
        }
    }

    /**
     * Rewrites the views stored in the FormulaMemberPojo JSON under accountKey, for the main
     * dimension and then for each referenced dimension, and writes the JSON back. It also records
     * each dimension's resulting view number in ruleViewMap. The incoming funcHasSetView is
     * returned, switched to true if any view id or number was set. The value under accountKey must
     * be a String.
     */
    private boolean handleAccountOrReturnPeriodKey(boolean hasModelTrans, String mainDimNumber, Map<String, View> defaultViewMap, Map<String,
            Map<String, View>> tempDimViewMap, Map<String, String> ruleViewMap, Map<String, Long> ctMemberNumViewMap, Map<Long, Long> ctMemberIdViewMap,
                                                   View mainDimDefaultView, Map<String, View> mainDimViewMapByNumber, Set<Long> mainViewIdSet,
                                                   boolean funcHasSetView, Map<String, Object> allValues, String accountKey,
                                                   Map<String, Long> actCtMemberNumViewMap, Map<Long, Long> actCtMemberIdViewMap){
        String accountStr = (String) allValues.get(accountKey);
        FormulaMemberPojo formulaMemberPojo = SerializationUtils.fromJsonString(accountStr, FormulaMemberPojo.class);
        Long mainViewId = formulaMemberPojo.getMainViewId();
        String mainViewNumber = formulaMemberPojo.getMainViewNumber();
        // Three branches, in order: CT dimensions take the view mapped to their member; a model
        // transform keeps a view by number when the target model has it, else falls back to the
        // default; otherwise the default replaces a missing or unknown view id.
        if (isCtDim(mainDimNumber)){ //CT维度按成员对应的视图特殊处理
            Long mainDimMemberId = formulaMemberPojo.getMainDimMemberId();
            // The main dimension's CT lookup is keyed by member id, while referenced dimensions
            // (line 118) are keyed by member number.
            Long ctViewId = ctMemberIdViewMap.get(mainDimMemberId);
            if (IDUtils.isNotEmptyLong(ctViewId)) {
                mainViewNumber = getViewNumberByBusinessAndDim(ctViewId, mainViewNumber, mainDimViewMapByNumber); // 实际处理后的视图编码
                formulaMemberPojo.setMainViewId(ctViewId);
                formulaMemberPojo.setMainViewNumber(mainViewNumber);
                funcHasSetView = true;
                putRuleViewMap(mainDimNumber, ruleViewMap, mainViewNumber);
                // Records only the CT mappings that were applied, so the caller can tell which
                // member-to-view entries were used.
                actCtMemberIdViewMap.put(mainDimMemberId, ctViewId);
            }
        } else if (hasModelTrans){
            // 数据模型转换后对主维度视图的影响 (应在ruleViewMap中添加实际转换后的主维度视图)
            if (IDUtils.isNotEmptyLong(mainViewId)){ // mainViewId有值
                if (mainDimViewMapByNumber != null && mainDimViewMapByNumber.containsKey(mainViewNumber)){
                    View view = mainDimViewMapByNumber.get(mainViewNumber); // 转换后的新模型中存在这个视图，不转换视图
                    // The number matches, so only the id is swapped for the target model's id; the
                    // stored number stays as it was.
                    formulaMemberPojo.setMainViewId(view.getId());
                    funcHasSetView = true;
                    putRuleViewMap(mainDimNumber, ruleViewMap, view.getNumber());
                } else if (mainDimDefaultView != null) { // 转换后的新模型中不存在这个视图，但是有默认视图，用默认视图
                    formulaMemberPojo.setMainViewId(mainDimDefaultView.getId());
                    formulaMemberPojo.setMainViewNumber(mainDimDefaultView.getNumber());
                    funcHasSetView = true;
                    putRuleViewMap(mainDimNumber, ruleViewMap, mainDimDefaultView.getNumber());
                }
            } else if (mainDimDefaultView != null) { // mainViewId不存在，用默认视图
                formulaMemberPojo.setMainViewId(mainDimDefaultView.getId());
                formulaMemberPojo.setMainViewNumber(mainDimDefaultView.getNumber());
                funcHasSetView = true;
                putRuleViewMap(mainDimNumber, ruleViewMap, mainDimDefaultView.getNumber());
            }
        } else {
            // Dimensions in NoViewDimNums never get a default view. Example: a mainViewId not in
            // mainViewIdSet is replaced by the default view's id and number.
            if (! View.NoViewDimNums.contains(mainDimNumber) && mainDimDefaultView != null
                    && (IDUtils.isEmptyLong(mainViewId) || !mainViewIdSet.contains(mainViewId))){ // 默认视图不为空，且mainViewId在数据模型中不存在，就设置默认视图
                formulaMemberPojo.setMainViewId(mainDimDefaultView.getId());
                formulaMemberPojo.setMainViewNumber(mainDimDefaultView.getNumber());
                funcHasSetView = true;
                ruleViewMap.put(mainDimNumber, mainDimDefaultView.getNumber());
            } else {

                // Dimensions in NoViewDimNums are not recorded in ruleViewMap at all.
                if (!View.NoViewDimNums.contains(mainDimNumber)){ // 特殊维度不记录
                    if (StringUtils.isBlank(mainViewNumber)) {
                        // Only fills the number when it is blank; an existing number is kept as
                        // saved.
                        mainViewNumber = getViewNumberByBusinessAndDim(mainViewId, mainViewNumber, mainDimViewMapByNumber); // 实际处理后的视图编码
                        formulaMemberPojo.setMainViewNumber(mainViewNumber);
                        funcHasSetView = true;
                    }
                    putRuleViewMap(mainDimNumber, ruleViewMap, mainViewNumber);
                }
            }
        }
        // 处理引用维度的视图
        List<DimMemberPojo> refDimMembers = formulaMemberPojo.getRefDimMembers();
        if (CollectionUtils.isNotEmpty(refDimMembers)){
            for (DimMemberPojo refDimMember : refDimMembers) {
                String refDimNumber = refDimMember.getDimNumber();
                Long viewId = refDimMember.getViewId();
                String viewNumber = refDimMember.getViewNumber();
                View refDefaultView = defaultViewMap.get(refDimNumber);
                Map<String, View> viewMapByNumber = tempDimViewMap.get(refDimNumber);
                // Valid ids for this referenced dimension are the default view plus every view in
                // tempDimViewMap. The set is only read in the no-transform branch.
                Set<Long> refViewIdSet = new HashSet<>(16); // 引用维度的视图id
                if (refDefaultView != null){
                    refViewIdSet.add(refDefaultView.getId());
                }
                if (viewMapByNumber != null && !viewMapByNumber.isEmpty()) {
                    Set<Long> collect = viewMapByNumber.values().stream().map(BaseCache::getId).collect(Collectors.toSet());
                    refViewIdSet.addAll(collect);
                }
                if (isCtDim(refDimNumber)){ //CT维度按成员对应的视图特殊处理
                    // Referenced CT members are matched by member number, not id.
                    Long ctViewId = ctMemberNumViewMap.get(refDimMember.getNumber());
                    if (IDUtils.isNotEmptyLong(ctViewId)) {
                        viewNumber = getViewNumberByBusinessAndDim(ctViewId, viewNumber, viewMapByNumber); // 实际处理后的视图编码
                        refDimMember.setViewNumber(viewNumber);
                        refDimMember.setViewId(ctViewId);
                        funcHasSetView = true;
                        putRuleViewMap(refDimNumber, ruleViewMap, viewNumber);
                        actCtMemberNumViewMap.put(refDimMember.getNumber(), ctViewId);
                    }
                } else if (hasModelTrans){ // 有数据模型的转换
                    if (IDUtils.isNotEmptyLong(viewId)){ // 引用维度的视图id不为空
                        if (viewMapByNumber != null && viewMapByNumber.containsKey(viewNumber)){ // 视图编码在新模型中存在
                            View view = viewMapByNumber.get(viewNumber);
                            refDimMember.setViewId(view.getId());
                            funcHasSetView = true;
                            putRuleViewMap(refDimNumber, ruleViewMap, view.getNumber());
                        } else if (refDefaultView != null){ // 有默认视图
                            refDimMember.setViewId(refDefaultView.getId());
                            refDimMember.setViewNumber(refDefaultView.getNumber());
                            funcHasSetView = true;
                            putRuleViewMap(refDimNumber, ruleViewMap, refDefaultView.getNumber());
                        }
                    } else { // 引用维度的视图id为空，用默认视图
                        if (refDefaultView != null){
                            refDimMember.setViewId(refDefaultView.getId());
                            refDimMember.setViewNumber(refDefaultView.getNumber());
                            funcHasSetView = true;
                            putRuleViewMap(refDimNumber, ruleViewMap, refDefaultView.getNumber());
                        }
                    }
                } else {
                    if (!View.NoViewDimNums.contains(refDimNumber) && refDefaultView != null
                            && (IDUtils.isEmptyLong(viewId) || ! refViewIdSet.contains(viewId))){ // 默认视图不为空，且引用维度的视图id在新模型中不存在
                        refDimMember.setViewId(refDefaultView.getId());
                        refDimMember.setViewNumber(refDefaultView.getNumber());
                        funcHasSetView = true;
                    } else {
                        if (!View.NoViewDimNums.contains(viewNumber)) {// 在特殊维度的时候，视图编码不用记录在ruleViewMap
                            if (StringUtils.isBlank(viewNumber)) {
                                viewNumber = getViewNumberByBusinessAndDim(viewId, viewNumber, viewMapByNumber);
                                refDimMember.setViewNumber(viewNumber);
                                funcHasSetView = true;
                            }
                            putRuleViewMap(refDimNumber, ruleViewMap, viewNumber);
                        }
                    }
                }
            }
        }
        // formulaMemberPojo is a fresh object from fromJsonString, so without this write-back
        // every change above would be lost.
        allValues.put(accountKey, SerializationUtils.toJsonString(formulaMemberPojo));
        return funcHasSetView;
    }

    /**
     * Last write wins: a later call for the same dimension number overwrites the earlier view
     * number.
     */
    private void putRuleViewMap(String dimNum, Map<String, String> ruleViewMap, String viewNum){
        ruleViewMap.put(dimNum, viewNum);
    }

    /**
     * Forces every member condition in the DIMEMBERRANGE item onto resultViewNumber. Returns true
     * if any condition changed, otherwise the incoming flag. resultViewNumber must not be null
     * when a non-blank range is present, since equals is called on it.
     */
    private boolean checkFuncDimMemRangeView(boolean funcHasSetView, Map<String, Object> allValues, String resultViewNumber){
        if (allValues == null || allValues.isEmpty()) return funcHasSetView;
        if (allValues.containsKey(FunctionItemEnum.DIMEMBERRANGE.getKey())){
            String dimMemberStr = (String) allValues.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
            if (StringUtils.isNotBlank(dimMemberStr)){
                List<kd.epm.eb.common.dao.formula.MemberCondition> memberConditionList = SerializationUtils.deSerializeFromBase64(dimMemberStr);
                if (CollectionUtils.isNotEmpty(memberConditionList)){
                    for (kd.epm.eb.common.dao.formula.MemberCondition memberCondition : memberConditionList) {
                        String viewNumber = memberCondition.getViewNumber();
                        if (! resultViewNumber.equals(viewNumber)) {
                            memberCondition.setViewNumber(resultViewNumber);
                            funcHasSetView = true;
                        }
                    }
                }
                // The range is re-serialized even when nothing changed. An empty list is written
                // back as an empty list.
                allValues.put(FunctionItemEnum.DIMEMBERRANGE.getKey(), SerializationUtils.serializeToBase64(memberConditionList));
            }
        }
        return funcHasSetView;
    }


    /**
     * Fills two maps keyed by business model id: the default View per dimension number, and
     * dimension number to view number to View. Ids that the dimension cannot resolve to a View are
     * skipped. Inner maps are created only when a view is found, so a missing key means no usable
     * view.
     */
    private void getBusinessModelView(IModelCacheHelper modelCacheHelper, DynamicObjectCollection businessModels, Map<Long,
            Map<String, View>> businessDefaultViewMap, Map<Long, Map<String, Map<String, View>>> businessDimViewsMap){
        for (DynamicObject businessModel : businessModels) {
            long businessModelLong = businessModel.getLong("id");
            Map<String, List<Long>> views = modelCacheHelper.getViewGroupViewsByBusModel(businessModelLong);
            List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(businessModelLong);
            for (Dimension dimension : dimensionList) {
                Long defaultViewId = modelCacheHelper.getViewByBusModelAndDimNumber(businessModelLong, dimension.getNumber());
                if (IDUtils.isNotEmptyLong(defaultViewId)){
                    View view = dimension.getView(defaultViewId);
                    if (view != null){
                        Map<String, View> viewMap = businessDefaultViewMap.computeIfAbsent(businessModelLong, k -> Maps.newHashMapWithExpectedSize(16));
                        viewMap.put(dimension.getNumber(), view);
                    }
                }
                List<Long> viewList = views.get(dimension.getNumber());
                if (CollectionUtils.isNotEmpty(viewList)) {
                    for (Long viewId : viewList) {
                        View view = dimension.getView(viewId);
                        if (view != null){
                            Map<String, Map<String, View>> dimViewMap = businessDimViewsMap.computeIfAbsent(businessModelLong, k -> Maps.newHashMapWithExpectedSize(16));
                            Map<String, View> viewMap = dimViewMap.computeIfAbsent(dimension.getNumber(), k -> Maps.newHashMapWithExpectedSize(16));
                            viewMap.put(view.getNumber(), view);
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolves the view of a function item and of any nested functions, recursing into them. The
     * result is written into both allValues and, serialized, into values under funcItemKey.
     * Returns funcHasSetView, possibly switched to true.
     */
    private boolean checkChildFuncView(Map<String, View> defaultViewMap, Map<String, Map<String, View>> tempDimViewMap, Map<String, Object> values, String funcItemKey,
                                       Map<String, Object> allValues, String funcDimNum, RuleFunction relFunction, boolean hasModelTrans,
                                       Map<String, String> ruleViewMap, Map<String, Long> ctMemberNumViewMap, Map<String, Long> actCtMemberNumViewMap,
                                       boolean funcHasSetView){
        // 判断子函数的视图信息是否有设置，有没有从模型中删除
        String relDimNum = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        // Without a DIMENSIONLIST value, or for a dimension in NoViewDimNums, nothing is checked.
        if (StringUtils.isEmpty(relDimNum) || View.NoViewDimNums.contains(relDimNum)){ //特殊维度不需要设置默认视图
            return funcHasSetView;
        }
        // 嵌套的函数要先检查第里面一层的
        if (! allValues.containsKey("childIsFun")){
            // The default view comes from the dimension of the enclosing function, while the view
            // map comes from this item's own dimension.
            View funcDefaultView = defaultViewMap.get(funcDimNum); //视图对象基于函数的维度
            Map<String, View> viewMapByNumber = tempDimViewMap.get(relDimNum); //视图按编码存储基于目标单据的维度
            String viewNumber = (String) allValues.get("allvals_view_number"); // 直接字段中保存
            String resultViewNumber = viewNumber; // 实际处理后的视图编码
            if (isCtDim(relDimNum)){
                String memberNum = "";
                if (allValues.containsKey(FunctionItemEnum.DIMEMBER.getKey())){
                    String dimMember = (String) allValues.get(FunctionItemEnum.DIMEMBER.getKey());
                    memberNum = dimMember;
                    // Only the first member of a comma list picks the CT view, e.g. "A,B" uses
                    // "A".
                    if (dimMember.contains(",")) {
                        String[] split = dimMember.split(",");
                        memberNum = split[0];
                    }
                }
                // When a range is present, its first condition's number overrides the DIMEMBER
                // value.
                if (allValues.containsKey(FunctionItemEnum.DIMEMBERRANGE.getKey())){
                    String dimMemberRange = (String) allValues.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
                    List<kd.epm.eb.common.dao.formula.MemberCondition> memberConditionList = SerializationUtils.deSerializeFromBase64(dimMemberRange);
                    if (CollectionUtils.isNotEmpty(memberConditionList)){
                        memberNum = memberConditionList.get(0).getNumber();
                    }
                }
                Long ctViewId = ctMemberNumViewMap.get(memberNum);
                if (IDUtils.isNotEmptyLong(ctViewId)) {
                    resultViewNumber = getViewNumberByBusinessAndDim(ctViewId, resultViewNumber, viewMapByNumber); // 实际处理后的视图编码
                    allValues.put("allvals_view_number", resultViewNumber);
                    funcHasSetView = true;
                    putRuleViewMap(relDimNum, ruleViewMap, resultViewNumber);
                    relFunction.setAllVals(allValues);
                    values.put(funcItemKey, JsonUtils.getJsonString(relFunction));
                    actCtMemberNumViewMap.put(memberNum, ctViewId);
                }
            } else if (hasModelTrans){
                // Under a model transform, a non-empty view number is kept unchanged; only an
                // empty one gets the default.
                if (StringUtils.isEmpty(viewNumber) && funcDefaultView != null){
                    resultViewNumber = funcDefaultView.getNumber(); // 实际处理后的视图编码
                    allValues.put("allvals_view_number", funcDefaultView.getNumber());
                    funcHasSetView = true;
                    putRuleViewMap(relDimNum, ruleViewMap, funcDefaultView.getNumber());
                }
                // In this branch the function is re-serialized into values even when nothing
                // changed.
                relFunction.setAllVals(allValues);// 本级设置结果
                values.put(funcItemKey, JsonUtils.getJsonString(relFunction));
            } else if (StringUtils.isEmpty(viewNumber) && funcDefaultView != null) { //默认视图不为空，则使用默认视图
                resultViewNumber = funcDefaultView.getNumber(); // 实际处理后的视图编码
                allValues.put("allvals_view_number", funcDefaultView.getNumber());
                relFunction.setAllVals(allValues);
                values.put(funcItemKey, JsonUtils.getJsonString(relFunction));
                funcHasSetView = true;
            } else {
                if (StringUtils.isNotBlank(viewNumber)) {
                    putRuleViewMap(relDimNum, ruleViewMap, viewNumber);
                }
            }
            // Must run after resultViewNumber is settled, so that member ranges follow the
            // resolved view.
            funcHasSetView = checkFuncDimMemRangeView(funcHasSetView, allValues, resultViewNumber);// DIMEMBERRANGE
            if (StringUtils.isNotBlank(resultViewNumber)) {
                putRuleViewMap(relDimNum, ruleViewMap, resultViewNumber);
            }
        } else { // 嵌套的函数要先检查第里面一层的
            if (allValues.containsKey(FunctionItemEnum.DIMEMBER.getKey())){
                String dimMemberStr = (String) allValues.get(FunctionItemEnum.DIMEMBER.getKey());
                RuleFunction childRelFunction = RuleFunctionFactory.fromJsonString(dimMemberStr);
                Map<String, Object> childAllValues = childRelFunction.getAllVals();
                // The parent's relDimNum becomes the child's funcDimNum, so the child's default
                // view is looked up by the parent dimension.
                funcHasSetView = checkChildFuncView(defaultViewMap, tempDimViewMap, relFunction.getAllVals(), FunctionItemEnum.DIMEMBER.getKey(),
                        childAllValues, relDimNum, childRelFunction, hasModelTrans, ruleViewMap, ctMemberNumViewMap, actCtMemberNumViewMap, funcHasSetView);
                childRelFunction.setAllVals(childAllValues);
                allValues.put(FunctionItemEnum.DIMEMBER.getKey(), SerializationUtils.toJsonString(childRelFunction));
            } else if (allValues.containsKey(FunctionItemEnum.DIMEMBERRANGE.getKey())){
                String dimMemberRangeStr = (String) allValues.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
                RuleFunction childRelFunction = RuleFunctionFactory.fromJsonString(dimMemberRangeStr);
                Map<String, Object> childAllValues = childRelFunction.getAllVals();
                funcHasSetView = checkChildFuncView(defaultViewMap, tempDimViewMap, relFunction.getAllVals(), FunctionItemEnum.DIMEMBERRANGE.getKey(),
                        childAllValues, relDimNum, childRelFunction, hasModelTrans, ruleViewMap, ctMemberNumViewMap, actCtMemberNumViewMap, funcHasSetView);
                childRelFunction.setAllVals(childAllValues);
                allValues.put(FunctionItemEnum.DIMEMBERRANGE.getKey(), SerializationUtils.toJsonString(childRelFunction));
            }else if (allValues.containsKey(FunctionItemEnum.STRINGFUN.getKey())){
                String stringFunStr = (String) allValues.get(FunctionItemEnum.STRINGFUN.getKey());
                RuleFunction childRelFunction = RuleFunctionFactory.fromJsonString(stringFunStr);
                Map<String, Object> childAllValues = childRelFunction.getAllVals();
                funcHasSetView = checkChildFuncView(defaultViewMap, tempDimViewMap, relFunction.getAllVals(), FunctionItemEnum.STRINGFUN.getKey(),
                        childAllValues, relDimNum, childRelFunction, hasModelTrans, ruleViewMap, ctMemberNumViewMap, actCtMemberNumViewMap, funcHasSetView);
                childRelFunction.setAllVals(childAllValues);
                allValues.put(FunctionItemEnum.STRINGFUN.getKey(), SerializationUtils.toJsonString(childRelFunction));
            }
        }
        // 属性值为函数时，检查子函数的视图
        if (allValues.containsKey("childIsFunByAttributeVal") && allValues.containsKey(FunctionItemEnum.ATTRIBUTEVAL.getKey())){
            String attributeStr = (String) allValues.get(FunctionItemEnum.ATTRIBUTEVAL.getKey());
            RuleFunction childRelFunction = RuleFunctionFactory.fromJsonString(attributeStr);
            Map<String, Object> childAllValues = childRelFunction.getAllVals();
            funcHasSetView = checkChildFuncView(defaultViewMap, tempDimViewMap, allValues, FunctionItemEnum.ATTRIBUTEVAL.getKey(),
                    childAllValues, relDimNum, childRelFunction, hasModelTrans, ruleViewMap, ctMemberNumViewMap, actCtMemberNumViewMap, funcHasSetView);
            childRelFunction.setAllVals(childAllValues);
            allValues.put(FunctionItemEnum.ATTRIBUTEVAL.getKey(), SerializationUtils.toJsonString(childRelFunction));
        }
        return funcHasSetView;
    }

    /**
     * Loads the converter class named from the function's short name plus "FunctionConvert" in the
     * convert package. The class needs a public no-argument constructor and a
     * convertToFormulaPojo(IModelCacheHelper, IRuleFunction) method. A new instance is created on
     * every call.
     */
    public static FormulaPojo ruleFunctionToFunctionFormulaPojo(IModelCacheHelper modelCache, IRuleFunction ruleFunction) {
        String functionName = ruleFunction.getFunctionName();
        RuleFunctionEnum functionEunm = RuleFunctionEnum.getFunctionEnumByName(functionName);
        Class<?> clazz = null;
        try {
            clazz = Class.forName("kd.epm.eb.formplugin.rulemanage.functionEdit.convert." + functionEunm.getShortName() + "FunctionConvert");
            Object instance = clazz.newInstance();
            Method method = clazz.getMethod("convertToFormulaPojo", IModelCacheHelper.class, IRuleFunction.class);
            Object returnz = method.invoke(instance, modelCache, ruleFunction);
            return (FormulaPojo) returnz;
        } catch (Exception e) {
            log.error("convertToFormulaPojo:", e);
            throw new KDBizException(ResManager.loadResFormat("%1函数转换异常，请检查。", "RuleJsUtils_3", "epm-eb-formplugin", functionEunm.getName()));
        }
    }

	// 公式编辑中的FormulaPojo转换为规则函数
	public static IRuleFunction  functionFormulaPojoToRuleFunction(IModelCacheHelper modelCache,FormulaPojo formulaPojo){
		String functionName = formulaPojo.getToolEnumKeyString();
		RuleFunctionEnum functionEunm=RuleFunctionEnum.getFunctionEnumByName(functionName);
		Class<?>  clazz = null;
		try {
			String shortName = functionEunm.getShortName();
			// The converter is found by naming convention: "<shortName>FunctionConvert" in this
			// package. It needs a public no-arg constructor and a public
			// convertToFunction(IModelCacheHelper, FormulaPojo).
			clazz = Class.forName("kd.epm.eb.formplugin.rulemanage.functionEdit.convert."+shortName+"FunctionConvert");
			Object instance = clazz.newInstance();
			Method method = clazz.getMethod("convertToFunction",IModelCacheHelper.class,FormulaPojo.class);
			Object returnz = method.invoke(instance,modelCache,formulaPojo);
            return (IRuleFunction)returnz;
		} catch (Exception e) {
			log.error("convertToFunctionError:",e);
			throw new KDBizException(ResManager.loadResFormat("%1函数转换异常，请检查。","RuleJsUtils_3","epm-eb-formplugin",functionEunm.getName()));
		}
	}

	private void updatePeriodShiftAggType(long modelId){
		List<Map<String, Object>> ruleAccMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"),
				"select fpkid,faggtype,fperiodshift from t_eb_bizruleformulaacc where fruleid in (select fid from t_eb_bizruleset where fmodel = ?) and fperiodshift = ?", new Object[]{modelId,true});
		if(CollectionUtils.isEmpty(ruleAccMapList)){
			return;
		}
		// Only the first row's aggregation type is checked. If it is already something other than
		// SUM, the model is taken as upgraded and no period-shift row changes.
		Map<String, Object> ruleAcc = ruleAccMapList.get(0);
		Object obj = ruleAcc.get("faggtype");
		int aggType = 0;
		if(obj instanceof Number){
			Number number = (Number) obj;
			aggType = number.intValue();
		}
		if(AggType.SUM.getIndex() != aggType){
			return;
		}
        List<Object> pkIds = ruleAccMapList.stream().map(e -> e.get("fpkid")).collect(Collectors.toList());
		SqlBuilder sql = new SqlBuilder();
		// The enum index is written as a long. All rows with fperiodshift set are moved to
		// PERIODSHIFT in one statement.
		sql.append("update t_eb_bizruleformulaacc set faggtype = ?",new Object[]{IDUtils.toLong(AggType.PERIODSHIFT.getIndex())});
		sql.append(" where ");
		sql.appendIn("fpkid",pkIds);
		DB.execute(BgBaseConstant.epm,sql);
	}

	// 更新自身取值的聚合方式
	private void updateShowRuleFuncAggType(long modelId){
		List<Object[]> ruleAccValues = new ArrayList<>(16);
		List<Map<String, Object>> ruleFunctionMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"),
				"select fid,ffunctioninfostr,fruleid,ffunctiontype from t_eb_rulefunction where fruleid in (select fid from t_eb_bizruleset where fmodel = ?) and ffunctiontype in ('YearValue','RecognitionP','RecognitionSP','RecognitionPC')", new Object[]{modelId});
		if(CollectionUtils.isEmpty(ruleFunctionMapList)){
			return;
		}

		// 按规则分组(Key:RuleId,Value:functionMapList)
		Map<Long, List<Map<String, Object>>> ruleFuncMapGroupRuleId = ruleFunctionMapList.stream().collect(Collectors.groupingBy(e -> (Long)e.get("fruleid")));
		Set<Long> ruleIdSet = new HashSet<>(ruleFuncMapGroupRuleId.keySet());


		// 当前规则下所有的公式列表
		List<Map<String, Object>> ruleAccMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"),
				StrUtils.format("select fpkid,fmemberkey,fruleid,faggtype from t_eb_bizruleformulaacc where fruleid in {}",DbUtils.getInValueString(ruleIdSet)), null);
		Map<Long, List<Map<String, Object>>> ruleAccMapGroupRuleId = ruleAccMapList.stream().collect(Collectors.groupingBy(e -> (Long)e.get("fruleid")));

		boolean hasUpgrade = false;
		for (Map.Entry<Long, List<Map<String, Object>>>  entry : ruleFuncMapGroupRuleId.entrySet()) {
			// When one formula is found already off SUM, the whole model is treated as upgraded
			// and scanning stops. Rows collected before that point are still written by the batch
			// below.
			if(hasUpgrade){
				break;
			}
			Long ruleId = entry.getKey();
			List<Map<String, Object>> ruleFuncList = entry.getValue();
			List<Map<String, Object>> ruleAccList = ruleAccMapGroupRuleId.get(ruleId);
			// 组装公式列表map key是公式的取值key
		    Map<String, List<Map<String, Object>>> ruleAccMemberKeyMap = ruleAccList.stream().collect(Collectors.groupingBy(e -> (String)e.get("fmemberkey")));

		    // 遍历取值函数
			for (Map<String, Object> ruleFunc : ruleFuncList) {
				String functionInfoStr = (String) ruleFunc.get("ffunctioninfostr");
				String functionType = (String) ruleFunc.get("ffunctiontype");
				Map<String, Object> allValues = SerializationUtils.fromJsonString(functionInfoStr, Map.class);
				if (allValues == null) {
					continue;
				}
				// 获取账号维度的取值
				Object accountMemberKey = allValues.get("accountmemberkey");
				// Only account member keys with the prefix "formult" are matched against formula
				// member keys. Any other value is left alone.
				if (accountMemberKey == null || StringUtils.isBlank(accountMemberKey.toString()) || !accountMemberKey.toString().startsWith("formult")) {
					continue;
				}
				// Index 0 holds the new faggtype and index 1 the fpkid. This follows the parameter
				// order of the batch update.
				Object[] oneRowRuleAccVal = new Object[2];
				// 通过key获取到公式
				List<Map<String, Object>> detailRuleAccList = ruleAccMemberKeyMap.get(accountMemberKey.toString());
				if(CollectionUtils.isEmpty(detailRuleAccList)){
					continue;
				}
				// When several formula rows share a member key, only the first is updated.
				Map<String, Object> stringObjectMap = detailRuleAccList.get(0);
				oneRowRuleAccVal[1] = (Long)stringObjectMap.get("fpkid");
				// 公式的聚合已经不是求和，说明已升级过，停止处理
				Object obj = stringObjectMap.get("faggtype");
				int aggType = 0;
				// A non-numeric faggtype is not taken as an upgrade marker, so the row is still
				// rewritten.
				if(obj instanceof Number){
					Number number = (Number) obj;
					aggType = number.intValue();
					if(AggType.SUM.getIndex() != aggType){
						hasUpgrade = true;
						break;
					}
				}

				// YearValue maps to YEARVALUE and the three Recognition types map to FINANCE. The
				// query above loads only these four types.
				if(RuleFunctionEnum.YearValue.getName().equals(functionType)){
					oneRowRuleAccVal[0] = IDUtils.toLong(AggType.YEARVALUE.getIndex());
				} else if(RuleFunctionEnum.RecognitionP.getName().equals(functionType) || RuleFunctionEnum.RecognitionSP.getName().equals(functionType) || RuleFunctionEnum.RecognitionPC.getName().equals(functionType)){
					oneRowRuleAccVal[0] = IDUtils.toLong(AggType.FINANCE.getIndex());
				} else {
					oneRowRuleAccVal[0] = IDUtils.toLong(AggType.SUM.getIndex());
				}
				ruleAccValues.add(oneRowRuleAccVal);
			}
		}
		// 批量更新公式的聚合方式
		if(ruleAccValues.size() > 0){
			String sql =  "update t_eb_bizruleformulaacc set faggtype = ? where fpkid = ?";
			DB.executeBatch(BgFormConstant.DBROUTE,sql, ruleAccValues);
		}
	}

	// 账号函数增加主体维度
	private void updateHasAccountFunction(long modelId){
		updateHasAccountFunctionTable(modelId);
		updateHasAccountFunctionTableByRuleBatch(modelId);
	}

	private void updateHasAccountFunctionTableByRuleBatch(long modelId) {
		List<Object[]> ruleBatchValues = new ArrayList<>(16);
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		// 当前模型下所有的规则方案列表
		List<Map<String, Object>> ruleBatchList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"),
				"select fid,fruletemplate from t_eb_rulebatch where fmodel = ?", new Object[]{modelId});

		if(CollectionUtils.isEmpty(ruleBatchList)){
			return;
		}

		Map<Long, Map<String, Long>> dimViewMap = DimensionViewServiceHelper.getInstance().queryDimViewMap(modelId);
		for (Map<String, Object> detailRuleBatchMap : ruleBatchList) {
			// Index 0 holds the rewritten template JSON and index 1 the batch fid, matching the
			// update statement.
			Object[] oneRowVal = new Object[2];
			oneRowVal[1] = detailRuleBatchMap.get("fid");
			String ruleTemplateStr = (String) detailRuleBatchMap.get("fruletemplate");
			RuleManageRowPojo ruleManageRowPojo = JsonUtils.readValue(ruleTemplateStr, RuleManageRowPojo.class);
			List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
			// The first formula in the template is passed to the handler as the main formula for
			// every function it processes.
			FormulaPojo mainFormulaPojo = formulaPojoList.get(0);

			String dimensionNumberString = ruleManageRowPojo.getDimensionNumberString();
			for (FormulaPojo currPojo : formulaPojoList) {
				// 只处理年度取值函数和成员函数
				if(!currPojo.getTypeString().equals("function") || !(currPojo.getToolEnumKeyString().equals(RuleFunctionEnum.YearValue.getName()) || RuleFunctionEnum.Member.getName().equals(currPojo.getToolEnumKeyString()))){
					continue;
				}
				// The boolean argument is true only for Member functions. YearValue functions pass
				// false.
				handleAccountMainMember(modelCache,ruleManageRowPojo,mainFormulaPojo,dimensionNumberString,currPojo, RuleFunctionEnum.Member.getName().equals(currPojo.getToolEnumKeyString()),dimViewMap);
			}
			// 回写规则模板
			oneRowVal[0] = SerializationUtils.toJsonString(ruleManageRowPojo);
			ruleBatchValues.add(oneRowVal);
		}

		// 批量更新规则方案模板
		if(ruleBatchValues.size() > 0){
			String sql =  "update t_eb_rulebatch set fruletemplate = ? where fid = ?";
			DB.executeBatch(BgFormConstant.DBROUTE,sql, ruleBatchValues);
		}
	}

    /**
     * @param isMember 是否为指定科目成员,即Member,而不是指定科目
     */
    private void handleAccountMainMember(IModelCacheHelper modelCache
            , RuleManageRowPojo ruleManageRowPojo
            , FormulaPojo mainFormulaPojo, String dimensionNumberString
            , FormulaPojo currPojo
            , boolean isMember,Map<Long, Map<String, Long>> dimViewMap) {
        List<FormulaPojo> subFormulaPojoList = currPojo.getSubFormulaPojoList();
        // The account operand sits at index 2. For the Member function it is at index 4, and that
        // entry is left unchanged when there is a child formula or when it is plain text.
        FormulaPojo accountFormulaPojo = subFormulaPojoList.get(2);
        DimensionViewServiceHelper.getInstance();
        modelCache.getModelobj().getId();

        if (isMember){
            accountFormulaPojo = subFormulaPojoList.get(4);
            if (currPojo.getChildFormulaPojo()!=null||accountFormulaPojo.getTypeString().equals("text")){
                 return;
            }
        }
        // This stays 0 unless an account member is resolved below. It is found from the rule range
        // only when no Account entry exists among the non-main members.
        Long datasetId = 0L;
        if (!SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)) {
            List<FormulaMembPojo> notMainMemberList = accountFormulaPojo.getNotMainMemberList();
            FormulaMembPojo accFormulaMembPojo = null;
            for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                if (SysDimensionEnum.Account.getNumber().equals(formulaMembPojo.getDimNumber())) {
                    accFormulaMembPojo = formulaMembPojo;
                    break;
                }
            }
            if (accFormulaMembPojo == null) {
                List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
                for (RuleRangePojo ruleRangePojo : ruleRangePojoList) {
                    if (SysDimensionEnum.Account.getNumber().equals(ruleRangePojo.getNumberString())) {
                        RuleRangMemberPojo ruleRangMemberPojo = ruleRangePojo.getRuleRangMemberPojoList().get(0);
                        Member rightAccount = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, IDUtils.toLong(ruleRangMemberPojo.getNumberString()));
                        if (rightAccount != null) {
                            datasetId = rightAccount.getDatasetId();
                            break;
                        }
                    }
                }
            }
        } else {
            Member rightAccount = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, IDUtils.toLong(accountFormulaPojo.getMainMemberIdString()));
            if (rightAccount != null) {
                datasetId = rightAccount.getDatasetId();
            } else {
                // Fall back to the first "|" segment of the number string, which leads with the
                // main member's number.
                String[] split = accountFormulaPojo.getNumberString().split("\\|");
                if (split != null && split.length > 0) {
                    String number = split[0];
                    rightAccount = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, number);
                    if (rightAccount != null) {
                        datasetId = rightAccount.getDatasetId();
                    }
                }
            }
        }
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        Map<String, Long> viewsByDataSet = modelCache.getViewsByDataSet(datasetId);

        List<FormulaMembPojo> notMainMemberList = accountFormulaPojo.getNotMainMemberList();
        List<FormulaMembPojo> newNotMainMemberList = new ArrayList<>(notMainMemberList.size());
        // On duplicate dimension numbers the first entry is kept.
        Map<String, FormulaMembPojo> notMainMemberMap = notMainMemberList.stream().collect(Collectors.toMap(FormulaMembPojo::getDimNumber, v -> v, (v1, v2) -> v1));

        // This is set before any early return, so the main dimension number is changed even when
        // the member lookups below fail and the strings stay untouched.
        accountFormulaPojo.setMainDimNumber(dimensionNumberString);

        StringBuilder nameSb = new StringBuilder();
        StringBuilder numberSb = new StringBuilder();
        StringBuilder showNumberSb = new StringBuilder();
        if (SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)){//将account类型成员处理为普通的成员类型
            Member rightAccount = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, IDUtils.toLong(accountFormulaPojo.getMainMemberIdString()));
            if (rightAccount == null){
                String[] split = accountFormulaPojo.getNumberString().split("\\|");
                if (split != null&&split.length>0) {
                    String  number = split[0];
                    rightAccount = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, number);
                }
            }
            if (rightAccount==null){ return;}
            accountFormulaPojo.setMainMemberIdString(IDUtils.toString(rightAccount.getId()));
            accountFormulaPojo.setMainMemberNumberString(rightAccount.getNumber());

            nameSb.append(rightAccount.getName()).append("|");
            numberSb.append(rightAccount.getNumber()).append("|");
            showNumberSb.append(rightAccount.getShowNumber()).append("|");
                // Rebuild the operand as the main member followed by the other dimensions in the
                // dataset's dimension order. Non-main members whose dimension is not in that list
                // are dropped.
                for (Dimension dimension : dimensionList) {
                    String dimensionNumber = dimension.getNumber();
                    if (dimensionNumber.equals(dimensionNumberString)) {
                        continue;
                    }
                    FormulaMembPojo formulaMembPojo2 = notMainMemberMap.get(dimensionNumber);
                    if (formulaMembPojo2 != null) {

                        Map<String, Long> viewMap = dimViewMap.get(dimension.getId());
                        // The view id is 0 when the dimension has no view map or the view number
                        // is not in it.
                        Long viewId = viewMap==null?Long.valueOf(0L):viewMap.getOrDefault(formulaMembPojo2.getViewNumberString(), Long.valueOf(0L));

                        Member member = modelCache.getMember(dimensionNumber, viewId, formulaMembPojo2.getNumberString());
                        nameSb.append(formulaMembPojo2.getNameString()).append("|");
                        numberSb.append(formulaMembPojo2.getNumberString()).append("|");
                        // The show number is appended only when the member resolves, so the
                        // show-number string can have fewer "|" segments than the name and number
                        // strings.
                        if (member != null) {
                            formulaMembPojo2.setShowNumberString(member.getShowNumber());
                            formulaMembPojo2.setViewNameString(IDUtils.toString(viewId));
                            showNumberSb.append(formulaMembPojo2.getShowNumberString()).append("|");
                        }

                        newNotMainMemberList.add(formulaMembPojo2);
                    }
                }

        } else {
            FormulaMembPojo formulaMembPojo;
            // Reuse the existing non-main entry for the main dimension, or build one from the main
            // formula's id, number and value.
            if (notMainMemberMap.containsKey(dimensionNumberString)) {
                formulaMembPojo = notMainMemberMap.get(dimensionNumberString);
            } else {
                formulaMembPojo = new FormulaMembPojo();
                formulaMembPojo.setMemberIdString(mainFormulaPojo.getIdString());
                formulaMembPojo.setNumberString(mainFormulaPojo.getNumberString());
                formulaMembPojo.setNameString(mainFormulaPojo.getValueString());
                formulaMembPojo.setDimNumber(dimensionNumberString);
                formulaMembPojo.setVariable(false);
            }
            Member mainMember = modelCache.getMember(dimensionNumberString, viewsByDataSet.get(dimensionNumberString), formulaMembPojo.getNumberString());
            if (mainMember == null) {
                return;
            }
            accountFormulaPojo.setMainMemberIdString(IDUtils.toString(mainMember.getId()));
            accountFormulaPojo.setMainMemberNumberString(mainMember.getNumber());
            nameSb.append(formulaMembPojo.getNameString()).append("|");
            numberSb.append(formulaMembPojo.getNumberString()).append("|");

            formulaMembPojo.setShowNumberString(mainMember.getShowNumber());
            showNumberSb.append(formulaMembPojo.getShowNumberString()).append("|");

                for (Dimension dimension : dimensionList) {
                    String dimensionNumber = dimension.getNumber();
                    if (dimensionNumber.equals(dimensionNumberString)) {
                        continue;
                    }

                    if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
                        // 对科目的维度做特殊处理
                        FormulaMembPojo formulaMembPojo1 = new FormulaMembPojo();

                        // The id lookup reads the main member id that was already replaced with
                        // the main dimension member's id above. The number-string fallback still
                        // sees the incoming value, because the number string is only rewritten
                        // after this loop.
                        Member rightAccount = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, IDUtils.toLong(accountFormulaPojo.getMainMemberIdString()));
                        if (rightAccount == null){
                            String[] split = accountFormulaPojo.getNumberString().split("\\|");
                            if (split != null&&split.length>0) {
                                String  number = split[0];
                                rightAccount = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, number);
                            }
                            // An Account dimension that cannot be resolved is left out of the
                            // rebuilt operand.
                            if (rightAccount==null){ continue;}
                        }

                        formulaMembPojo1.setMemberIdString(IDUtils.toString(rightAccount.getId()));
                        formulaMembPojo1.setNumberString(rightAccount.getNumber());

                        formulaMembPojo1.setShowNumberString(rightAccount.getShowNumber());
                        formulaMembPojo1.setNameString(rightAccount.getName());

                        formulaMembPojo1.setDimNumber(SysDimensionEnum.Account.getNumber());
                        formulaMembPojo1.setVariable(false);
                        nameSb.append(formulaMembPojo1.getNameString()).append("|");
                        numberSb.append(formulaMembPojo1.getNumberString()).append("|");

                        showNumberSb.append(formulaMembPojo1.getShowNumberString()).append("|");

                        newNotMainMemberList.add(formulaMembPojo1);
                        continue;
                    }

                    FormulaMembPojo formulaMembPojo2 = notMainMemberMap.get(dimensionNumber);
                    if (formulaMembPojo2 != null) {
                        // This branch takes the view from the entry's own view id rather than from
                        // the dimension view map.
                        Member member = modelCache.getMember(dimensionNumber, IDUtils.toLong(formulaMembPojo2.getViewIdString()), formulaMembPojo2.getNumberString());
                        nameSb.append(formulaMembPojo2.getNameString()).append("|");
                        numberSb.append(formulaMembPojo2.getNumberString()).append("|");
                        if (member != null) {
                            formulaMembPojo2.setShowNumberString(member.getShowNumber());
                            showNumberSb.append(formulaMembPojo2.getShowNumberString()).append("|");
                        }
                        newNotMainMemberList.add(formulaMembPojo2);
                    }
                }
        }

        // Drop the trailing "|". Each builder holds at least the main segment here, so the length
        // is never zero; for example "A|B|" becomes "A|B".
        nameSb.setLength(nameSb.length() - 1);
        numberSb.setLength(numberSb.length() - 1);
        showNumberSb.setLength(showNumberSb.length() - 1);

        accountFormulaPojo.setValueString(nameSb.toString());
        accountFormulaPojo.setNumberString(numberSb.toString());
        accountFormulaPojo.setShowNumberString(showNumberSb.toString());

        accountFormulaPojo.setNotMainMemberList(newNotMainMemberList);

        // Without a child formula, make sure a "," text entry sits just before the last entry. For
        // example [.., x, last] becomes [.., x, ",", last]. This needs at least two entries, and
        // it runs before the loop below walks the list.
        FormulaPojo formulaPojo1 = subFormulaPojoList.get(subFormulaPojoList.size() - 2);
        if (currPojo.getChildFormulaPojo() == null && !formulaPojo1.getValueString().equals(",")) {
            FormulaPojo formulaPojo = new FormulaPojo();
            formulaPojo.setTypeString("text");
            formulaPojo.setValueString(",");
            subFormulaPojoList.add(subFormulaPojoList.size() - 1, formulaPojo);
        }

        // 参数内有YearValue或Member函数时递归处理
        if (CollectionUtils.isNotEmpty(subFormulaPojoList)) {
            for (FormulaPojo formulaPojo2 : subFormulaPojoList) {
                if (formulaPojo2.getTypeString().equals("function")
                        && (formulaPojo2.getToolEnumKeyString().equals(RuleFunctionEnum.YearValue.getName())
                            || formulaPojo2.getToolEnumKeyString().equals(RuleFunctionEnum.Member.getName()))) {
                    // Nested calls carry the same main formula and view map. isMember is true only
                    // for the Member function, which moves the account operand to index 4.
                    handleAccountMainMember(modelCache, ruleManageRowPojo, mainFormulaPojo
                            , dimensionNumberString, formulaPojo2
                            , RuleFunctionEnum.Member.getName().equals(formulaPojo2.getToolEnumKeyString())
                            ,dimViewMap);
                }
            }
        }
    }

    /**
     * Rewrites the function info of every rule function in the model and the matching formulaacc
     * dimension JSON. Both are written in two batches at the end.
     */
    private void updateHasAccountFunctionTable(long modelId) {
        List<Object[]> ruleFuncValues = new ArrayList<>(16);
        List<Object[]> ruleAccValues = new ArrayList<>(16);


        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // 查询所有规则的函数信息
        List<Map<String, Object>> ruleFunctionMapList = DbUtils.getRowMapList(this.getClass().getName()
                , DBRoute.of("epm")
                , "select fid,ffunctioninfostr,fruleid from t_eb_rulefunction where fruleid in (select fid from t_eb_bizruleset where fmodel = ?)"
                , new Object[]{modelId});
        if (CollectionUtils.isEmpty(ruleFunctionMapList)) {
            return;
        }
        // Rows are grouped by rule id, and the second query is restricted to exactly these rule
        // ids.
        Map<Long, List<Map<String, Object>>> ruleFuncMapGroupRuleId = ruleFunctionMapList.stream()
                .collect(Collectors.groupingBy(e -> (Long)e.get("fruleid")));
        Set<Long> ruleIdSet = new HashSet<>(ruleFuncMapGroupRuleId.keySet());
        // 查询该模型下的所有的规则集的信息
        List<Map<String, Object>> ruleMapList = DbUtils.getRowMapList(this.getClass().getName()
                , DBRoute.of("epm")
                , StrUtils.format("select fid,fnumber,fusescope from t_eb_bizruleset where fid in {}"
                , DbUtils.getInValueString(ruleIdSet)), null);
        Map<Long, List<Map<String, Object>>> ruleMapGroupRuleId = ruleMapList.stream()
                .collect(Collectors.groupingBy(e -> (Long) e.get("fid")));
        // 查询该模型下所有规则的主维度信息
        List<Map<String, Object>> ruleAccMapList = DbUtils.getRowMapList(this.getClass().getName()
                , DBRoute.of("epm")
                , "select fpkid,fmemberkey,fruleid,fdimenstionjsonfix,fisleft,fmemberid from t_eb_bizruleformulaacc where fruleid in (select fid from t_eb_bizruleset where fmodel = ?)"
                , new Object[]{modelId});
        Map<Long, List<Map<String, Object>>> ruleAccMapGroupRuleId = ruleAccMapList.stream()
                .collect(Collectors.groupingBy(e -> (Long)e.get("fruleid")));

        ruleFuncMapGroupRuleId.forEach((ruleId, ruleFuncList) -> {
            List<Map<String, Object>> ruleAccList = ruleAccMapGroupRuleId.get(ruleId);
            List<Map<String, Object>> ruleList = ruleMapGroupRuleId.get(ruleId);

            // 找出规则左侧的科目记录
            Map<String, Object> leftRuleAccMap = new HashMap<>(16);
            // The first row flagged "1" is taken as the rule's left side. If there is none, an
            // empty map is passed on.
            for (Map<String, Object> ruleAcc : ruleAccList) {
                String isLeft = (String) ruleAcc.get("fisleft");
                if (isLeft.equals("1")) {
                    leftRuleAccMap = ruleAcc;
                    break;
                }
            }

            // Formulaacc rows keyed by member key. The function info refers to them through keys
            // that start with formult.
            Map<String, List<Map<String, Object>>> ruleAccMemberKeyMap = ruleAccList.stream()
                    .collect(Collectors.groupingBy(e -> (String) e.get("fmemberkey")));
            for (Map<String, Object> ruleFunc : ruleFuncList) {
                Object[] oneRowRuleFuncVal = new Object[2];
                Object[] oneRowRuleAccVal = new Object[2];

                // The layout is [new value, key], matching the order of the placeholders in the
                // update statements below. A row whose keys never start with formult keeps null in
                // both slots, and "fpkid = ?" with null matches no row.
                oneRowRuleFuncVal[1] = (Long) ruleFunc.get("fid");
                String functionInfoStr = (String) ruleFunc.get("ffunctioninfostr");
                /*
                    1、当accountmemberkey | dimgroupmemberkey字段名不以formult开头的，不需要进行处理
                    2、否则查询此字段的具体内容，进行存储到 t_eb_bizruleformulaacc表中
                 */

                // 更新函数表
                Map<String, Object> allValues = SerializationUtils.fromJsonString(functionInfoStr, Map.class);
                // The updated values are written back even when nothing in them changed.
                if (allValues != null) {
                    updateHasAccountFunctionMemberId(modelCache, ruleList, leftRuleAccMap, ruleAccMemberKeyMap, oneRowRuleAccVal, allValues);
                }
                oneRowRuleFuncVal[0] = JsonUtils.getJsonString(allValues);
                ruleFuncValues.add(oneRowRuleFuncVal);
                ruleAccValues.add(oneRowRuleAccVal);
            }
        });

        if (ruleFuncValues.size() > 0) {
            String sql = "update t_eb_rulefunction set ffunctioninfostr = ? where fid = ?";
            DB.executeBatch(BgFormConstant.DBROUTE, sql, ruleFuncValues);
        }

        if (ruleAccValues.size() > 0) {
            String sql = "update t_eb_bizruleformulaacc set fdimenstionjsonfix = ? where fpkid = ?";
            DB.executeBatch(BgFormConstant.DBROUTE, sql, ruleAccValues);
        }
    }

    /**
     * 更新函数信息中的科目、维度组成员，并递归处理子函数
     */
    private void updateHasAccountFunctionMemberId(IModelCacheHelper modelCache, List<Map<String, Object>> ruleList
            , Map<String, Object> leftRuleAccMap
            , Map<String, List<Map<String, Object>>> ruleAccMemberKeyMap, Object[] oneRowRuleAccVal, Map<String, Object> allValues) {
        // accountmemberkey/dimgroupmemberkey 处理逻辑相同
        //1、当accountmemberkey字段名不以formult开头的，不需要进行处理
        //2、否则查询此字段的具体内容，进行存储到 t_eb_bizruleformulaacc表中
        Object accountMemberKey = allValues.get("accountmemberkey");
        if (accountMemberKey != null
                && StringUtils.isNotBlank(accountMemberKey.toString())
                && accountMemberKey.toString().startsWith("formult")) {
            List<Map<String, Object>> detailRuleAccList = ruleAccMemberKeyMap.get(accountMemberKey.toString());
            // Only the first formulaacc row for a key is used, together with the first rule set
            // row for the rule.
            Map<String, Object> stringObjectMap = detailRuleAccList.get(0);
            oneRowRuleAccVal[1] = (Long) stringObjectMap.get("fpkid");
            // This list is passed in empty and serialized after the call as the formulaacc row's
            // stored JSON.
            List<FormulaMemberDto> newFormulaMemberDtoList = new ArrayList<>(16);
            Map<String, Object> ruleMap = ruleList.get(0);
            FormulaMemberPojo accountMemberPojo = toFormulaMemberPojoByYearValue(modelCache, stringObjectMap, leftRuleAccMap
                    , newFormulaMemberDtoList, ruleMap);
            oneRowRuleAccVal[0] = JsonUtils.getJsonString(newFormulaMemberDtoList);
            allValues.put("account", JsonUtils.getJsonString(accountMemberPojo));
        }
        Object dimGroupMemberKey = allValues.get("dimgroupmemberkey");
        if (dimGroupMemberKey != null
                && StringUtils.isNotBlank(dimGroupMemberKey.toString())
                && dimGroupMemberKey.toString().startsWith("formult")) {
            List<Map<String, Object>> detailRuleAccList = ruleAccMemberKeyMap.get(dimGroupMemberKey.toString());
            Map<String, Object> stringObjectMap = detailRuleAccList.get(0);
            // When both keys start with formult, this overwrites the account entry's key and JSON.
            // Only one formulaacc row is then updated per function row.
            oneRowRuleAccVal[1] = (Long) stringObjectMap.get("fpkid");
            List<FormulaMemberDto> newFormulaMemberDtoList = new ArrayList<>(16);
            Map<String, Object> ruleMap = ruleList.get(0);
            FormulaMemberPojo accountMemberPojo = toFormulaMemberPojoByYearValue(modelCache, stringObjectMap, leftRuleAccMap
                    , newFormulaMemberDtoList, ruleMap);
            oneRowRuleAccVal[0] = JsonUtils.getJsonString(newFormulaMemberDtoList);
            allValues.put("dimgroup", JsonUtils.getJsonString(accountMemberPojo));
        }

        // Only one child is handled here, and the single-member child takes precedence over the
        // member-range child.
        if (allValues.containsKey("childIsFun")) {
            // 子公式取维度成员
            if (allValues.containsKey(FunctionItemEnum.DIMEMBER.getKey())) {
                String dimMemberStr = (String) allValues.get(FunctionItemEnum.DIMEMBER.getKey());
                RuleFunction childRelFunction =  RuleFunctionFactory.fromJsonString(dimMemberStr);
                Map<String, Object> childAllValues = childRelFunction.getAllVals();
                updateHasAccountFunctionMemberId(modelCache, ruleList, leftRuleAccMap
                        , ruleAccMemberKeyMap, childAllValues);
                // The values are set back on the child before serializing, so the stored string
                // carries the updated child values.
                childRelFunction.setAllVals(childAllValues);
                allValues.put(FunctionItemEnum.DIMEMBER.getKey(), SerializationUtils.toJsonString(childRelFunction));
            } else if (allValues.containsKey(FunctionItemEnum.DIMEMBERRANGE.getKey())) {
                String dimMemberStr = (String) allValues.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
                RuleFunction childRelFunction =  RuleFunctionFactory.fromJsonString(dimMemberStr);
                Map<String, Object> childAllValues = childRelFunction.getAllVals();
                updateHasAccountFunctionMemberId(modelCache, ruleList, leftRuleAccMap
                        , ruleAccMemberKeyMap, childAllValues);
                childRelFunction.setAllVals(childAllValues);
                allValues.put(FunctionItemEnum.DIMEMBERRANGE.getKey(), SerializationUtils.toJsonString(childRelFunction));
            }
        }

        if (allValues.containsKey("childIsFun2") && allValues.containsKey(FunctionItemEnum.DIMEMBER2.getKey())) {
            String dimMemberStr = (String) allValues.get(FunctionItemEnum.DIMEMBER2.getKey());
            RuleFunction childRelFunction =  RuleFunctionFactory.fromJsonString(dimMemberStr);
            Map<String, Object> childAllValues = childRelFunction.getAllVals();
            updateHasAccountFunctionMemberId(modelCache, ruleList, leftRuleAccMap
                    , ruleAccMemberKeyMap, childAllValues);
            childRelFunction.setAllVals(childAllValues);
            allValues.put(FunctionItemEnum.DIMEMBER2.getKey(), SerializationUtils.toJsonString(childRelFunction));
        }
    }

    /**
     * 更新外层包含科目member的规则-嵌套的函数
     * @param modelCache 模型缓存
     * @param ruleList 历史规则列表
     * @param leftRuleAccMap 缓存的规则和维度组合关系map
     * @param ruleAccMemberKeyMap 缓存的规则{ruleid_accountid_leftAccount,dimensionid_member}和维度组合关系map
     * @param allValues 函数内部的所有参数
     */
    private void updateHasAccountFunctionMemberId(IModelCacheHelper modelCache,
                                                 List<Map<String,Object>> ruleList,
                                                 Map<String, Object> leftRuleAccMap,
                                                 Map<String, List<Map<String, Object>>> ruleAccMemberKeyMap,
                                                 Map<String, Object> allValues) {
        Object dimGroup = allValues.get(FunctionItemEnum.DIMGROUP.getKey());
        if (dimGroup != null && StringUtils.isNotBlank(dimGroup.toString())) {
            FormulaMemberPojo formulaMemberPojo =
                    JsonUtils.readValue(dimGroup.toString(), FormulaMemberPojo.class);
            // This needs a non-empty list for the member key; only its first entry is used.
            // Likewise only the first rule in ruleList supplies the use scope.
            List<Map<String, Object>> detailRuleAccList = ruleAccMemberKeyMap.get(formulaMemberPojo.getMemberKey());
            Map<String, Object> stringObjectMap = detailRuleAccList.get(0);
            List<FormulaMemberDto> newFormulaMemberDtoList = new ArrayList<>(16);
            Map<String, Object> ruleMap = ruleList.get(0);
            FormulaMemberPojo accountMemberPojo = toFormulaMemberPojoByYearValue(modelCache,stringObjectMap,leftRuleAccMap,newFormulaMemberDtoList,ruleMap);
            allValues.put(FunctionItemEnum.DIMGROUP.getKey(), JsonUtils.getJsonString(accountMemberPojo));
        }

        // Nested functions are stored as JSON strings. Each one is parsed, updated recursively,
        // and serialized back into the same key. Under childIsFun, DIMEMBER takes priority and
        // DIMEMBERRANGE is only handled when DIMEMBER is absent. DIMEMBER2 is handled
        // independently under childIsFun2.
        if (allValues.containsKey("childIsFun")) {
            if (allValues.containsKey(FunctionItemEnum.DIMEMBER.getKey())) {
                String dimMemberStr = (String) allValues.get(FunctionItemEnum.DIMEMBER.getKey());
                RuleFunction childRelFunction = RuleFunctionFactory.fromJsonString(dimMemberStr);
                Map<String, Object> childAllValues = childRelFunction.getAllVals();
                updateHasAccountFunctionMemberId(modelCache,ruleList,leftRuleAccMap,ruleAccMemberKeyMap, childAllValues);
                childRelFunction.setAllVals(childAllValues);
                allValues.put(FunctionItemEnum.DIMEMBER.getKey(),
                        SerializationUtils.toJsonString(childRelFunction));
            }
            else if (allValues.containsKey(FunctionItemEnum.DIMEMBERRANGE.getKey())) { // 处理子函数是否有包含科目
                String dimMemberStr = (String) allValues.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
                RuleFunction childRelFunction = RuleFunctionFactory.fromJsonString(dimMemberStr);
                Map<String, Object> childAllValues = childRelFunction.getAllVals();
                updateHasAccountFunctionMemberId(modelCache,ruleList,leftRuleAccMap,ruleAccMemberKeyMap, childAllValues);
                childRelFunction.setAllVals(childAllValues);
                allValues.put(FunctionItemEnum.DIMEMBERRANGE.getKey(), SerializationUtils.toJsonString(childRelFunction));
            }
        }
        if (allValues.containsKey("childIsFun2") && allValues.containsKey(FunctionItemEnum.DIMEMBER2.getKey())) {
            String dimMemberStr = (String) allValues.get(FunctionItemEnum.DIMEMBER2.getKey());
            RuleFunction childRelFunction = RuleFunctionFactory.fromJsonString(dimMemberStr);
            Map<String, Object> childAllValues = childRelFunction.getAllVals();
            updateHasAccountFunctionMemberId(modelCache,ruleList,leftRuleAccMap,ruleAccMemberKeyMap, childAllValues);
            childRelFunction.setAllVals(childAllValues);
            allValues.put(FunctionItemEnum.DIMEMBER2.getKey(), SerializationUtils.toJsonString(childRelFunction));
        }
    }

    /**
     * 找不到右侧科目时,再判断一次规则适用范围,去找科目member
     */
    private FormulaMemberPojo toFormulaMemberPojoByYearValue(IModelCacheHelper modelCache,Map<String, Object> stringObjectMap, Map<String, Object> leftRuleAccMap, List<FormulaMemberDto> newFormulaMemberDtoList, Map<String, Object> ruleMap) {
        RuleRelationService ruleRelationService = RuleRelationService.getInstance();
        String leftDimFixJsonString = ObjUtils.getString(leftRuleAccMap.get("fdimenstionjsonfix"));
        // A value that does not already look like a JSON object array is passed through changeStr
        // before parsing. The main dimension is taken from the first left-side entry, so the list
        // must not be empty.
        if(!leftDimFixJsonString.startsWith("[{")){
            leftDimFixJsonString = ruleRelationService.changeStr(leftDimFixJsonString);
        }
        List<FormulaMemberDto> leftFormulaMemberDtoList = JSON.parseArray(leftDimFixJsonString,FormulaMemberDto.class);
        FormulaMemberDto leftFormulaMemberDto = leftFormulaMemberDtoList.get(0);
        FormulaMemberPojo accountMemberPojo = new FormulaMemberPojo();
        accountMemberPojo.setMemberKey(Convert.toStr(stringObjectMap.get("fmemberkey")));
        accountMemberPojo.setRuleId(Convert.toLong(stringObjectMap.get("fruleid")));
        String dimJsonFixString = ObjUtils.getString(stringObjectMap.get("fdimenstionjsonfix"));
        if (!dimJsonFixString.startsWith("[{")) {
            dimJsonFixString = ruleRelationService.changeStr(dimJsonFixString);
        }
        List<FormulaMemberDto> formulaMemberDtoList = JSON.parseArray(dimJsonFixString, FormulaMemberDto.class);

        String mainDimNumber = leftFormulaMemberDto.getDimNumber();
        Long datasetId = 0L;
        FormulaMemberDto rightAcc = null;
        // The dataset is taken from the first source that resolves to a cached account member. The
        // first source is the right side's account member. If there is none and the main dimension
        // is not the account, it is the first member of the first account condition in the rule's
        // use scope. Otherwise it is the left side's member. If none resolves, datasetId stays 0.
        for (FormulaMemberDto formulaMemberDto : formulaMemberDtoList) {
            if(SysDimensionEnum.Account.getNumber().equals(formulaMemberDto.getDimNumber())){
                rightAcc = formulaMemberDto;
                break;
            }
        }
        if(rightAcc != null) {
            Member accountMem = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, rightAcc.getNumber());
            if (accountMem != null) {
                datasetId = accountMem.getDatasetId();
            }
        }else if (!SysDimensionEnum.Account.getNumber().equals(mainDimNumber)) {
            String useScopeStr = ObjUtils.getString(ruleMap.get("fusescope"));
            List<FormulaCondition> formulaConditionList = JsonUtils.readValue(useScopeStr, new TypeReference<List<FormulaCondition>>() {
            });
            for (FormulaCondition formulaCondition : formulaConditionList) {
                if (SysDimensionEnum.Account.getNumber().equals(formulaCondition.getDimensionNumber())) {
                    MemberCondition memberCondition = formulaCondition.getMemberList().get(0);
                    Member accountMem = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, memberCondition.getNumber());
                    if (accountMem != null) {
                        datasetId = accountMem.getDatasetId();
                        break;
                    }
                }
            }
        } else {
            Member accountMem = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, leftFormulaMemberDto.getNumber());
            if (accountMem != null) {
                datasetId = accountMem.getDatasetId();
            }
        }
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        Map<String, Long> viewsByDataSet = modelCache.getViewsByDataSet(datasetId);

        // If the right side lists a dimension twice, the first entry wins.
        Map<String, FormulaMemberDto> formulaMemberMap = formulaMemberDtoList.stream()
                .collect(Collectors.toMap(FormulaMemberDto::getDimNumber, v -> v, (v1, v2) -> v1));
        FormulaMemberDto mainFormulaMemberDto = formulaMemberMap.get(mainDimNumber);
        // If the right side has no member on the main dimension, the left side's member is used.
        // The member must resolve in the dataset's view or getId fails.
        if(mainFormulaMemberDto == null){
            mainFormulaMemberDto = leftFormulaMemberDto;
        }
        Member member = modelCache.getMember(mainDimNumber, viewsByDataSet.get(mainDimNumber), mainFormulaMemberDto.getNumber());
        accountMemberPojo.setMainDimMemberId(member.getId());
        List<DimMemberPojo> refDimMembers = new ArrayList<>(16);

        newFormulaMemberDtoList.add(mainFormulaMemberDto);
        DimMemberPojo mainDimMemberPojo = ruleRelationService.getDimMemberPojo(modelCache, mainFormulaMemberDto);
        refDimMembers.add(mainDimMemberPojo);

        // The output lists put the main dimension first, followed by the dataset's other
        // dimensions in dataset order. Dimensions that the right side does not mention are left
        // out. newFormulaMemberDtoList and refDimMembers stay aligned entry for entry.
        for (Dimension dimension : dimensionList) {
            if(dimension.getNumber().equals(mainDimNumber)){
                continue;
            }
            FormulaMemberDto formulaMemberDto = formulaMemberMap.get(dimension.getNumber());
            if (formulaMemberDto != null) {
                newFormulaMemberDtoList.add(formulaMemberDto);
                DimMemberPojo dimMemberPojo = ruleRelationService.getDimMemberPojo(modelCache, formulaMemberDto);
                refDimMembers.add(dimMemberPojo);
            }
        }
        accountMemberPojo.setRefDimMembers(refDimMembers);
        return accountMemberPojo;
    }

    /**
     * 把公式编辑器的维度成员转换为 DimMemberPojo
     */
    public DimMemberPojo getDimMemberPojo(IModelCacheHelper modelCache, FormulaMemberDto formulaMemberDto) {
        DimMemberPojo dimMemberPojo = new DimMemberPojo();
        // A null input gives an empty pojo rather than null.
        if (formulaMemberDto == null) {
            return dimMemberPojo;
        }
        dimMemberPojo.setId(formulaMemberDto.getId());
        dimMemberPojo.setNumber(formulaMemberDto.getNumber());
        dimMemberPojo.setName(formulaMemberDto.getName());
        dimMemberPojo.setDimNumber(formulaMemberDto.getDimNumber());
        dimMemberPojo.setDimShortNumber(formulaMemberDto.getDimShortNumber());
        dimMemberPojo.setLongNumber(formulaMemberDto.getLongNumber());
        dimMemberPojo.setViewId(formulaMemberDto.getViewId());
        dimMemberPojo.setViewNumber(formulaMemberDto.getViewNumber());
        // For account members only, the data model number comes from the dataset that owns the
        // account. The account must be in the model cache.
        if (SysDimensionEnum.Account.getNumber().equalsIgnoreCase(formulaMemberDto.getDimNumber())) {
            Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, formulaMemberDto.getNumber());
            Long datasetId = member.getDatasetId();
            DynamicObject dynamicObject = DatasetServiceHelper.loadDatasets(datasetId);
            String dataModelNumber = dynamicObject.getString("number");
            dimMemberPojo.setDataModelNumber(dataModelNumber);
        }

        return dimMemberPojo;
    }

    private Map<Long,Long> accGroupMap=new ConcurrentHashMap<>(16);

    private  Map<Long,Integer> indexMap=new ConcurrentHashMap<>(16) ;


    /**
     * 升级主表
     */
    private void upMainTable(long modelId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<Long, Long> allDataSetId = getDataSetAndBizModel(modelId);
        Map<Long, Long>  allAccountDimId = getAccountDimIdAndModel(modelId);
        // Without a dataset-to-business-model mapping or an account dimension for the model,
        // nothing is updated.
        if(allAccountDimId.isEmpty() || allDataSetId.isEmpty())
             return;
        List<Object[]> valuse=new ArrayList<>(16);
        Long groupId=null;
        String leftNumber="";
        String accountDimNum = SysDimensionEnum.Account.getNumber() + ":";
        int index=0;
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), BgFormConstant.DBROUTE,
                "select fmodel,fid,fdatasetid,faccountid,fname,fnumber,fbizctrlrangeid,fmetricid,fusescope,fformulastring from t_eb_bizruleset where FMODEL=? and fruletype <> '1' ",
                new Object[]{modelId})){
            for (Row row : dataSet) {
                // The slot order must match the parameter order of the update statement below.
                // Slots 0 to 9 are fbizmodels, fbizctrlrangeid, fleftmemberid, fmaindimensionid,
                // findex, fgroupid, fnumber, fusescope, fformulastring and fdescription. Slot 10
                // is fid for the where clause.
                Object[] oneRowVal=new Object[10+1];
                Long dataSetId = row.getLong("fdatasetid");
                Long id = row.getLong("fid");

                Long accountId = row.getLong("faccountid");
                String number = row.getString("fnumber");
                String fname = row.getString("fname");
                Long oldBizModelId = row.getLong("fbizctrlrangeid");
                Long metricid = row.getLong("fmetricid");
                String usescope = row.getString("fusescope");
                // Rows that already have a non-zero fbizctrlrangeid are skipped, so running this
                // again only touches rules not yet upgraded.
                if(oldBizModelId!=null&&oldBizModelId!=0L){
                    continue;
                }
                // Every rule with the same account id gets the same group id. Within a group,
                // findex starts at 1 and goes up by one per rule in row order. Because both maps
                // are fields, numbering carries on across calls on the same instance.
                groupId= this.accGroupMap.computeIfAbsent(accountId,v-> GlobalIdUtil.genGlobalLongId());
                index=this.indexMap.computeIfAbsent(groupId,v->1);
                 number.substring(0,number.lastIndexOf(":"));

                //设置id用于更新
                oneRowVal[10]=id;
                //设置业务模型  数据集
                oneRowVal[0]=String.valueOf(dataSetId);
                //设置bizmodelid
                Long bizModelId = allDataSetId.get(dataSetId);
                // A dataset with no business model is written as 0.
                bizModelId=bizModelId==null?0l:bizModelId;
                oneRowVal[1]=bizModelId;

                oneRowVal[2]=accountId;
                // fmaindimensionid is set to the model's account dimension id for every rule, or 0
                // if none is mapped.
                Long accountDimId = allAccountDimId.get(modelId);
                accountDimId=accountDimId==null?0l:accountDimId;
                oneRowVal[3]=accountDimId;
                oneRowVal[4]=index;
                this.indexMap.put(groupId, ++index);
                oneRowVal[5]=groupId;
                //规则编号缺少科目前缀时加上 "科目:"
                if(number.startsWith(SysDimensionEnum.Account.getNumber())){
                    oneRowVal[6]=number;
                }else{
                    oneRowVal[6]=accountDimNum+number;
                }


                List<FormulaCondition> useScopeList =
                        JSON.parseArray(usescope, FormulaCondition.class);

                oneRowVal[7]=usescope;
                //无衡量维度则添加衡量维度做适用范围
                boolean hasMetric = useScopeList.stream().anyMatch(e -> SysDimensionEnum.Metric.getNumber().equals(e.getDimensionNumber()));
                // When the use scope has no metric condition, one is added for the rule's
                // fmetricid member with range ONLY, and the scope is re-serialized. Otherwise the
                // stored fusescope string is written back as is. The metric member must be in the
                // model cache.
                if (!hasMetric)
                {
                    Member metricMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metricid);

                    MemberCondition newMember = Builder.of(MemberCondition::new)
                            .with(MemberCondition::setNumber, metricMember.getNumber())
                            .with(MemberCondition::setName, metricMember.getName())
                            .with(MemberCondition::setRange, "" + RangeEnum.ONLY.getIndex())
                            .with(MemberCondition::setId, metricMember.getId())
                            .with(MemberCondition::setLongnumber, metricMember.getLongNumber())
                            .with(MemberCondition::setProp, false)
                            .build();

                    Dimension metricDim = modelCache.getDimension(SysDimensionEnum.Metric.getNumber());

                    FormulaCondition newScope = Builder.of(FormulaCondition::new)
                            .with(FormulaCondition::setDimension, metricDim.getId())
                            .with(FormulaCondition::setDimensionNumber, metricDim.getNumber())
                            .with(FormulaCondition::setDimShortNumber, metricDim.getShortNumber())
                            .with(FormulaCondition::setMemberList, Collections.singletonList(newMember)).build();
                    useScopeList.add(newScope);
                    oneRowVal[7]=JSON.toJSONString(useScopeList);
                }
                //去除 无用维度
                String fformulastring = row.getString("fformulastring");
                if(fformulastring.contains("F`")){
                    String[] splits = fformulastring.split("MBR:\\[F`");
                    StringBuilder stringBuilder=new StringBuilder(splits[0]);
                    stringBuilder.append("MBR:[F`");

                    // Each segment after the first begins with a function name ending at the first
                    // backtick. For functions whose enum reports isCut, the text after the name is
                    // kept up to and including the first ']', everything up to and including the
                    // first ')' is dropped, and the rest is kept. For example, "X`a]b,c)tail"
                    // becomes "X`a]tail". Other segments are appended unchanged.
                    for (int i = 1; i < splits.length; i++) {
                        String split = splits[i];
                        int i1 = split.indexOf('`');
                        String substring = split.substring(0, i1);
                        if(RuleFunctionEnum.getFunctionEnumByName(substring).isCut()){
                           //函数名后保留到第一个 ] 为止,再跳过到第一个 ) 之后
                            String afterString = split.substring(i1 + 1);
                            stringBuilder.append(substring);
                            stringBuilder.append('`');

                            int i2 = afterString.indexOf(']');
                            String afterSubString = afterString.substring(0,i2+1);
                            stringBuilder.append(afterSubString);

                            int i3 = afterString.indexOf(')');
                            String afterSubString2 = afterString.substring(i3+1);
                            stringBuilder.append(afterSubString2);


                        }else {
                            stringBuilder.append(split);
                        }
                    }

                    fformulastring=stringBuilder.toString();
                }

                oneRowVal[8]=fformulastring;
                oneRowVal[9]=fname;
                valuse.add(oneRowVal);
            }
        }
        // All collected rows are written in one batch. If no rule qualifies, no update is issued.
        if(valuse.size()>0){
            String sql="update t_eb_bizruleset set fbizmodels = ?,fbizctrlrangeid = ? ,fleftmemberid = ? ,fmaindimensionid = ? ,findex = ? ,fgroupid = ? ,fnumber = ? , fusescope=? , fformulastring = ? ,fdescription = ? where fid = ?";
            DB.executeBatch(BgFormConstant.DBROUTE,sql,valuse);
        }
    }

	/**
	 * 升级数据 - 升级读取函数
	 */
	private void upFunctionTable(long modelId) {
		List<Object[]> valuse = new ArrayList<>(16);
		// 补齐数据，获取缓存
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		DataSet dataSet = DB.queryDataSet("getBizRuleAcctInfo",
										  BgFormConstant.DBROUTE,
										  "select fid,ffunctioninfostr from t_eb_rulefunction where fruleid in (select fid from t_eb_bizruleset where fmodel = ?)",
										  new Object[] { modelId });
		try {
			for (Row row : dataSet) {
				// Slot 0 takes the rewritten JSON and slot 1 the fid, in the order of the update
				// statement.
				Object[] oneRowVal = new Object[2];
				oneRowVal[1] = row.getLong("fid");
				String ffunctioninfostr = row.getString("ffunctioninfostr");
				Map<String, Object> allValues = SerializationUtils.fromJsonString(ffunctioninfostr, Map.class);
				if (allValues != null) {
					Object accountMemberKey = allValues.get("account");
					// Only values starting with "formult" are formula member keys. Other values
					// are kept as read, but every row is still re-serialized and written back.
					if (accountMemberKey != null && StringUtils.isNotBlank(accountMemberKey.toString()) && accountMemberKey.toString().startsWith("formult")) {
						List<Map<String, Object>> bizruleformulaaccMapList = DbUtils.getRowMapList(getClass().getName(),
																								   DBRoute.of("epm"),
																								   "select fpkid,fmemberkey,fruleid,fdimenstionjsonfix,fisleft,fmemberid from t_eb_bizruleformulaacc where fmemberkey = ?",
																								   new Object[] { accountMemberKey.toString() });
						Map<String, Object> stringObjectMap = bizruleformulaaccMapList.get(0);

						FormulaMemberPojo accountMemberPojo = toFormulaMemberPojo(modelCache, stringObjectMap);
						allValues.put("account", JsonUtils.getJsonString(accountMemberPojo));
						allValues.put("accountmemberkey", accountMemberPojo.getMemberKey());
					}

					Object periodMemberKey = allValues.get("returnperiod");
					if (periodMemberKey != null && StringUtils.isNotBlank(periodMemberKey.toString()) && periodMemberKey.toString().startsWith("formult")) {
						List<Map<String, Object>> bizruleformulaaccMapList = DbUtils.getRowMapList(getClass().getName(),
																								   DBRoute.of("epm"),
																								   "select fpkid,fmemberkey,fruleid,fdimenstionjsonfix,fisleft,fmemberid from t_eb_bizruleformulaacc where fmemberkey = ?",
																								   new Object[] { periodMemberKey.toString() });
						Map<String, Object> stringObjectMap = bizruleformulaaccMapList.get(0);
						FormulaMemberPojo periodMemberPojo = toFormulaMemberPojo(modelCache, stringObjectMap);
						allValues.put("returnperiod", JsonUtils.getJsonString(periodMemberPojo));
						allValues.put("returnperiodmemberkey", periodMemberPojo.getMemberKey());
					}
				}
				oneRowVal[0] = JsonUtils.getJsonString(allValues);
				valuse.add(oneRowVal);
			}

			// This avoids issuing an empty batch when the model has no function rows.
			if (valuse.size() > 0) {
				String sql = "update t_eb_rulefunction set ffunctioninfostr = ? where fid = ?";
				DB.executeBatch(BgFormConstant.DBROUTE, sql, valuse);
			}
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}
	}

	/**
	 * Builds the formula member from one t_eb_bizruleformulaacc row. Its fdimenstionjsonfix is
	 * normalized the same way as in upMembTable, and an empty or unparsable list leaves
	 * refDimMembers empty.
	 */
	private FormulaMemberPojo toFormulaMemberPojo(IModelCacheHelper modelCache, Map<String, Object> stringObjectMap) {
		FormulaMemberPojo accountMemberPojo = new FormulaMemberPojo();
		accountMemberPojo.setMemberKey(Convert.toStr(stringObjectMap.get("fmemberkey")));
		accountMemberPojo.setMainDimMemberId(Convert.toLong(stringObjectMap.get("fmemberid")));
		accountMemberPojo.setRuleId(Convert.toLong(stringObjectMap.get("fruleid")));
		List<DimMemberPojo> refDimMembers = new ArrayList<>(16);
		String fdimenstionjsonfixString = ObjUtils.getString(stringObjectMap.get("fdimenstionjsonfix"));
		// Only text starting with "[{" is treated as JSON already. Anything else is assumed to be
		// the backtick format and converted first.
		if (!fdimenstionjsonfixString.startsWith("[{")) {
			fdimenstionjsonfixString = changeStr(fdimenstionjsonfixString);
		}
		List<FormulaMemberDto> formulaMemberDtoList = JSON.parseArray(fdimenstionjsonfixString, FormulaMemberDto.class);
		if (CollectionUtils.isNotEmpty(formulaMemberDtoList)) {
			for (FormulaMemberDto formulaMemberDto : formulaMemberDtoList) {
				DimMemberPojo dimMemberPojo = getDimMemberPojo(modelCache, formulaMemberDto);
				refDimMembers.add(dimMemberPojo);
			}
		}
		accountMemberPojo.setRefDimMembers(refDimMembers);
		return accountMemberPojo;
	}

	/**
	 * 升级数据： 升级读取公式，公式清单
	 */
	private void upMembTable(long modelId) {
		// With no rules in the model, nothing is read or written.
		List<Map<String, Object>> bizrulesetRowMapList = DbUtils.getRowMapList("getBizRuleAcctInfo",
				DBRoute.of("epm"), "select fid,fmaindimensionid from t_eb_bizruleset where FMODEL = ?",
				ObjUtils.getObjectArray(modelId));
		if (CollectionUtils.isEmpty(bizrulesetRowMapList)) {
			return;
		}
		List<Object[]> valuse = new ArrayList<>(16);
		// 补齐数据，获取缓存
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		Map<Long, Dimension> bizruleIdDimensionMap = new HashMap<>(16);
		for (Map<String, Object> bizrulesetRowMap : bizrulesetRowMapList) {
			Long bizruleIdLong = ObjUtils.getLong(bizrulesetRowMap.get("fid"));
			Long fmaindimensionidLong = ObjUtils.getLong(bizrulesetRowMap.get("fmaindimensionid"));
			Dimension dimension = null;
			// A null or zero main dimension id is stored as null, and upMembTable then skips that
			// rule's rows.
			if (fmaindimensionidLong != null && fmaindimensionidLong != 0L) {
				dimension = modelCache.getDimension(fmaindimensionidLong);
			}
			bizruleIdDimensionMap.put(bizruleIdLong, dimension);
		}

		List<Map<String, Object>> rowMapList = DbUtils.getRowMapList("getBizRuleAcctInfo", DBRoute.of("epm"),
				"select fpkid,fruleid,faccountid,fdimenstionjsonfix from t_eb_bizruleformulaacc where FRULEID in (select fid from t_eb_bizruleset where FMODEL = ?)",
				ObjUtils.getObjectArray(modelId));
		for (Map<String, Object> map : rowMapList) {

			// The slot order matches the update statement: fmemberid, fdimenstionjsonfix, fpkid.
			// fmemberid defaults to faccountid and is replaced only by a non-zero main-dimension
			// member id.
			Object[] oneRowVal = new Object[3];
			oneRowVal[2] = ObjUtils.getLong(map.get("fpkid"));
			oneRowVal[0] = ObjUtils.getLong(map.get("faccountid"));

			String dimensionjsonfix = ObjUtils.getString(map.get("fdimenstionjsonfix"));
			// An empty JSON still yields an update that writes faccountid and the empty text.
			if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(dimensionjsonfix)) {
				if (!dimensionjsonfix.startsWith("[{")) {
					dimensionjsonfix = changeStr(dimensionjsonfix);
				}

				// 主维度
				Long fruleidLong = ObjUtils.getLong(map.get("fruleid"));
				Dimension dimension = bizruleIdDimensionMap.get(fruleidLong);
				// Such rows are never added to the batch, so their stored member id and JSON stay
				// unchanged.
				if (dimension == null) { // 规则没有主维度时跳过该行
					continue;
				}

				// A trailing backtick would make the JSON parse fail, so one is removed before
				// reading.
				if (dimensionjsonfix.endsWith("`")) {
					dimensionjsonfix = dimensionjsonfix.substring(0, dimensionjsonfix.length() - 1);
				}
				DimMemberPojo[] dimMemberPojoArray = JsonUtils.readValue(dimensionjsonfix, DimMemberPojo[].class);
				// The first non-null member whose dimension number equals the rule's main
				// dimension supplies the member id.
				Optional<DimMemberPojo> dimMemberPojoOptional = Arrays.stream(dimMemberPojoArray)
						.filter(dimMemberPojo -> dimMemberPojo != null && dimension.getNumber().equals(dimMemberPojo.getDimNumber()))
						.findFirst();
				if (dimMemberPojoOptional.isPresent()) {
					Long dimMemberPojoIdLong = dimMemberPojoOptional.get().getId();
					if (dimMemberPojoIdLong != null && dimMemberPojoIdLong != 0L) {
						oneRowVal[0] = dimMemberPojoIdLong;
					}
				}
			}
			oneRowVal[1] = dimensionjsonfix;
			valuse.add(oneRowVal);
		}

		if (valuse.size() > 0) {
			String sql = "update t_eb_bizruleformulaacc set fmemberid = ?,fdimenstionjsonfix = ? where fpkid = ?";
			DB.executeBatch(BgFormConstant.DBROUTE, sql, valuse);
		}
	}

	/**
	 * Converts the older backtick-separated member format to a JSON array. Each segment loses its
	 * first and last character and all spaces, then splits on commas into id, number, longNumber,
	 * name, dimNum, shortDimNum and an optional dataSetNum. For example
	 * "[1,A,A.B,Name,Account,AC]" gives one member with id 1. A segment with fewer than six
	 * values, or a non-numeric id, throws.
	 */
	public String changeStr(String s) {
		String[] split = s.split("`");
		List<DimMemberPojo> memberPojos = new ArrayList<>(16);
		String dataSetNum = null;
		for (String s1 : split) {
			String substring = s1.substring(1, s1.length() - 1).replace(" ", "");
			String[] values = substring.split(",");
			Long id = Long.valueOf(values[0]);
			String number = values[1];
			String longNumber = values[2];
			String name = values[3];
			String dimNum = values[4];
			String shortDimNum = values[5];
			if (values.length > 6) {
				dataSetNum = values[6];
			}
			DimMemberPojo memberPojo = new DimMemberPojo(id, number, longNumber, name, dimNum, shortDimNum, dataSetNum);
			memberPojos.add(memberPojo);
		}
		return SerializationUtils.toJsonString(memberPojos);
	}

	/**
	 * 获取模型下所有数据集和业务模型的关系
	 */
	private Map<Long, Long> getDataSetAndBizModel(long modelId) {
		Map<Long, Long> allDataSetId = new HashMap<>();
		DataSet dataSet = DB.queryDataSet("getDataSetAndBizModel", BgFormConstant.DBROUTE,
				"select fid,fbizmodelid from t_eb_dataset where fmodel=?", new Object[] { modelId });
		try {
			for (Row row : dataSet) {
				Long bizModelId = row.getLong("fbizmodelid");
				Long dataSetId = row.getLong("fid");
				allDataSetId.put(dataSetId, bizModelId);
			}
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}
		return allDataSetId;
	}

	/**
	 * 获取模型与科目维度的关系
	 */
	private Map<Long, Long> getAccountDimIdAndModel(long modelId) {
		Map<Long, Long> allAccountDimId = new HashMap<>();
		DataSet dataSet = DB.queryDataSet("getAccountDimInfo", BgFormConstant.DBROUTE,
				"select fmodelid,fid from t_eb_dimension where fmodelid =? and fnumber = 'Account'",
				new Object[] { modelId });
		try {
			for (Row row : dataSet) {
				// The query is filtered to the given model, so the map has at most one key. If
				// several Account dimensions match, the last row read wins.
				modelId = row.getLong("fmodelid");
				Long dimId = row.getLong("fid");
				allAccountDimId.put(modelId, dimId);
			}
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}
		return allAccountDimId;
	}

	/**
	 * 获取与规则匹配的模板id
	 */
	public Set<Long> getRuleMatchedTemplateTaskDtoList(RuleDto ruleDto) {
		// 获取业务模型下所有的数据集Id
		List<Long> datasetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(ruleDto.getBizCtrlRangeId());
		// 获取数据集下所有的模板
		List<DynamicObject> templateList = DatasetServiceHelper.getInstance().getTemplate(datasetIds);

		// Templates are processed three at a time. Each page takes its model id from its first
		// template, and 0 is used only for an empty page.
		List<List<DynamicObject>> pageList = Lists.partition(templateList, 3);
		Set<Long> templateIdSet = Sets.newHashSetWithExpectedSize(templateList.size());
		List<RuleDto> ruleDtoList = Lists.newArrayList(ruleDto);
		for (List<DynamicObject> sub : pageList) {
			List<TemplateTaskDto> templateTaskDtos = TemplateTaskService.getInstance().getTemplateOrTaskScope(sub,
					ruleDto.getBizCtrlRangeId(), true);
			// 获取数据对象的模型id
			long modelId = 0L;
			if (CollectionUtils.isNotEmpty(sub)) {
				modelId = sub.get(0).getLong("model.id");
			}
			List<TemplateTaskDto> dtos = getBindRuleTemplateTaskDtos(templateTaskDtos, ruleDtoList, modelId);
			// Null or zero template ids are dropped, and the set merges duplicates across pages.
			templateIdSet.addAll(dtos.stream().map(TemplateTaskDto::getTemplateId).filter(templateId ->
					ObjUtils.notNullOrZero(templateId)).collect(Collectors.toSet()));
		}
		return templateIdSet;
	}

	/**
	 * Removes the given rule ids from the successor and offset-successor lists of every rule in
	 * the business model whose type is not "1". It then deletes their template reference rows and
	 * clears the rule cache. A null or empty id set does nothing.
	 */
	public void disableRules(Long bizModelId, Set<Long> delIds) {
		if (CollectionUtils.isEmpty(delIds)) {
			return;
		}
		String fields = "id,number,successors,offsetsuccessors";
		QFilter qFilter = new QFilter("ruletype","!=","1");
		qFilter.and("bizctrlrange","=",bizModelId);
		DataSet ds = QueryServiceHelper.queryDataSet("queryRule", "eb_bizruleset", fields, qFilter.toArray(), null);
		try(TXHandle tx = TX.required()) {
			if (ds != null) {
				Row row = null;
				try {
					List<RuleDto> updateRules = Lists.newArrayListWithExpectedSize(16);
					while (ds.hasNext()) {
						row = ds.next();
						String successors = row.getString("successors");
						successors = successors == null ? "" : successors;
						String offsetsuccessors = row.getString("offsetsuccessors");
						offsetsuccessors = offsetsuccessors == null ? "" : offsetsuccessors;
						if (StringUtils.isBlank(successors)) {
							// 找本次禁用的规则与当前规则的上下游关联，上下游是空的就不用处理
							continue;
						} else {
							String[] suSplit = StringUtils.split(successors, ",");
							// A non-numeric entry throws here, which logs the current rule number,
							// marks the transaction for rollback and rethrows.
							Set<Long> successorSet = Arrays.stream(suSplit).map(Long::parseLong).collect(Collectors.toSet());
							Set<Long> suInterSet = successorSet.stream().filter(delIds::contains).collect(Collectors.toSet());

							String[] offsuSplit = StringUtils.split(offsetsuccessors, ",");
							Set<Long> offsuccessorSet = Arrays.stream(offsuSplit).map(Long::parseLong).collect(Collectors.toSet());
							Set<Long> offsuInterSet = offsuccessorSet.stream().filter(delIds::contains).collect(Collectors.toSet());
							if (suInterSet.isEmpty() && offsuInterSet.isEmpty()) {
								// 找本次禁用的规则与当前规则的上下游关联，没有交集就不用处理
								continue;
							}
							// Kept ids come from a hash set, so their stored order is not
							// preserved. For example "3,5,7" with 5 disabled becomes "3,7" in some
							// order, and removing every id stores an empty string.
							Set<Long> suSaveSet = successorSet.stream().filter(id -> !suInterSet.contains(id)).collect(Collectors.toSet());
							Set<Long> offsuSaveSet = offsuccessorSet.stream().filter(id -> !offsuInterSet.contains(id)).collect(Collectors.toSet());

							RuleDto updateRule = Builder.of(RuleDto::new).with(RuleDto::setId, row.getLong("id")).build();
							updateRule.setSuccessors(suSaveSet.stream().map(id -> id + "").collect(Collectors.joining(",")));
							updateRule.setOffSuccessors(offsuSaveSet.stream().map(id -> id + "").collect(Collectors.joining(",")));
							updateRules.add(updateRule);
						}
					}
					if (!updateRules.isEmpty()) {
						String sql = "update t_eb_bizruleset set fsuccessors=? , foffsetsuccessors=? where fid=?";
						List<Object[]> adjObjs = new ArrayList<>(10);
						for (RuleDto rule : updateRules) {
							adjObjs.add(new Object[]{rule.getSuccessors(), rule.getOffSuccessors(),
									rule.getId()});
						}
						DB.executeBatch(BgBaseConstant.epm, sql, adjObjs);
					}
				} catch (Throwable e) {
					// row is the last row read, so it is logged only if at least one row was
					// reached.
					if(row != null){
						log.error("disableRules error:" + row.getString("number"), e);
					}
					tx.markRollback();
					throw e;
				}
			}
		} finally {
			if (ds != null) {
				ds.close();
			}
		}
		//清空引用关系
		String inSql = delIds.stream().map(id ->  id + "").collect(Collectors.joining(",", "(", ")"));
		String delSql = "delete from t_eb_leafbizruletempdis where fbizrule in " + inSql;
		DB.execute(BgBaseConstant.epm, delSql);

		String delApplySql = "delete from t_eb_applytemplaterule where fbizrule in " + inSql;
		DB.execute(BgBaseConstant.epm, delApplySql);
		// The cache is cleared only after both the successor updates and the deletes, so it is not
		// rebuilt from old rows.
		RuleCacheService.getInstance().clearCache(bizModelId);
	}

	/**
	 * Writing is skipped only when BG076 reads false. Entries expire after five minutes.
	 */
	private void setBindRuleToTemplateCache(long modelId, String cacheKey, String values) {
		if (BooleanUtils.isFalse(ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG076))) {
			return;
		}
		Cache.get().set(cacheKey, values, 5, TimeUnit.MINUTES);
	}

	/**
	 * Removal follows the same BG076 check as the write, so it is skipped when caching is off.
	 */
	private void removeBindRuleToTemplateCache(long modelId, String cacheKey) {
		if (BooleanUtils.isFalse(ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG076))) {
			return;
		}
		Cache.get().remove(cacheKey);
	}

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
                RuleManageRowPojo ruleManageRowPojo = JsonUtils.readValue(ruleTemplate, RuleManageRowPojo.class);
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
            MemberCondition memberCondition = accFormulaCondition.getMemberList().get(0);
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
