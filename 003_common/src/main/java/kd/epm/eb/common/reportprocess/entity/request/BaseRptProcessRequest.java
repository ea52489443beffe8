/*
 * Holds the keys of a report-processing request (model, entity view, period, data type, version,
 * scheme) and a list of template-to-entity pairs, and expands those pairs into sets and maps of
 * entity member ids. A pair whose range equals RangeEnum.VALUE_10 contributes its own entity id.
 * Any other range is expanded through MemberHelper.getEntityMemberByView against the model cache
 * for modelId and entityViewId, minus that pair's deleted entities. getQuerySql combines the
 * period, data type and version filter with getTemplateIdSet and getEntityIdSet.
 */
package kd.epm.eb.common.reportprocess.entity.request;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * @description 报表处理基类
 */
public class BaseRptProcessRequest {


    public enum CancelType {
        SCHEME, TASK, UNALLOC
    }

    private CancelType cancelType;
    /**
     * 模型
     */
    private Long modelId;

    /**
     * 实体视图
     */
    private Long entityViewId;

    /**
     * 期间
     */
    private Long periodId;

    /**
     * 数据类型
     */
    private Long dataTypeId;

    /**
     * 版本
     */
    private Long versionId;

    /**
     * 方案
     */
    private Long schemeId;

    /**
     * Filled lazily by getModelCacheHelper from modelId. Changing modelId later does not refresh
     * it. The expansion methods below fetch their own helper from ModelCacheContext and never read
     * this field.
     */
    private IModelCacheHelper modelCacheHelper;

    /**
     * Getter and setter both lock this instance, so concurrent first calls assign the field once.
     * A helper injected through the setter is then visible to later getter calls.
     */
    public synchronized IModelCacheHelper getModelCacheHelper() {
        if (this.modelCacheHelper == null) {
            this.modelCacheHelper = ModelCacheContext.getOrCreate(this.modelId);
        }
        return modelCacheHelper;
    }

    public synchronized void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

    public boolean isHasDisableEntity() {
        return hasDisableEntity;
    }

    public void setHasDisableEntity(boolean hasDisableEntity) {
        this.hasDisableEntity = hasDisableEntity;
    }

    /**
     * Defaults to false and is only stored and returned in this class.
     */
    private boolean hasDisableEntity = false;

    /**
     * 模版和维度对应关系
     */
    private List<TemplateEntityDto> templateEntityDtoList;

    /**
     * 构造
     *
     * @param modelId               模型
     * @param entityViewId          实体视图
     * @param periodId              期间
     * @param dataTypeId            数据类型
     * @param versionId             版本
     * @param templateEntityDtoList templateEntityDtoList
     */
    @SdkDeprecated
    public BaseRptProcessRequest(Long modelId, Long entityViewId, Long periodId, Long dataTypeId, Long versionId,
                                 @NotNull List<TemplateEntityDto> templateEntityDtoList) {
        // The list reference is kept as given. getTemplateIdSet, getEntityIdSet and
        // getEntityRangeMap iterate it without a null check, so a null list fails there, while the
        // two map-building methods return an empty map.
        this.modelId = modelId;
        this.entityViewId = entityViewId;
        this.periodId = periodId;
        this.dataTypeId = dataTypeId;
        this.versionId = versionId;
        this.templateEntityDtoList = templateEntityDtoList;
    }

    public CancelType getCancelType() {
        return cancelType;
    }

