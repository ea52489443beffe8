/*
 * Creates the preset views for a model's dimensions from DimensionViewEnum and points the
 * change-type members at their dimension's base view. getDimensionIdMap resolves the enum's
 * dimension numbers to ids for the model. presetData uses that map and returns dimension id to new
 * view id, which DimensionViewGroupPreset takes as its view map. setChangeTypePresetData works
 * separately on the change-type member tree, using the base view id from
 * DimensionViewServiceHelper.
 */
package kd.epm.eb.business.DimensionView;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.epm.eb.common.enums.DimensionViewEnum;
import kd.epm.eb.common.enums.dimensionEnums.ChangeTypeFormulaEnum;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.LanguageUtils;

public class DimensionViewPreset {

    public static Map<Long, Long> presetData(String modelId){
        Map<Long, Long> idMap = new HashMap<>(16);
        if(StringUtils.isEmpty(modelId)){
            return idMap;
        }
        List<DimensionViewEnum> list = DimensionViewEnum.getAll();
        List<DynamicObject> save = new ArrayList<>(list.size());
        // Holds only dimensions that exist in this model with a number named by the enum. If it is
        // empty, nothing is created.
        Map<String, Long> dimMap = getDimensionIdMap(modelId);

        if(dimMap.size() == 0){
            return idMap;
        }

        for(DimensionViewEnum dimensionViewEnum : list){
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_dimensionview");

            long id = GlobalIdUtil.genGlobalLongId();
            dynamicObject.set("id", id);
            dynamicObject.set("number", dimensionViewEnum.getNumber());
            dynamicObject.set("name", LanguageUtils.getLocaleValue(dimensionViewEnum.getCnName(), dimensionViewEnum.getNameKey().getResourceID(),"epm-eb-common"));
            dynamicObject.set("model", modelId);

            // A dimension number missing from dimMap sets dimension to null, but the view is still
            // saved.
            dynamicObject.set("dimension", dimMap.get(dimensionViewEnum.getDimensionNumber()));
            // Level 1, dseq 1, parent 0 and isleaf true make each view a single top-level leaf.
            // For an enum number "X", longnumber becomes "!X".
            dynamicObject.set("level", 1);
            dynamicObject.set("dseq", 1);
            dynamicObject.set("longnumber", "!" + dimensionViewEnum.getNumber());
            dynamicObject.set("isleaf", true);
            dynamicObject.set("source", dimensionViewEnum.getSource());
            dynamicObject.set("parent", 0L);
            dynamicObject.set("usage", "0");
            dynamicObject.set("baseview", 0L);

            dynamicObject.set("creater", UserUtils.getUserId());
            dynamicObject.set("createdate", TimeServiceHelper.now());
            dynamicObject.set("modifier", UserUtils.getUserId());
            dynamicObject.set("modifydate", TimeServiceHelper.now());
            dynamicObject.set("description", "");

            // Keyed by dimension id, so if several enum entries share a dimension, only the last
            // view id survives for it.
            idMap.put(dimMap.get(dimensionViewEnum.getDimensionNumber()), id);

            save.add(dynamicObject);
        }

        SaveServiceHelper.save(save.toArray(new DynamicObject[0]));

        return idMap;
    }


    /**
     * Maps dimension number to id, limited to the numbers in DimensionViewEnum. Rows come sorted
     * by dseq, and a repeated number would keep the last row's id.
     */
    public static Map<String, Long> getDimensionIdMap(String modelId){
        Map<String, Long> map = new HashMap<>(16);
        List<String> dimensionNumber = new ArrayList<>(10);

        List<DimensionViewEnum> viewEnums = DimensionViewEnum.getAll();
        for(DimensionViewEnum dimensionViewEnum : viewEnums){
            dimensionNumber.add(dimensionViewEnum.getDimensionNumber());
        }

        // Long.parseLong throws on a null or non-numeric id. presetData guards only the empty
        // string before this.
        QFilter modelQf = new QFilter("model", "=", Long.parseLong(modelId));
        QFilter qFilter = new QFilter("number", "in", dimensionNumber);

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epm_dimension", "id,number", new QFilter[]{modelQf, qFilter}, "dseq asc");
        if(dynamicObjects != null && dynamicObjects.size() > 0){
            for(DynamicObject dynamicObject : dynamicObjects){
                map.put(dynamicObject.getString("number"), dynamicObject.getLong("id"));
            }
        }
        return map;
    }

    /**
     * 指定变动类型成员当前期间分配和变动结余 的基础是指的预制视图
     */
    public static void setChangeTypePresetData(Long modelId){
        // Only these five change-type members of the model are updated.
        List<String> numbers = Arrays.asList("CurrentPeriod", "EndingBalance", "EBChanges", "Occupation", "Execute");
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("number", "in", numbers);

        DynamicObject[] members = BusinessDataServiceHelper.load("epm_changetypemembertree",
                "id,number,isPeriodDistribution,dimension.id,view,entryentity_formul,entryentity_formul.formulview,entryentity_formul.formula,entryentity_formul.formulaname",
                qfBuilder.toArray());
        if(members.length > 0){
            // One base view id, looked up from the first loaded member's dimension, is applied to
            // every member in the loop.
            long dimensionId = members[0].getLong("dimension.id");
            Long viewId = DimensionViewServiceHelper.getInstance().queryBaseViewId(modelId, dimensionId);

            for(DynamicObject member : members){
                String number = member.getString("number");

                // Only CurrentPeriod is flagged for period distribution.
                if("CurrentPeriod".equals(number)){
                    //是否期间分配
                    member.set("isPeriodDistribution", true);
                }

                //视图base 和 公式视图设置

                List<String> formulaData = ChangeTypeFormulaEnum.getFormulaData(number); //公式内容
                if(formulaData != null){
                    //设置公式视图
                    DynamicObjectCollection entryentity_formul = member.getDynamicObjectCollection("entryentity_formul");
                    DynamicObject object = entryentity_formul.addNew();
                    object.set("formulview", viewId);
                    object.set("formula", formulaData.get(0));
                    object.set("formulaname", formulaData.get(1));
                }else{
                    // 设置base视图
                    member.set("view", viewId);
                }
            }

            // All edited members are saved together after the loop.
            SaveServiceHelper.save(members);
        }
    }


}
