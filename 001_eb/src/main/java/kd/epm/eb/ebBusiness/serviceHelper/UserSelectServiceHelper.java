/*
 * Reads and writes the per-user epm_userselect record, matched by application, modifier user and
 * formid, where a formid of a single space marks the default record not tied to a form. Reads go
 * through the platform's cached single-record load and are mapped into UserSelectModel.
 * saveUserSelect runs on EBThreadPoolExecutor, loading or creating the record and copying the
 * model's choices into it. The selected entity per user and model is kept separately in
 * AppCacheServiceHelper under a formatted key.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.ebcommon.common.log.DebugHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;
import kd.epm.eb.ebBusiness.model.UserSelectModel;

public class UserSelectServiceHelper {

    public static final String defaultFields =
            "id,model,application,entity,year,period,scenario,currency,modifier,onlymodel,formid,version,modeltype";

    /**
     * 获取默认用户选择，即用户选择单据的默认选择值。
     * @param userId
     * @param selectFileds
     * @return
     */
    public static UserSelectModel getUserSelect(Long userId,String selectFileds, ApplicationTypeEnum application) {
        // A single space in formid selects the default record rather than a form-specific one.
        QFilter[] filters = new QFilter[]{
                new QFilter("application", "=", application.index),
                new QFilter("modifier", "=", userId), new QFilter("formid", "=", " ")};
        DynamicObject dynamicObject = queryUserSelect(selectFileds, filters);
        return transformDynamicObjectToUserSelect(dynamicObject);
    }

    /**
     * 获取界面当前用户选择值
     * @param userId
     * @param selectFileds
     * @param application
     * @param form
     * @return
     */
    public static UserSelectModel getUserSelectByForm(Long userId,String selectFileds, ApplicationTypeEnum application,String form) {
        // An empty form id falls back to the default record query.
        if(StringUtils.isEmpty(form)) {
            //表单为空，返回默认值
            return getUserSelect(userId, selectFileds,application);
        }
        QFilter[] filters = new QFilter[]{
                new QFilter("application", "=", application.index),
                new QFilter("modifier", "=", userId),
                new QFilter("formid", "=", form)};
        DynamicObject dynamicObject = queryUserSelect(selectFileds, filters);
        return transformDynamicObjectToUserSelect(dynamicObject);
    }

    /**
     * DynamicObject对象转成pojo
     * @param dynamicObject
     * @return
     */
    public static UserSelectModel transformDynamicObjectToUserSelect(DynamicObject dynamicObject){
        // A null record maps to null, so callers of both getters get null when nothing is stored.
        if(dynamicObject == null){
            return null;
        }
        UserSelectModel userSelect = new UserSelectModel();
        userSelect.setId(dynamicObject.getString("id"));
        // Reference fields are read through their ".id" paths as strings, while modifier is read
        // as a long.
        userSelect.setModel(dynamicObject.getString("model.id"));
        userSelect.setOrg(dynamicObject.getString("entity.id"));
        userSelect.setCurrency(dynamicObject.getString("currency.id"));
        userSelect.setModifier(dynamicObject.getLong("modifier.id"));
        userSelect.setPeriod(dynamicObject.getString("period.id"));
        userSelect.setScene(dynamicObject.getString("scenario.id"));
        userSelect.setYear(dynamicObject.getString("year.id"));
        userSelect.setVersion(dynamicObject.getString("version.id"));
        userSelect.setApplication(ApplicationTypeEnum.getApplication(dynamicObject.getString("application")));
        userSelect.setOnlyModel(dynamicObject.getBoolean("onlymodel"));
        userSelect.setFormid(dynamicObject.getString("formid"));
        return userSelect;
    }

    public static DynamicObject getUserSelectDynamicObject(Long userId,String selectFileds,ApplicationTypeEnum application) {
        QFilter[] filters = new QFilter[]{
                new QFilter("application", "=", application.index),
                new QFilter("modifier", "=", userId), new QFilter("formid", "=", " ")};
        return queryUserSelect(selectFileds ,filters);
    }

    /**
     * Results come from the platform's cached load, so they can differ from rows written since the
     * cache was filled.
     */
    public static DynamicObject queryUserSelect(String selectFields,QFilter[] qFilters){
        return BusinessDataServiceHelper.loadSingleFromCache("epm_userselect",
                selectFields,qFilters);
    }

    public static void saveUserSelect(UserSelectModel userSelectModel) {

        // Nothing is saved without a model or without a modifier id, as judged by IDUtils.isNull.
        if(userSelectModel == null || IDUtils.isNull(userSelectModel.getModifier())){
            return;
        }
        // The save runs on a pool task named "saveUserSelect". The caller returns before it
        // finishes, and any exception surfaces in the pool thread, not to the caller.
        EBThreadPoolExecutor.executeOnce(() -> {

                DynamicObject userSelect;
                try {
                    // The lookup uses formid " " unless the model carries a form id, matching the
                    // filters used by the getters.
                    QFilter qf=new QFilter("formid", "=", " " );
                    if(StringUtils.isNotEmpty(userSelectModel.getFormid())){
                        qf = new QFilter("formid", "=", userSelectModel.getFormid());
                    }
                    userSelect = BusinessDataServiceHelper.loadSingle("epm_userselect", defaultFields,
                                    new QFilter[] { new QFilter("application", "=",
                                            userSelectModel.getApplication().index),
                                            new QFilter("modifier", "=", userSelectModel.getModifier()),qf });
                } catch (Exception e) {
                    // Type information for both entities is dumped for debugging before the load
                    // error is rethrown unchecked.
                    DebugHelper.debugDataObjectType(new String[]{"epm_userselect", "epm_model"});
                    throw new RuntimeException(e);
                }

                DynamicObject userSelectObject;
                // With no matching row, a new record is created, so each user, application and
                // formid combination gets one saved record.
                if (userSelect == null) {
                    userSelectObject = BusinessDataServiceHelper.newDynamicObject("epm_userselect");
                } else {
                    userSelectObject = userSelect;
                }
                userSelectObject.set("model", userSelectModel.getModel());

                // When not model-only, only non-empty values are copied, so an empty field keeps
                // whatever the stored record already had.
                if(!userSelectModel.isOnlyModel()){
                    if(StringUtils.isNotEmpty(userSelectModel.getOrg())){
                        userSelectObject.set("entity", userSelectModel.getOrg());
                    }
                    if(StringUtils.isNotEmpty(userSelectModel.getYear())){
                        userSelectObject.set("year", userSelectModel.getYear());
                    }
                    if(StringUtils.isNotEmpty(userSelectModel.getScene())){
                        userSelectObject.set("scenario", userSelectModel.getScene());
                        // A new scenario clears period first. The next check sets it back only
                        // when a period is given or isSPConfig is true, so scene "S1" with an
                        // empty period and no SP config saves period as null.
                        userSelectObject.set("period", null);
                    }
                    if(StringUtils.isNotEmpty(userSelectModel.getPeriod()) || userSelectModel.isSPConfig()){
                        userSelectObject.set("period", userSelectModel.getPeriod());
                    }
                    if(StringUtils.isNotEmpty(userSelectModel.getCurrency())){
                        userSelectObject.set("currency", userSelectModel.getCurrency());
                    }
                    if(StringUtils.isNotEmpty(userSelectModel.getVersion())){
                        userSelectObject.set("version", userSelectModel.getVersion());
                    }
                }else{
                    // Model-only selections clear all other dimension fields, leaving just the
                    // model.
                    userSelectObject.set("entity", null);
                    userSelectObject.set("year", null);
                    userSelectObject.set("scenario", null);
                    userSelectObject.set("period", null);
                    userSelectObject.set("currency",null);
                    userSelectObject.set("version",null);
                }


                userSelectObject.set("modifier", userSelectModel.getModifier());
                userSelectObject.set("application", userSelectModel.getApplication().index);
                // The boolean is stored as the strings "1" or "0".
                userSelectObject.set("onlymodel", userSelectModel.isOnlyModel()?"1":"0"); //onlymodel，是否仅模型标签
                // The model type is recomputed from the model on every save.
                userSelectObject.set("modeltype", getModelType(IDUtils.toLong(userSelectModel.getModel())));
                userSelectObject.set("formid", userSelectModel.getFormid());

                SaveServiceHelper.save(userSelectObject.getDynamicObjectType(),
                        new Object[]{userSelectObject});

            },"saveUserSelect");
    }

    /**
     * A reporttype equal to the EB index yields EB's app number, and any other value yields BGM's.
     * Any exception while loading the model or reading the field yields an empty string instead.
     */
    private static String getModelType(Long modelId) {
        try {
            DynamicObject model_new = ModelUtils.getModel(modelId);
            String reporttype = model_new.getString("reporttype");
            if(kd.epm.eb.common.enums.ApplicationTypeEnum.EB.getIndex().equals(reporttype))
                return kd.epm.eb.common.enums.ApplicationTypeEnum.EB.getAppnum();
            else
                return kd.epm.eb.common.enums.ApplicationTypeEnum.BGM.getAppnum();
        }catch (Exception e){
            return "";
        }
    }


    public static Object getEntity(Long userId,Long modelId) {
        return AppCacheServiceHelper.get(getEntityKey(userId,modelId),Object.class);
    }


    /**
     * A non-null function result wins and is returned as a String. A null result falls back to the
     * cached value, which is returned as stored.
     */
    public static Object getEntity(Long userId,Long modelId, Function<IFormView, Object > setEntityFunction,IFormView formView) {

        Object result = setEntityFunction.apply(formView);
        if(result == null){
            return AppCacheServiceHelper.get(getEntityKey(userId,modelId),Object.class);
        }
        return String.valueOf(result);
    }


    /**
     * Uses the same key as getEntity, so a value set here is what getEntity returns for that user
     * and model.
     */
    public static void setEntity (Long userId, Long modelId,Object id) {
        AppCacheServiceHelper.put(getEntityKey(userId,modelId),id);
    }
    /**
     * The first argument is placed first in the key. Callers pass the user id first, so userId 5
     * and modelId 7 give "SelectedEntity_5_7".
     */
    private static String getEntityKey(Long modelId, Long userId) {
        return String.format("SelectedEntity_%s_%s",modelId,userId);
    }

}