    public void setCancelType(CancelType cancelType) {
        this.cancelType = cancelType;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getEntityViewId() {
        return entityViewId;
    }

    public void setEntityViewId(Long entityViewId) {
        this.entityViewId = entityViewId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public List<TemplateEntityDto> getTemplateEntityDtoList() {
        return templateEntityDtoList;
    }

    public void setTemplateEntityDtoList(List<TemplateEntityDto> templateEntityDtoList) {
        this.templateEntityDtoList = templateEntityDtoList;
    }

    /**
     * 转化为集合
     */
    public List<BaseRptProcessRequest> toList() {
        // Wraps this request in a new mutable one-element list, so callers that take a batch can
        // also accept a single request.
        List<BaseRptProcessRequest> result = new ArrayList<>(16);
        result.add(this);
        return result;
    }

    /**
     * 获取期间+数据类型+版本字符串
     *
     * @return 期间+数据类型+版本字符串
     */
    public String getPdvStr() {
        // Joins the three keys with "#". For example, period 1, data type 2 and version 3 give
        // "1#2#3"; a null field appears as "null".
        return periodId + "#" + dataTypeId + "#" + versionId;
    }

    /**
     * 获取模版id集合
     *
     * @return 模版id集合
     */
    public Set<Long> getTemplateIdSet() {
        // Duplicate template ids across pairs collapse into one entry.
        Set<Long> result = new HashSet<>(16);
        for (TemplateEntityDto templateEntityDto : templateEntityDtoList) {
            result.add(templateEntityDto.getTemplateId());
        }
        return result;
    }

    public Set<Long> getEntityIdSet() {
        // Builds a single set of entity ids across all pairs. Deleted entities are removed from
        // this running union, so they can also drop ids added by earlier pairs. For example, pair
        // A (VALUE_10, id 5) gives {5}. Pair B expands to {5,6,7} with delete {5}, so the result
        // is {6,7}. A null entity range fails in intValue().
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.modelId);
        Set<Long> result = new HashSet<>(16);
        for (TemplateEntityDto templateEntityDto : templateEntityDtoList) {
            if (RangeEnum.VALUE_10.getValue() == templateEntityDto.getEntityRange().intValue()) {
                result.add(templateEntityDto.getEntityId());
            } else {
                List<Member> entityMemberByView = MemberHelper.getEntityMemberByView(modelCacheHelper, this.entityViewId, templateEntityDto.getEntityId(), templateEntityDto.getEntityRange());
                for (Member member : entityMemberByView) {
                    result.add(member.getId());
                }

                if (CollectionUtils.isNotEmpty(templateEntityDto.getDeleteEntity())) {
                    result.removeAll(templateEntityDto.getDeleteEntity());
                }
            }

        }
        return result;
    }

    public Map<TemplateEntityDto, Set<Long>> getTemplateDtoEntityMap() {
        // Maps each pair to its own entity set, keyed by the pair object through its equals and
        // hashCode. Pairs that are equal share one set. Expansions are cached per call, so
        // repeated view, entity and range combinations query MemberHelper once.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.modelId);
        Map<TemplateEntityDto, Set<Long>> result = new HashMap<>(16);
        if (CollectionUtils.isEmpty(templateEntityDtoList)) {
            return result;
        }
        Map<String, Set<Long>> entityRangeCache = new HashMap<>(16);
        String entityViewIdStr = String.valueOf(entityViewId);
        for (TemplateEntityDto templateEntityDto : templateEntityDtoList) {
            Set<Long> entityIds = result.computeIfAbsent(templateEntityDto, t -> new HashSet<>(16));
            if (RangeEnum.VALUE_10.getValue() == templateEntityDto.getEntityRange().intValue()) {
                entityIds.add(templateEntityDto.getEntityId());
            } else {
                String entityRangeCacheKey;
                if (CollectionUtils.isNotEmpty(templateEntityDto.getDeleteEntity())) {
                    // With deletions, the pair's hashCode is appended so that pairs with different
                    // delete sets do not reuse each other's expansion. Without deletions, the key
                    // is view id, entity id and range concatenated, e.g. view 1, entity 23, range
                    // 4 gives "1234".
                    entityRangeCacheKey = entityViewIdStr + templateEntityDto.getEntityId() + templateEntityDto.getEntityRange() + "#" + templateEntityDto.hashCode();
                } else {
                    entityRangeCacheKey = entityViewIdStr + templateEntityDto.getEntityId() + templateEntityDto.getEntityRange();
                }
                Set<Long> cacheEntityIds = entityRangeCache.get(entityRangeCacheKey);
                if (cacheEntityIds == null) {
                    List<Member> entityMemberByView = MemberHelper.getEntityMemberByView(modelCacheHelper, this.entityViewId, templateEntityDto.getEntityId(), templateEntityDto.getEntityRange());
                    cacheEntityIds = entityMemberByView.stream().map(e -> e.getId()).collect(Collectors.toSet());
                    Set<Long> deleteEntity = templateEntityDto.getDeleteEntity();
                    if (CollectionUtils.isNotEmpty(deleteEntity)) {
                        // Deletions are applied before caching, so the cached set already holds
                        // this pair's final expansion.
                        cacheEntityIds.removeAll(deleteEntity);
                    }
                    entityRangeCache.put(entityRangeCacheKey, cacheEntityIds);
                }
                // Elements are copied into the pair's own set, which keeps the cached set separate
                // from the returned sets.
                entityIds.addAll(cacheEntityIds);
            }
        }
        return result;
    }

    public Map<Long, Set<Long>> getTemplateEntityMap() {
        // A null filter is handled like an empty one: every template is included.
        return this.getTemplateEntityMap(null);
    }

    /**
     * 获取模板-维度成员map
     *
     * @return 模板-维度成员map
     */
    public Map<Long, Set<Long>> getTemplateEntityMap(Set<Long> filterTemplateSet) {
        if (CollectionUtils.isEmpty(templateEntityDtoList)) {
            // Returns an immutable empty map when there are no pairs. Otherwise it builds a
            // LinkedHashMap in the order templates first appear.
            return Collections.emptyMap();
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.modelId);
        Map<String, Set<Long>> entityRangeCache = new LinkedHashMap<>();
        Map<Long, Set<Long>> result = new LinkedHashMap<>();
        String entityViewIdStr = String.valueOf(entityViewId);
        for (TemplateEntityDto templateEntityDto : templateEntityDtoList) {
            Long templateId = templateEntityDto.getTemplateId();
            // Only a non-empty filter restricts templates. Skipped pairs neither create a map
            // entry nor fill the cache.
            if (CollectionUtils.isNotEmpty(filterTemplateSet) && !filterTemplateSet.contains(templateId)) {
                continue;
            }
            // Pairs for the same template merge into one set. Deletions are applied per expansion,
            // not to the merged set, so another pair of the same template can re-add a deleted id.
            Set<Long> entityIds = result.computeIfAbsent(templateId, t -> new HashSet<>(16));
            if (RangeEnum.VALUE_10.getValue() == templateEntityDto.getEntityRange().intValue()) {
                entityIds.add(templateEntityDto.getEntityId());
            } else {
                String entityRangeCacheKey;
                if (CollectionUtils.isNotEmpty(templateEntityDto.getDeleteEntity())) {
                    entityRangeCacheKey = entityViewIdStr + templateEntityDto.getEntityId() + templateEntityDto.getEntityRange() + "#" + templateEntityDto.hashCode();
                } else {
                    entityRangeCacheKey = entityViewIdStr + templateEntityDto.getEntityId() + templateEntityDto.getEntityRange();
                }
                Set<Long> cacheEntityIds = entityRangeCache.get(entityRangeCacheKey);
                if (cacheEntityIds == null) {
                    List<Member> entityMemberByView = MemberHelper.getEntityMemberByView(modelCacheHelper, this.entityViewId, templateEntityDto.getEntityId(), templateEntityDto.getEntityRange());
                    // Unlike getEntityIdSet and getTemplateDtoEntityMap, this drops expanded
                    // members whose number ends with "offsetentry". A VALUE_10 entity id is added
                    // without this check.
                    cacheEntityIds = entityMemberByView.stream().filter(e -> !e.getNumber().endsWith("offsetentry")).map(e -> e.getId()).collect(Collectors.toSet());
                    Set<Long> deleteEntity = templateEntityDto.getDeleteEntity();
                    if (CollectionUtils.isNotEmpty(deleteEntity)) {
                        cacheEntityIds.removeAll(deleteEntity);
                    }
                    entityRangeCache.put(entityRangeCacheKey, cacheEntityIds);
                }
                entityIds.addAll(cacheEntityIds);
            }
        }
        return result;
    }

    /**
     * 获取维度-包含维度范围的map
     *
     * @return 维度-包含维度范围的map
     */
    public Map<Long, Integer> getEntityRangeMap() {
        // Maps each entity id to its range. When several pairs share an entity id, the last pair's
        // range wins. For example, (10, range 1) then (10, range 3) yields {10=3}.
        Map<Long, Integer> result = new HashMap<>(16);
        for (TemplateEntityDto templateEntityDto : templateEntityDtoList) {
            result.put(templateEntityDto.getEntityId(), templateEntityDto.getEntityRange());
        }
        return result;
    }

    /**
     * 获取报表处理查询sql
     *
     * @return 报表处理查询sql
     */
    public SqlBuilder getQuerySql() {
        // Period, data type and version are bound as parameters, so null values go to the driver
        // as parameters rather than being rejected here.
        SqlBuilder sqlBuilder = ReportProcess.getSelectAllFieldSql();
        sqlBuilder.append(" where fperiod = ? ", periodId);
        sqlBuilder.append(" and fdatatype = ? ", dataTypeId);
        sqlBuilder.append(" and fversion = ? ", versionId);

        Set<Long> templateIdSet = this.getTemplateIdSet();
        Set<Long> entityIdSet = this.getEntityIdSet();
        // The template and entity IN clauses are added only when their sets are non-empty. An
        // empty set leaves that column unfiltered rather than matching nothing.
        if (CollectionUtils.isNotEmpty(templateIdSet)) {
            sqlBuilder.append(" and ");
            sqlBuilder.appendIn("ftemplate", templateIdSet.toArray());
        }
        if (CollectionUtils.isNotEmpty(entityIdSet)) {
            sqlBuilder.append(" and");
            sqlBuilder.appendIn("fentity", entityIdSet.toArray());
        }
        // The newest records by creation date come first.
        sqlBuilder.append(" order by fcreatedate desc");
        return sqlBuilder;
    }

}
