/*
 * Seeds one application-scenario record for each ApplicationScenarioEnum value in a model, then
 * links the rolling-budget scenario to the model's RollBudget data-type member. presetData calls
 * isExistPreset first. If any of the known scenario numbers already exists for the model, it saves
 * nothing and returns null. Otherwise it returns the generated ids in enum order.
 */
package kd.epm.eb.business.DimensionView;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.ApplicationScenarioEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.LanguageUtils;

public class ApplicationScenarioPreset {
    /**
     * Scenario numbers checked by isExistPreset. A match on any single one counts as already
     * preset, even if the others are absent.
     */
    private static String[] numberArr = {"001", "002", "Target_sys"};

    public static List<Long> presetData(String modelId) {
        if (isExistPreset(modelId)) {
            // Null, not an empty list, signals that the model was already seeded, so callers must
            // check for it.
            return null;
        }
        List<ApplicationScenarioEnum> list = ApplicationScenarioEnum.getAll();
        List<DynamicObject> save = new ArrayList<>(16);
        List<Long> ids = new ArrayList<>(16);
        for (ApplicationScenarioEnum applicationScenarioEnum : list) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_applicationscenario");

            // The id is generated here rather than on save so it can be collected into the
            // returned list.
            long id = GlobalIdUtil.genGlobalLongId();
            dynamicObject.set("id", id);
            dynamicObject.set("number", applicationScenarioEnum.getNumber());
            dynamicObject.set("name", LanguageUtils.getLocaleValue(applicationScenarioEnum.getCnName(), applicationScenarioEnum.getNameKey().getResourceID(),"epm-eb-common"));
            dynamicObject.set("model", modelId);
            dynamicObject.set("creator", UserUtils.getUserId());
            dynamicObject.set("createtime", TimeServiceHelper.now());
            dynamicObject.set("modifier", UserUtils.getUserId());
            dynamicObject.set("modifytime", TimeServiceHelper.now());
            dynamicObject.set("issyspreset", applicationScenarioEnum.getIsSysPreset());
            dynamicObject.set("description", "");
            save.add(dynamicObject);
            ids.add(id);
        }

        // All scenario rows are saved in one call before the linking loop, so the RollBudget
        // member can reference a stored id.
        SaveServiceHelper.save(save.toArray(new DynamicObject[0]));

        for(DynamicObject obj : save){
            if(obj == null){
                continue;
            }
            // Only the ROLLBUDGET scenario is linked: the model's RollBudget member gets its
            // bizmodel set to this scenario's id. If no such member exists, the loop continues and
            // nothing is linked.
            if(ApplicationScenarioEnum.ROLLBUDGET.getNumber().equals(obj.getString("number"))){
                DynamicObject typeObj = BusinessDataServiceHelper.loadSingle("epm_datatypemembertree",
                        "id,name,number,bizmodel",
                        new QFilter("model", "=", IDUtils.toLong(modelId))
                                .and(new QFilter("number", "=", "RollBudget"))
                                .toArray());

                if(typeObj != null){
                    typeObj.set("bizmodel",obj.getLong("id"));
                    SaveServiceHelper.save(new DynamicObject[]{typeObj});
                    break;
                }
            }
        }
        return ids;
    }

    public static boolean isExistPreset(String modelId){
        // Long.parseLong throws on a null or non-numeric modelId, so presetData fails before
        // creating anything.
        QFilter qFilter = new QFilter("model", "=", Long.parseLong(modelId));
        QFilter qFilter1 = new QFilter("number", "in", numberArr);
        return QueryServiceHelper.exists("eb_applicationscenario", new QFilter[]{qFilter,qFilter1});
    }
}
