/*
 * Persists dimension configuration rows for apply templates in eb_applytemplate_dimcfg, and a
 * per-template data-initialisation config kept as JSON in eb_applytemplate_dataicfg. Dimension
 * rows are deleted by template (and optionally use type), saved in bulk after conversion to
 * DynamicObject, and read through the platform cache either for one template or grouped by
 * template id. Statistics-type dimension numbers are filtered out of those reads. The init config
 * is upserted as one row per template, pruned against the template's current header columns, and
 * read back with an empty default when absent. The service holds no fields, so every instance
 * behaves the same.
 */
package kd.epm.eb.business.applytemplate.config.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.common.applyTemplate.constants.DimUseTypeEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateDataInitCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateDimCfgEntity;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 *description :维度配置
 **/
public class ApplyTemplateDimCfgService {

    /**
     * Creates a new object on every call; with no instance state, callers need not share one.
     */
    public static ApplyTemplateDimCfgService getInstance(){
        return new ApplyTemplateDimCfgService();
    }
    private ApplyTemplateDimCfgService(){}


    /**
     * Narrows the delete to one use type, so rows of other use types for the same template are
     * kept.
     */
    public void delete(long templateId , DimUseTypeEnum dimUseTypeEnum) {
        QFilter filter = new QFilter("applytemplateid", "=", templateId);
        filter.and("usetype","=",dimUseTypeEnum.getValue());
        DeleteServiceHelper.delete("eb_applytemplate_dimcfg", filter.toArray());
    }
    /**
     * Drops every dimension row of all given templates, whatever their use type.
     */
    public void deletes(Set<Long> templateIds) {
        QFilter filter = new QFilter("applytemplateid", "in", templateIds);
        DeleteServiceHelper.delete("eb_applytemplate_dimcfg", filter.toArray());
    }
    /**
     * Converts each entity and writes them all in a single save call; the result of the save is
     * not inspected, and true is returned in every case that reaches the end.
     */
    public boolean save(List<ApplyTemplateDimCfgEntity> dimCfgEntityList) {
        List<DynamicObject> saveObjs = new ArrayList<>(16);
        for (ApplyTemplateDimCfgEntity applyTemplateDimCfgEntity : dimCfgEntityList) {
            saveObjs.add(applyTemplateDimCfgEntity.convertToDynamic());
        }
        SaveServiceHelper.save(saveObjs.toArray(new DynamicObject[0]));
        return true;
    }

