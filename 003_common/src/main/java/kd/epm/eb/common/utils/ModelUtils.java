/*
 * Loads budget-model records from cache and classifies them by report type. getModel for one id
 * reads epm_model first and falls back to bcm_model. The set version reverses that order: it reads
 * bcm_model first and queries epm_model only for ids still missing, wrapping each record in a
 * BizModel. The is*Model checks each load the id and reporttype and compare it against one or two
 * ApplicationTypeEnum codes. They return false for ids that IDUtils.isNull flags and for missing
 * records.
 */
package kd.epm.eb.common.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.model.BizModel;
import kd.sdk.annotation.SdkDeprecated;

public class ModelUtils {
    /**
     * Field list used for the cached loads; the bcm_model fallback in getModel(Long) loads without
     * it.
     */
    public static final String FIELDS = "id, name, number, shownumber, reporttype, creator.id, creator.name, datasource,version";

    public static BizModel getBizModel(Long modelId){
        // Wraps the record found by getModel(Long) in a BizModel.
        return new BizModel(getModel(modelId));
    }

    @SdkDeprecated
    public static DynamicObject getModel(Long modelId) {
        // An id of 0 is rejected with a KDBizException before any lookup.
        if(modelId == 0){
            throw new KDBizException("model id is null.");
        }
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("id", "=", modelId));
        QFilter[] filters = builder.toArrays();
        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache("epm_model", FIELDS, filters);
        // When epm_model has no row, this tries bcm_model with its default fields, so the result
        // may still be null.
        if(object == null){
            object = BusinessDataServiceHelper.loadSingleFromCache("bcm_model", filters);
        }
        return object;
    }

    public static Map<Long, BizModel> getModel(Set<Long> modelIds) {
        // A null or empty id set is rejected before any load.
        if(modelIds == null || modelIds.isEmpty()){
            throw new KDBizException("model id is null.");
        }
        Map<Long, BizModel> bizModelMap = new HashMap<>();

        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("id", "in", modelIds));
        // Example: for ids {1,2,3} with only 1 found in bcm_model, the map holds 1 and ids {2,3}
        // are looked up in epm_model below.
        Map<Object, DynamicObject> models = BusinessDataServiceHelper.loadFromCache("bcm_model", FIELDS, builder.toArrays());
        models.values().forEach(model->bizModelMap.put(model.getLong("id"), new BizModel(model)));

        // The second query runs only when fewer models were found than ids were requested.
        if(bizModelMap.size() < modelIds.size()){
            Set<Long> tmpModelIds = new HashSet<>(modelIds.size());
            tmpModelIds.addAll(modelIds);
            tmpModelIds.removeAll(models.keySet());

            if(!tmpModelIds.isEmpty()){
                // The builder is cleared and reused, so the second query filters on the missing
                // ids alone. Its results are added to the same map.
                builder.clear();
                builder.add(new QFilter("id", "in", tmpModelIds));
                models = BusinessDataServiceHelper.loadFromCache("epm_model", FIELDS, builder.toArrays());
                models.values().forEach(model->bizModelMap.put(model.getLong("id"), new BizModel(model)));
            }
        }
        return bizModelMap;
    }

    public static String getDetailedPeriod(Long modelid){
        // Granularity is checked in order month, quarter, half-year, giving "1", "2" or "3"; with
        // none set the result is null. Example: with both month and quarter true the result is
        // "1".
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_model","id,isdetailtomonth,isdetailtoqrt,isdetailtohalfyear", new QFilter("id","=",modelid).toArray());

        String periodType = null;
        if(dynamicObject.getBoolean("isdetailtomonth")){
            periodType = "1";
        }else if(dynamicObject.getBoolean("isdetailtoqrt")){
            periodType = "2";
        }else if(dynamicObject.getBoolean("isdetailtohalfyear")){
            periodType = "3";
        }

        return periodType;
    }

    public static void updateDataSourceState() {}

    public static boolean isBgModel(Long modelId) {
        // An id that IDUtils.isNull flags returns false without loading the model.
        if (IDUtils.isNull(modelId)) {
            return false;
        }
        DynamicObject modelObj = BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model", "id,reporttype");
        if (modelObj != null) {
            String reportType = modelObj.getString("reporttype");
            return ApplicationTypeEnum.BG.getIndex().equals(reportType);
        }
        return false;
    }

    /**
     * Same check pattern as isBgModel, matched against the BGMD code.
     */
    public static boolean isBgMdModel(Long modelId) {
        if (IDUtils.isNull(modelId)) {
            return false;
        }
        DynamicObject modelObj = BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model", "id,reporttype");
        if (modelObj != null) {
            String reportType = modelObj.getString("reporttype");
            return ApplicationTypeEnum.BGMD.getIndex().equals(reportType);
        }
        return false;
    }

    /**
     * True when the reporttype is either the BG or the EB code.
     */
    public static boolean isEbOrBgModel(Long modelId) {
        if (IDUtils.isNull(modelId)) {
            return false;
        }
        DynamicObject modelObj = BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model", "id,reporttype");
        if (modelObj != null) {
            String reportType = modelObj.getString("reporttype");
            return ApplicationTypeEnum.BG.getIndex().equals(reportType) || ApplicationTypeEnum.EB.getIndex().equals(reportType);
        }
        return false;
    }

    /**
     * Same check pattern, matched only against the EB code.
     */
    public static boolean isEbModel(Long modelId) {
        if (IDUtils.isNull(modelId)) {
            return false;
        }
        DynamicObject modelObj = BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model", "id,reporttype");
        if (modelObj != null) {
            String reportType = modelObj.getString("reporttype");
            return ApplicationTypeEnum.EB.getIndex().equals(reportType);
        }
        return false;
    }
}
