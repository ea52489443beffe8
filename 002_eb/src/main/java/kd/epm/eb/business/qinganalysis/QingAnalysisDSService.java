/*
 * Loads, saves, copies, deletes and pre-publish checks records of the eb_qinganalysisds entity,
 * converting between stored DynamicObject rows and QingAnalysisDS models. Saving and deleting also
 * update the data source's variable configuration through QingAnalysisDSVarService inside one
 * TX.required block, which is marked for rollback on any failure. Loading parses the JSON "data"
 * column into a DsDataModel and refreshes member names from the model cache. publishCheck runs
 * load, the variable check, the field check and a row-count query in that order. It returns null
 * after showing a tip when a check fails.
 */
package kd.epm.eb.business.qinganalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.qinganalysis.entity.QingAnalysisDS;
import kd.epm.eb.business.qinganalysis.entity.QingAnalysisDSVar;
import kd.epm.eb.business.qinganalysis.model.DimMemberDto;
import kd.epm.eb.business.qinganalysis.model.DimensionDto;
import kd.epm.eb.business.qinganalysis.model.DsDataModel;
import kd.epm.eb.business.qinganalysis.model.ValueFieldConfigDto;
import kd.epm.eb.business.qinganalysis.processor.DataProviderProcessor;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class QingAnalysisDSService {
    private static final Log log = LogFactory.getLog(QingAnalysisDSQuery.class);
    private static final String ENTITY_NAME = "eb_qinganalysisds";

    /**
     * Holder idiom: the JVM creates the single instance when this nested class is first used,
     * which happens on the first getInstance call.
     */
    private static class InnerClass{
        private static final QingAnalysisDSService instance = new QingAnalysisDSService();
    }
    public static QingAnalysisDSService getInstance(){
        return InnerClass.instance;
    }
    private QingAnalysisDSService(){}

    /**
     * Throws a localized KDBizException when no row has this id, so callers never get a null
     * model.
     */
    public QingAnalysisDS load(Long id) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
        if(dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("数据不存在。", "QingAnalysisDSService_1", "epm-eb-business", new Object[0]));
        }
        return transToModel(dynamicObject);
    }

    /**
     * Lightweight read of just id and status for the given ids, without building full models.
     */
    public DynamicObjectCollection queryStatus(List<Long> ids) {
        String selectFields = "id, status";
        QFilter qFilter = new QFilter("id", "in", ids);
        return QueryServiceHelper.query(ENTITY_NAME, selectFields, new QFilter[] { qFilter });
    }

    /**
     * Returns the record id, which packageDynamicObject has already filled in, including a freshly
     * generated one for new records.
     */
    public long save(QingAnalysisDS model) {
        DynamicObject dynamicObject = packageDynamicObject(model);
        // Read before saving because packageDynamicObject has already written the final id into
        // the object.
        long qingDsId = dynamicObject.getLong("id");
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
                // Collects every dimension used by the data model (text, hidden and each
                // value-field config) so the variable service can store its variable rows for this
                // data source.
                List<DimensionDto> dtoList = new ArrayList<>(20);
                if (model.getDataModel() != null) {
                dtoList.addAll(model.getDataModel().getTextFields());
                dtoList.addAll(model.getDataModel().getHideFields());
                model.getDataModel().getValueFieldConf().forEach(valueField -> dtoList.addAll(valueField.getDims()));
                }
                QingAnalysisDSVarService.getInstance().save(model.getModelId(), qingDsId, dtoList);
            }catch (Throwable e) {
                log.error(e.getMessage(), e);
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
        return qingDsId;
    }

    public void delete(List<Long> ids) {
        try (TXHandle tx = TX.required()) {
            try {
                // Each id is loaded first only to find its model id, which the variable service
                // needs; ids with no row are skipped here but are still included in the bulk
                // delete below.
                ids.forEach((id) -> {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
                    if(dynamicObject==null){
                        return;
                    }
                    long modelId = dynamicObject.getDynamicObject("model").getLong("id");
                    QingAnalysisDSVarService.getInstance().delete(modelId, id);
                });

                // Rows are removed with one filter-based delete after all variable configs are
                // gone, all within the same transaction.
                DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[] {new QFilter("id", "in", ids)});
            } catch (Throwable e) {
                log.error(e.getMessage(), e);
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Loads only the fields being changed and stamps the current user and server time as modifier
     * and modify date on each loaded row.
     */
    public void updateStatus(QingAnalysisDSConstants.Status status, List<Long> pkIds) {
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        DynamicObject[] objs =
                BusinessDataServiceHelper.load(ENTITY_NAME, "id,status,modifier,modifydate", new QFilter[] {new QFilter("id", "in", pkIds)});
        for (DynamicObject obj : objs) {
            obj.set("status", status.getValue());
            obj.set("modifier", currUserId);
            obj.set("modifydate", now);
        }
        SaveServiceHelper.save(objs);
    }

    /**
     * Builds a new record from an existing one, gives it a fresh name, number and status, and
     * stores it through save; returns the new id.
     */
    public long copy(Long id) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
        if(dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("数据不存在。", "QingAnalysisDSService_1", "epm-eb-business", new Object[0]));
        }
        QingAnalysisDS model = transToModel(dynamicObject);
        QingAnalysisDS newModel = new QingAnalysisDS();
        try {
            // BeanUtils.copyProperties takes the destination first, so all readable properties of
            // the loaded model, including the parsed data model, go onto newModel.
            BeanUtils.copyProperties(newModel, model);
        } catch (IllegalAccessException | InvocationTargetException e) {
            log.error(e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }
        RequestContext requestContext = RequestContext.get();
        Date now = TimeServiceHelper.now();
        ILocaleString nameCopy = model.getName();
        // Each locale's name gets "copy" appended; values longer than 46 characters are first cut
        // to 46, so a 60-character name becomes 46 characters plus "copy", 50 in total.
        for (Map.Entry<String,String> entry : nameCopy.entrySet()){
            if (entry.getValue()!=null && entry.getValue().length()>46){
                nameCopy.setItem(entry.getKey(), entry.getValue().substring(0,46)+"copy");
            }else {
                nameCopy.setItem(entry.getKey(), entry.getValue()+"copy");
            }
        }
        // The id is set to 0 before save; packageDynamicObject checks it with IDUtils.isNull to
        // choose between creating a row and loading an existing one.
        newModel.setId(0L);
        newModel.setName(nameCopy);
        // The number is made distinct by the current millisecond timestamp.
        newModel.setNumber("QingAnalysisDS-" + System.currentTimeMillis());
        // 初始化状态
        newModel.setStatus(QingAnalysisDSConstants.Status.SAVE.getValue());
        newModel.setCreatorId(requestContext.getCurrUserId());
        newModel.setCreateTime(now);

        newModel.setModifierId(requestContext.getCurrUserId());
        newModel.setModifyTime(now);
        return save(newModel);
    }

    /**
     * The model, bizmodel and modifier references are dereferenced without null checks, so rows
     * must have them set; a missing dataset is reported with its own message.
     */
    public QingAnalysisDS transToModel(DynamicObject dynamicObject) {
        QingAnalysisDS model = new QingAnalysisDS();
        model.setId(dynamicObject.getLong("id"));
        model.setNumber(dynamicObject.getString("number"));
        model.setName(dynamicObject.getLocaleString("name"));
        // 状态
        model.setStatus(dynamicObject.getString("status"));
        model.setModelId(dynamicObject.getDynamicObject("model").getLong("id"));
        model.setBizModelId(dynamicObject.getDynamicObject("bizmodel").getLong("id"));
        DynamicObject dataset = dynamicObject.getDynamicObject("dataset");
        if (dataset==null){
            throw new KDBizException(ResManager.loadKDString("数据集不存在，请删除重新配置。", "QingAnalysisDSService_9", "epm-eb-business", new Object[0]));
        }
        model.setDataset(dataset.getLong("id"));
        // 文本字段
        model.setTextField(dynamicObject.getString("textfield"));
        // 数值字段
        model.setValueField(dynamicObject.getString("valuefield"));
        model.setData(dynamicObject.getString("data"));
        // 自动过滤空值
        model.setFilterEmpty(dynamicObject.getBoolean("filterempty"));
        // 静态数据类型
        model.setBpFieldType(dynamicObject.getString("bpfieldtype"));
        model.setModifierId(dynamicObject.getDynamicObject("modifier").getLong("id"));
        model.setModifyTime(dynamicObject.getDate("modifydate"));
        // 设置数据模型
        setDataModel(model);
        return model;
    }

    /**
     * When data is blank the model keeps no DsDataModel, which later callers such as publishCheck
     * then receive.
     */
    private void setDataModel(QingAnalysisDS model) {
        if (model == null) {
            return;
        }
        if(StringUtils.isNotBlank(model.getData())) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model.getModelId());
            DsDataModel dataModel = JSON.parseObject(model.getData(), DsDataModel.class);
            // 视图名称
            Map<String, Long> viewMap = getDimensionViewMap(dataModel);
            //隐藏字段
            List<DimensionDto> hideFields = dataModel.getHideFields();
            resetMemberName(modelCacheHelper, viewMap, hideFields);
            //文本字段
            List<DimensionDto> textFields = dataModel.getTextFields();
            resetMemberName(modelCacheHelper, viewMap, textFields);
            //组成数值的字段
            List<ValueFieldConfigDto> valueFieldConf = dataModel.getValueFieldConf();
            // Value-field configs are optional here; each config's dimensions get the same
            // member-name refresh as hidden and text fields.
            if (CollectionUtils.isNotEmpty(valueFieldConf)) {
                for (ValueFieldConfigDto valueFieldConfigDto : valueFieldConf) {
                    List<DimensionDto> dims = valueFieldConfigDto.getDims();
                    resetMemberName(modelCacheHelper, viewMap, dims);
                }
            }
            model.setDataModel(dataModel);
        }
    }

    /**
     * 获取维度视图
     */
    public Map<String, Long> getDimensionViewMap(DsDataModel dataModel) {
        if (dataModel==null) {
            return Collections.emptyMap();
        }
        JSONObject dimensionViews = dataModel.getDimensionViews();
        Map<String, Long> viewMap = Maps.newHashMapWithExpectedSize(dimensionViews.size());
        for (Map.Entry<String, Object> view : dataModel.getDimensionViews().entrySet()) {
            viewMap.put(view.getKey(), IDUtils.toLong(view.getValue()));
        }
        return viewMap;
    }

    /**
     * 设置成员名称
     */
    private void resetMemberName(IModelCacheHelper modelCacheHelper, Map<String, Long> viewMap, List<DimensionDto> dimensionDtos) {
        if (CollectionUtils.isNotEmpty(dimensionDtos)) {
            for (DimensionDto dimensionDto : dimensionDtos) {
                String dimNumber = dimensionDto.getDimNumber();
                // Dimensions without an entry in the view map are looked up with view id 0.
                Long viewId = viewMap.getOrDefault(dimNumber, 0L);
                List<DimMemberDto> members = dimensionDto.getMembers();
                // Dimensions without members are skipped, leaving them as they were.
                if (CollectionUtils.isEmpty(members)) continue;
                for (DimMemberDto memberDto : members) {
                    Member member = modelCacheHelper.getMember(dimNumber, viewId, memberDto.getNumber());
                    //跨模型多余的纬度成员有可能为null
                    if (member == null) continue;
                    memberDto.setName(member.getName());
                }
            }
        }
    }

    /**
     * New models get a generated global id and creator, create date and initial status; existing
     * ones are reloaded by id and then overwritten field by field.
     */
    private DynamicObject packageDynamicObject(QingAnalysisDS model) {
        Long id = model.getId();
        DynamicObject dynamicObject;
        if(IDUtils.isNull(id)) {
            id = GlobalIdUtil.genGlobalLongId();
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            // 创建人
            dynamicObject.set("creater", model.getCreatorId());
            // 创建时间
            dynamicObject.set("createdate", model.getCreateTime());
            // 初始数据源状态
            dynamicObject.set("status", model.getStatus());
        } else {
            dynamicObject = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
        }
        // Only the load path can leave this null, meaning the id given no longer exists.
        if(dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("数据源不存在，保存失败。", "QingAnalysisDSService_0", "epm-eb-business", new Object[0]));
        }
        // Set on both paths so the generated id reaches the new object and the caller can read it
        // back.
        dynamicObject.set("id", id);
        // 编码
        dynamicObject.set("number", model.getNumber());
        // 名称
        dynamicObject.set("name", model.getName());
        // 状态
        dynamicObject.set("status", model.getStatus());
        // 模型
        dynamicObject.set("model", model.getModelId());
        // 业务模型
        dynamicObject.set("bizmodel", model.getBizModelId());
        // 数据集
        dynamicObject.set("dataset", model.getDataset());
        // 文本字段
        dynamicObject.set("textfield", model.getTextField());
        // 数值字段
        dynamicObject.set("valuefield", model.getValueField());
        dynamicObject.set("data", model.getData());
        // 自动过滤空值
        dynamicObject.set("filterempty", model.getFilterEmpty());
        // 静态数据类型
        dynamicObject.set("bpfieldtype", model.getBpFieldType());

        dynamicObject.set("modifier", model.getModifierId());
        dynamicObject.set("modifydate", model.getModifyTime());
        return dynamicObject;
    }

    /**
     * 发布检查
     */
    public DsDataModel publishCheck(long id, IFormView view) {
        QingAnalysisDS qingAnalysisDS = this.load(id);
        DsDataModel dataModel = qingAnalysisDS.getDataModel();
        // Variables are checked before fields; that check throws rather than returning false, so
        // this branch only returns null if it ever returns false.
        if (!checkVariableIsComplete(qingAnalysisDS.getModelId(), id, view)) {
            return null;
        }
        dataModel = checkFieldIsComplete(qingAnalysisDS.getModelId(), dataModel, view);
        if (dataModel != null) {
            try {
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(qingAnalysisDS.getModelId());
                DataProviderProcessor processor = new DataProviderProcessor(qingAnalysisDS);
                // Page arguments of 0 and 0 are passed because only the total count and the
                // member-existence check are used here.
                QingAnalysisDSQuery qingAnalysisDSQuery = new QingAnalysisDSQuery(dataModel, modelCache, qingAnalysisDS.getDataset(), processor, 0, 0);
                long totalCount = qingAnalysisDSQuery.getTotalCount();
                qingAnalysisDSQuery.checkMemberIsExits();
                // The row limit comes from the system property qing_analysis_ds_max_data_count,
                // default 10000000, and is parsed as an int.
                String maxDataCount = System.getProperty("qing_analysis_ds_max_data_count", "10000000");
                if (totalCount > Integer.parseInt(maxDataCount)) {
                    view.showTipNotification(ResManager.loadResFormat("数据量超过“%1”，请缩小文本字段配置的范围。", "QingAnalysisDSService_8", "epm-eb-business", new Object[] {maxDataCount}));
                    return null;
                }
            }catch (Exception e){
                log.error(e.getMessage(),e);
                // Errors are prefixed with the data source name so the user can tell which data
                // source failed.
                throw new KDBizException(qingAnalysisDS.getName().toString()+":"+e.getMessage());
            }
        }
        return dataModel;
    }

    /**
     * 字段配置是否完整
     */
    public DsDataModel checkFieldIsComplete(long modelId, DsDataModel dataModel, IFormView view) {
        // The model cache is used only to turn a dimension number into its display name for the
        // tips.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        List<DimensionDto> hideFields = dataModel.getHideFields();
        for (DimensionDto d : hideFields) {
            if (CollectionUtils.isEmpty(d.getMembers())) {
                Dimension dimension = modelCache.getDimension(d.getDimNumber());
                view.showTipNotification(ResManager.loadResFormat("请指定%1维度成员。", "QingAnalysisDSService_2", "epm-eb-business", new Object[]{dimension.getName()}));
                return null;
            }
        }
        List<DimensionDto> textFields = dataModel.getTextFields();
        for (DimensionDto d : textFields) {
            if (CollectionUtils.isEmpty(d.getMembers())) {
                Dimension dimension = modelCache.getDimension(d.getDimNumber());
                view.showTipNotification(ResManager.loadResFormat("请指定%1维度成员。", "QingAnalysisDSService_2", "epm-eb-business", new Object[]{dimension.getName()}));
                return null;
            }
        }
        List<String> valueFields = dataModel.getValueFields();
        if(CollectionUtils.isEmpty(valueFields)) {
            view.showTipNotification(ResManager.loadKDString("组成数值字段维度至少有一个维度。", "QingAnalysisDSService_3", "epm-eb-business", new Object[0]));
            return null;
        }
        List<ValueFieldConfigDto> dtoList = dataModel.getValueFieldConf();
        if(CollectionUtils.isEmpty(dtoList)) {
            view.showTipNotification(ResManager.loadKDString("请配置数值字段。", "QingAnalysisDSService_4", "epm-eb-business", new Object[0]));
            return null;
        }
        // Only the first value-field config is checked; it must have exactly as many dimensions as
        // valueFields.
        ValueFieldConfigDto configDto = dtoList.get(0);
        if (configDto.getDims().size() != valueFields.size()) {
            view.showTipNotification(ResManager.loadKDString("请配置数值字段。", "QingAnalysisDSService_4", "epm-eb-business", new Object[0]));
            return null;
        }
        // Example: valueFields [Account, Period] with first-config dims [Account, Entity] pass the
        // size check (2 and 2), but Entity is not in valueFields, so the "complete the value field
        // configuration" tip is shown.
        for (DimensionDto dto : configDto.getDims()) {
            if (!valueFields.contains(dto.getDimNumber()) || CollectionUtils.isEmpty(dto.getMembers())) {
                view.showTipNotification(ResManager.loadKDString("请完善数值字段的配置。", "QingAnalysisDSService_5", "epm-eb-business", new Object[0]));
                return null;
            }
        }
        return dataModel;
    }

    /**
     * 变量配置是否完整
     */
    private boolean checkVariableIsComplete(long modelId, long qingDsId, IFormView view){
        List<QingAnalysisDSVar> varList = QingAnalysisDSVarService.getInstance().queryVarConf(modelId, qingDsId);
        if (CollectionUtils.isNotEmpty(varList)){
            Optional<QingAnalysisDSVar> optional = varList.stream().filter(var -> StringUtils.isEmpty(var.getVariableJson())).findAny();
            if(optional.isPresent()) {
                throw new KDBizException(ResManager.loadKDString("存在未赋值变量，请先于变量赋值中赋值后再进行发布。", "QingAnalysisDSService_11", "epm-eb-business", new Object[0]));
            }
        }
        return true;
    }

}