    /**
     * Creates nothing; it mutates the given entities in place, stamping tableCfgId only on those
     * whose use type equals BUSINESS_PLAN while all others keep their current table config id.
     */
    public void createDimCfgEntityList(List<ApplyTemplateDimCfgEntity> dimCfgList,Long tableCfgId) {

        for (ApplyTemplateDimCfgEntity applyTemplateDimCfgEntity : dimCfgList) {
            String useType = applyTemplateDimCfgEntity.getUsetype();
            if(StringUtils.equals(DimUseTypeEnum.BUSINESS_PLAN.getValue(),useType)){
                applyTemplateDimCfgEntity.setTablecfgid(tableCfgId);
            }
        }
    }
    /**
     * 获取维度配置
     * @param templateId
     * @return
     */
    public List<ApplyTemplateDimCfgEntity> getDimCfgListByTemplateId(long templateId) {
        QFilter filter = new QFilter("applytemplateid","=",templateId);
        // Reads through the platform cache keyed by primary key; a template with no rows yields an
        // empty list.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(
                "eb_applytemplate_dimcfg", filter.toArray());
        List<ApplyTemplateDimCfgEntity> result = new ArrayList<>(16);
        for (DynamicObject value : dynamicObjectMap.values()) {
            result.add(ApplyTemplateDimCfgEntity.convertToEntity(value));
        }
        return result;
    }

    /**
     * 批量获取维度配置
     * @param templateIds
     * @return
     */
    public Map<Long, List<ApplyTemplateDimCfgEntity>> getDimCfgListByTemplateIds(List<Long> templateIds) {
        QFilter filter = new QFilter("applytemplateid", "in", templateIds);
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(
                "eb_applytemplate_dimcfg", filter.toArray());
        Map<Long, List<ApplyTemplateDimCfgEntity>> result = new HashMap<>(16);
        for (DynamicObject value : dynamicObjectMap.values()) {
            // The template id is read through the reference's id property; because entries are
            // created only on demand, templates without any rows are absent from the map rather
            // than mapped to an empty list.
            long templateId = value.getLong("applytemplateid.id");
            List<ApplyTemplateDimCfgEntity> applyTemplateDimCfgEntities = result.computeIfAbsent(templateId, k -> new ArrayList<>(16));
            applyTemplateDimCfgEntities.add( ApplyTemplateDimCfgEntity.convertToEntity(value));
        }
        return result;
    }

    /**
     * 获取统计维度
     * @param templateId
     * @return
     */
    public Set<String> getStatisticsDimCfg(Long templateId){
        Set<String> result = new HashSet<>(16);
        List<ApplyTemplateDimCfgEntity> dimCfgListByTemplateId = getDimCfgListByTemplateId(templateId);
        // Early exit keeps the result an empty set when the template has no configuration at all.
        if(CollectionUtils.isEmpty(dimCfgListByTemplateId)){
            return result;
        }
        for (ApplyTemplateDimCfgEntity applyTemplateDimCfgEntity : dimCfgListByTemplateId) {
            if(StringUtils.equals(applyTemplateDimCfgEntity.getUsetype(), DimUseTypeEnum.STATISTICS.getValue())){
                // Collecting into a set removes duplicate dimension numbers if the same dimension
                // is configured twice as statistics.
                result.add(applyTemplateDimCfgEntity.getDimnum());
            }
        }
        return result;
    }

    /**
     * 获取统计维度
     * @param templateIds
     * @return
     */
    public Map<Long,List<String>> getStatisticsDimCfg(List<Long> templateIds){
        Map<Long,List<String>> result = new HashMap<>(16);
        Map<Long, List<ApplyTemplateDimCfgEntity>> dimCfgListByTemplateIds = getDimCfgListByTemplateIds(templateIds);
        // No rows for any of the templates gives an empty map.
        if(dimCfgListByTemplateIds.size() == 0){
            return result;
        }
        for (Map.Entry<Long, List<ApplyTemplateDimCfgEntity>> dimCfgListByTemplateId : dimCfgListByTemplateIds.entrySet()) {
            Long templateId = dimCfgListByTemplateId.getKey();
            List<ApplyTemplateDimCfgEntity> applyTemplateDimCfgEntities = dimCfgListByTemplateId.getValue();
            // A fresh set per template deduplicates dimension numbers before they are copied into
            // the list.
            Set<String> dimCfgSet = new HashSet<>(16);
            for (ApplyTemplateDimCfgEntity applyTemplateDimCfgEntity : applyTemplateDimCfgEntities) {
                if(StringUtils.equals(applyTemplateDimCfgEntity.getUsetype(), DimUseTypeEnum.STATISTICS.getValue())){
                    dimCfgSet.add(applyTemplateDimCfgEntity.getDimnum());
                }
            }
            // Every template that has any config row gets an entry, even when none of its rows is
            // statistics (then the list is empty); list order follows the HashSet and is not
            // stable.
            result.put(templateId, new ArrayList<>(dimCfgSet));
        }
        return result;
    }

    /**
     * 保存初始化配置
     * @param templateId
     * @param cfg
     */
    public void saveDataInitCfg(long templateId,ApplyTemplateDataInitCfgEntity cfg) {
        QFilter filter = new QFilter("applytemplateid","=",templateId);
        DynamicObject data = null;
        // Upsert: an existing row for the template is reused, otherwise a new one is created; if
        // several rows exist only the first is written.
        DynamicObject[] datas = BusinessDataServiceHelper.load("eb_applytemplate_dataicfg",
                "id,creator,modifier,createdate,modifydate,applytemplateid,configdata_tag", filter.toArray());
        if(datas.length == 0){
            data = BusinessDataServiceHelper.newDynamicObject("eb_applytemplate_dataicfg");
        }else{
            data = datas[0];
        }
        RequestContext requestContext = RequestContext.get();
        long currUserId = requestContext.getCurrUserId();
        data.set("applytemplateid",templateId);
        data.set("configdata_tag",SerializationUtils.toJsonString(cfg));
        // Creator and create date are overwritten on every save along with the modifier fields, so
        // after any save they reflect the latest call rather than the first.
        data.set("creator",currUserId);
        data.set("modifier",currUserId);
        data.set("createdate",TimeServiceHelper.now());
        data.set("modifydate",TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{data});
    }

    /**
     * 按模板当前的列更新初始化配置
     * @param templateId
     */
    public void updateDataInitCfg(long templateId) {
        // Keeps the saved init config consistent with the template's current columns; it returns
        // without writing when no config row exists, the JSON is empty, or both saved lists are
        // already empty.
        QFilter filter = new QFilter("applytemplateid","=",templateId);
        DynamicObject data = null;
        DynamicObject[] datas = BusinessDataServiceHelper.load("eb_applytemplate_dataicfg",
                "id,creator,modifier,createdate,modifydate,applytemplateid,configdata_tag", filter.toArray());
        if(datas.length == 0){
            return;
        }
        data = datas[0];
        String configdataTag = data.getString("configdata_tag");
        if(StringUtils.isNotEmpty(configdataTag)){
            ApplyTemplateDataInitCfgEntity cfg = SerializationUtils.fromJsonString(configdataTag, ApplyTemplateDataInitCfgEntity.class);
            // Nothing to prune, so the template load is skipped.
            if(cfg.getDimIds().isEmpty() && cfg.getColumnKeys().isEmpty()){
                return;
            }
            DynamicObject[] templateData = BusinessDataServiceHelper.load("eb_applytemplate",
                    "id,name,number,amountunit,dataset_id,createtime,cachedata_tag,entrycfgjson_tag",
                    new QFilter[]{new QFilter("id", "=", templateId)});
            if(templateData != null && templateData.length>0){
                DynamicObject templateDatum = templateData[0];
                ColumnList columnList = ApplyTemplateUtils.getEntrycfgByApplyTemplate(templateDatum);
                Collection<BaseColumn> columns = columnList.getColumns();
                // Only columns whose category is "h" are considered; entries pointing at columns
                // of other categories are removed below.
                List<BaseColumn> main_collect = columns.stream()
                        .filter(ee -> "h".equals(ee.getCategory()))
                        .collect(Collectors.toList());
                List<String> dimensionDataKeys = new ArrayList<>(16);
                List<Long> dimensionIds = new ArrayList<>(16);
                for (BaseColumn baseColumn : main_collect) {
                    // Dimension data columns contribute their key, row dimension columns their
                    // dimension id; the continue keeps one column from being counted under both
                    // lists.
                    if(baseColumn instanceof DimensionDataColumn){
                        dimensionDataKeys.add(baseColumn.getKey());
                        continue;
                    }
                    if(baseColumn instanceof RowDimensionColumn){
                        RowDimensionColumn rowDimensionColumn = (RowDimensionColumn) baseColumn;
                        dimensionIds.add(rowDimensionColumn.getDimensionId());
                    }
                }
                // retainAll keeps only saved entries still present on the template, e.g. saved
                // keys [a, b] against current keys [b, c] leave [b]; dimension ids are pruned the
                // same way.
                cfg.getColumnKeys().retainAll(dimensionDataKeys);
                cfg.getDimIds().retainAll(dimensionIds);
                RequestContext requestContext = RequestContext.get();
                long currUserId = requestContext.getCurrUserId();
                // The row is rewritten even when pruning removed nothing, again replacing creator
                // and create date with the current user and time.
                data.set("configdata_tag",SerializationUtils.toJsonString(cfg));
                data.set("creator",currUserId);
                data.set("modifier",currUserId);
                data.set("createdate",TimeServiceHelper.now());
                data.set("modifydate",TimeServiceHelper.now());
                SaveServiceHelper.save(new DynamicObject[]{data});
            }
        }
    }

    /**
     * 获取初始化配置
     * @param templateId
     * @return
     */
    public ApplyTemplateDataInitCfgEntity getApplyTemplateDataInitCfgEntity(long templateId) {
        QFilter filter = new QFilter("applytemplateid","=",templateId);
        DynamicObject[] datas = BusinessDataServiceHelper.load("eb_applytemplate_dataicfg",
                "id,creator,modifier,createdate,modifydate,applytemplateid,configdata_tag", filter.toArray());
        if(datas.length == 0){
            // With no stored row the caller gets a default-constructed config instead of null.
            return new ApplyTemplateDataInitCfgEntity();
        }
        DynamicObject data = datas[0];
        String configdataTag = data.getString("configdata_tag");
        return SerializationUtils.fromJsonString(configdataTag, ApplyTemplateDataInitCfgEntity.class);
    }
}
