/*
 * Creates, at most once per model, a preset annual-budget business model record that links the
 * given application scenarios and the model's preset dimensions. presetData first asks
 * isExistPreset whether a record with the fixed number AunnalBudget already exists for the model.
 * It then calls getPresetDimensionIds, which returns the dimension ids and fills a shared
 * id-to-number map. That map decides which dimension rows also receive a view group or a view.
 * queryByNumber reads back that record's id, number, name and preset flag.
 */
package kd.epm.eb.business.dataset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.BizModelEnum;
import kd.epm.eb.common.enums.DataSetPresetDimEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.LanguageUtils;

public class BizModelPreset {

    /** 
     * 预置年度预算数据
     * @param modelId  模型id
     * @param ids      应用场景ids
     * @param viewMap  实体维度下的维度视图 dimId -> viewId
     * @param viewGroupMap 普通维度视图组 dimId->viewGroupId
     * @param isBgmdModelSave 为true时保存视图组，否则保存实体维度下的维度视图
     */
    public static void presetData(String modelId, List<Long> ids, Map<Long, Long> viewMap, Map<Long, Long> viewGroupMap, boolean isBgmdModelSave) {
         // Returns without saving when a record already exists or ids is null; an empty ids list
         // still saves a record with no scenario rows. modelId must parse as a long, or
         // Long.parseLong throws NumberFormatException.
         if(isExistPreset(modelId) || ids == null){
             return;
         }
        BizModelEnum bizModelEnum = BizModelEnum.AUNNALBUDGET;
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_businessmodel");
        dynamicObject.set("number", bizModelEnum.getNumber());
        dynamicObject.set("name", LanguageUtils.getLocaleValue(bizModelEnum.getCnName(),  bizModelEnum.getNameKey().getResourceID(), "epm-eb-common"));
        dynamicObject.set("model",Long.parseLong(modelId));
        dynamicObject.set("creater",UserUtils.getUserId());
        dynamicObject.set("createdate", TimeServiceHelper.now());
        dynamicObject.set("modifier",UserUtils.getUserId());
        dynamicObject.set("modifydate", TimeServiceHelper.now());
        dynamicObject.set("issyspreset", bizModelEnum.getIsSysPreset());
        DynamicObjectCollection appscenarios = dynamicObject.getDynamicObjectCollection("scenarioentry");
        for(Long id : ids){
            DynamicObject row = appscenarios.addNew();
            // Each scenario row holds a reference object that carries only the id of an
            // application scenario.
            DynamicObject appscenario = BusinessDataServiceHelper.newDynamicObject("eb_applicationscenario");
            appscenario.set("id", id);
            row.set("appscenario", appscenario);
        }
        DynamicObjectCollection viewEntry = dynamicObject.getDynamicObjectCollection("viewentry");
        Map<Long, String> dimNumberMap = new HashMap<>(16);
        // The call fills dimNumberMap as a side effect, and the loop below reads it to test each
        // dimension's number.
        List<Long> dimIds = getPresetDimensionIds(modelId, dimNumberMap);
        for (Long id : dimIds){
            DynamicObject row = viewEntry.addNew();
            DynamicObject dimension = BusinessDataServiceHelper.newDynamicObject("epm_dimension");
            dimension.set("id", id);
            row.set("dimension", dimension);
            // Only the map for the chosen branch is read. With isBgmdModelSave true, a row gets a
            // view group when viewGroupMap has its id and SysDimensionEnum.dimHasView accepts its
            // number. Otherwise only the Entity dimension row can get a view from viewMap. Rows
            // that fail these tests keep just the dimension reference.
            if(isBgmdModelSave){
                if(viewGroupMap.containsKey(id) && dimNumberMap.get(id) != null && SysDimensionEnum.dimHasView(dimNumberMap.get(id))){
                    DynamicObject viewGroup = BusinessDataServiceHelper.newDynamicObject("eb_dimensionview_group");
                    viewGroup.set("id", viewGroupMap.get(id));
                    row.set("viewgroup", viewGroup);
                }
            } else {
                if(viewMap.containsKey(id) && dimNumberMap.get(id) != null && SysDimensionEnum.Entity.getNumber().equals(dimNumberMap.get(id))){
                    DynamicObject view = BusinessDataServiceHelper.newDynamicObject("eb_dimensionview");
                    view.set("id", viewMap.get(id));
                    row.set("view", view);
                }
            }

        }
        // The header and both entry collections are written in one save call.
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});

   }

   /**
    * True when a business model with number AunnalBudget exists for the model; presetData uses it
    * as its once-only guard.
    */
   public static boolean isExistPreset(String modelId){
       QFilter qFilter = new QFilter("model", "=", Long.parseLong(modelId));
       QFilter qFilter1 = new QFilter("number", "=", "AunnalBudget");
       return QueryServiceHelper.exists("eb_businessmodel", new QFilter[]{qFilter, qFilter1});
   }

    public static DynamicObject queryByNumber(String modelId){
        QFilter qFilter = new QFilter("model", "=", Long.parseLong(modelId));
        QFilter qFilter1 = new QFilter("number", "=", "AunnalBudget");
        return QueryServiceHelper.queryOne("eb_businessmodel", "id,number,name,issyspreset", new QFilter[]{qFilter, qFilter1});
    }

    /**
     * Queries the model's dimensions whose numbers are in DataSetPresetDimEnum.getAllNumber,
     * sorted by dseq ascending, so the returned ids and the rows built from them follow that
     * order. Each id is also put into the caller's dimNumberMap with its number. No match yields
     * an empty list and leaves the map unchanged.
     */
    public static List<Long> getPresetDimensionIds(String modelId, Map<Long, String> dimNumberMap){
        List<Long> list = new ArrayList<>(16);
        List<String> dimensionNumber = new ArrayList<>(16);
        dimensionNumber.addAll(DataSetPresetDimEnum.getAllNumber());
        QFilter modelQf = new QFilter("model", "=", Long.parseLong(modelId));
        QFilter qFilter = new QFilter("number", "in", dimensionNumber);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epm_dimension", "id,number", new QFilter[]{modelQf, qFilter}, "dseq asc");
        if(dynamicObjects != null && dynamicObjects.size() > 0){
            for(DynamicObject dynamicObject : dynamicObjects){
                list.add(dynamicObject.getLong("id"));
                dimNumberMap.put(dynamicObject.getLong("id"), dynamicObject.getString("number"));
            }
        }
        return list;
    }

}
