/*
 * Creates one view group per DimensionViewGroupEnum entry for a model, then assigns every view of
 * the model to the group whose default view it is. DimensionViewPreset.getDimensionIdMap resolves
 * the dimension ids. viewMap is read as dimension id to preset view id, the shape
 * DimensionViewPreset.presetData returns. Returns dimension id to new group id.
 */
package kd.epm.eb.business.DimensionView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.DimensionViewGroupEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.LanguageUtils;

public class DimensionViewGroupPreset {
    /**
     * @param viewMap  预制视图id
     */
    public static Map<Long, Long> presetData(String modelId, Map<Long, Long> viewMap){
        // Stays empty when modelId is empty or the model has none of the enum's dimensions;
        // nothing is saved in those cases.
        Map<Long, Long> idMap = new HashMap<>(16);
        if(StringUtils.isEmpty(modelId)){
            return idMap;
        }
        List<DimensionViewGroupEnum> list = DimensionViewGroupEnum.getAll();
        List<DynamicObject> save = new ArrayList<>(list.size());
        
        Map<String, Long> dimMap = DimensionViewPreset.getDimensionIdMap(modelId);
        if(dimMap.size() == 0){
            return idMap;
        }

        Map<Long, Long> viewViewGroupMap = new HashMap<>(16);

        for(DimensionViewGroupEnum dimensionViewGroupEnum : list){
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_dimensionview_group");

            long id = GlobalIdUtil.genGlobalLongId();
            String dimensionNumber = dimensionViewGroupEnum.getDimensionNumber();


            dynamicObject.set("id", id);
            dynamicObject.set("number", dimensionViewGroupEnum.getNumber());
            dynamicObject.set("name", LanguageUtils.getLocaleValue(dimensionViewGroupEnum.getCnName(), dimensionViewGroupEnum.getNameKey().getResourceID(),"epm-eb-common"));
            dynamicObject.set("type", "1"); //默认-1

            // Two-step lookup: dimension number to dimension id through dimMap, then dimension id
            // to view id through viewMap. A missing dimension or view leaves defaultview null.
            Long defaultView = viewMap.get(dimMap.get(dimensionNumber));
            dynamicObject.set("defaultview", defaultView);
            dynamicObject.set("description", "");
            dynamicObject.set("model", modelId);

            dynamicObject.set("creater", UserUtils.getUserId());
            dynamicObject.set("createdate", TimeServiceHelper.now());
            dynamicObject.set("modifier", UserUtils.getUserId());
            dynamicObject.set("modifydate", TimeServiceHelper.now());
            dynamicObject.set("dimension", dimMap.get(dimensionNumber));
            dynamicObject.set("source", "1");
            dynamicObject.set("parent", 0L);

            // If two enum entries share a dimension, the later group id overwrites the earlier one
            // here.
            idMap.put(dimMap.get(dimensionNumber), id);
            // Keyed by view id so the update loop below can find each view's group. A null default
            // view becomes a null key.
            viewViewGroupMap.put(defaultView, id);

            save.add(dynamicObject);
        }

        SaveServiceHelper.save(save.toArray(new DynamicObject[0]));

        //更新视图分组
        QFBuilder qfBuilder = new QFBuilder("model", "=", IDUtils.toLong(modelId));
        // Loads every view of the model, not only the ones this preset created.
        DynamicObject[] views = BusinessDataServiceHelper.load("eb_dimensionview","id, viewgroup",qfBuilder.toArray());

        if(views.length > 0){
            for(DynamicObject view : views){
                // A view that is no new group's default view gets null from the map.
                view.set("viewgroup",viewViewGroupMap.get(view.getLong("id")));
            }
            SaveServiceHelper.save(views);
        }

        return idMap;
    }
}
