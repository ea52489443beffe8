/*
 * Implements permission checks as default methods built on four values each implementer supplies:
 * the model id, the business app id, the form view and whether the model must be checked.
 * Operation checks start in checkPermission, which resolves an entity number and looks up a
 * permission item string from EBPermissionUtils. They continue in doEBCheckPermission, which
 * resolves the app and asks FunPermissionHelper; a denial throws KDBizException.
 * checkViewPermPreOpen runs the same lookup when a form is about to open, and it cancels the open
 * event instead of throwing. The remaining defaults are hooks that implementers override to change
 * app, entity or workflow handling.
 */
package kd.epm.eb.common.permission;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 *
 * @Description EB权限公共类
 *
 */
public interface EBPermission {
    /**
     * Used for the error logs written just before a denial is reported.
     */
    Log loggerv = LogFactory.getLog(EBPermission.class);


    /**
     * rootList集合，这个里面说的都不走权限
     */
    List<String> rootForms = Arrays.asList("bgm_apphome", "bgmd_apphome", "eb_apphome",
            "bd_apphome", "bgc_apphome", "bgrp_apphome", "ide_formdesigner");

    /**
     * 工作流下的应用
     */
    public List<String> wfApps = Arrays.asList("wf", "bpm", "wftask", "bec");

    /**
     * 获取体系maodelId
     *
     * @return
     */
    public Long getModelId();

    /**
     * Defaults to the current user from UserUtils.
     */
    default Long getUserId() {
        return UserUtils.getUserId();
    }

    /**
     * 获取AppId
     *
     * @return
     */
    public String getBizAppId();

	/**
     * 获取AppId(工作流的，需要获取子表单的AppId)
     *
     * @return
     */
    default String getBizAppId4WF(boolean checkModel) {
        // Starts from the BGRP-based app id. getView() must not be null here, because its parent
        // view is read directly.
        String bizAppId = this.getBizAppId4BGRP();
    	IFormView parentView = this.getView().getParentView();
    	// Without a parent view, checkModel decides whether the app id is recomputed from the
    	// model.
    	if (parentView == null) {
    		if(checkModel) {
    			bizAppId = getRealAppId(this.getModelId());
    		}
    		return bizAppId;
    	}
        String entityId = parentView.getEntityId();
        // A parent entity id starting with "wf_" always takes the app id from the model, whatever
        // checkModel says.
        if (entityId.startsWith("wf_")) {
        	Long modelId = this.getModelId();
			return getRealAppId(modelId);
        }
        return bizAppId;
    }

    /**
     * 根据上年下达，判断当前appId
     *
     * @return String
     */
    default String getBizAppId4BGRP() {
        IFormView view = getView();
        // Without a view, no helper call is made and an empty string is returned.
        if (view == null) {
            return "";
        }
        return CommonServiceHelper.getBizAppId4BGRP(view, getModelId());
    }

    /**
     * 获取view
     *
     * @return
     */
    public IFormView getView();

    /**
     * 树形的有的需要校验体系userGroup的校验也得体系ID,有的不需要，比如模板
     *
     * @return
     */
    public boolean isCheckModel();

    /**
     * 按视图对应的实体校验权限
     *
     * @param view
     * @param permKey
     */
    default void checkPermission(IFormView view, String permKey) {
        if (view == null) {
            throw new KDBizException("view is null.");
        }
        String source = view.getEntityId();
        // These list hosts report their own form id, so the bill form id is used instead. Under
        // "bos_list", "eb_model_list" is further mapped to "epm_model".
        if (view instanceof ListView
                && "bos_list".equals(source)) {
            source = ((ListView) view).getBillFormId();
            if(source.equals("eb_model_list")){
                source = "epm_model";
            }
        } else if (view instanceof ListView
                && "bos_templatetreelist"
                .equals(source)) {
            source = ((ListView) view).getBillFormId();
        } else if (view instanceof ListView
                && "bos_treelist".equals(source)) {
            source = ((ListView) view).getBillFormId();
        } else if (view instanceof ListView
                && "bos_usergroup_treelist".equals(source)) {
            source = ((ListView) view).getBillFormId();
        }else if(view instanceof ListView && "bgc_recipientmapboslist".equals(source)){
            source = ((ListView) view).getBillFormId();
        }else if(view instanceof ListView && "eb_approvebill_newlist".equals(source)){
            source = ((ListView) view).getBillFormId();
        }
        String specialEntity = getBGRPSpecialEntity();
        // Applied after the list resolution, so a non-empty override replaces it.
        if(StringUtils.isNotEmpty(specialEntity)) {//上年下达需要使用单独的实体类型去调用权限
            source = specialEntity;
        }
        // Converts the form id to its entity type id, which is the key into the permission item
        // map.
        source = getEntityNumber(source);
        checkPermission(source, permKey);
    }

    default EBPermissionUtils getPermissionUtils() {
        return EBPermissionUtils.getInstance();
    }

    /**
     * 校验权限
     *
     * @param source  权限实体
     * @param permKey 操作
     */
    default void checkPermission(final String source, final String permKey) {
        // The map is keyed by entity and then by permKey, and each value is "entity@itemId@default
        // text". A missing entity or key, or a value with fewer than three parts, returns without
        // any check.
        Map<String, Map<String, String>> permItemsMap = getPermissionUtils()
                .getPermItem().getPermItemsMap();
        Map<String, String> entityItems = permItemsMap.get(source);
        if (entityItems != null) {
            String permItem = entityItems.get(permKey);
            if (permItem != null) {
                String[] items = permItem.split("@");
                if (items.length < 3) {
                    return;
                }
                String descKey = items[0] + "#" + permKey + "#"
                        + items[1];
                String permItemDesc = ResManager.loadKDString(items[2],
                        descKey, "epm-eb-common");
                doEBCheckPermission(items[0], items[1], permItemDesc);
            }
        }
    }

    /**
     * 校验权限
     *
     * @param modelId
     * @param userId
     * @param appId
     * @param source  权限实体
     * @param permKey 操作
     */
    default void checkPermission(final Long modelId, final Long userId, final String appId, final String source,
                                 final String permKey) {
        // Same lookup as the two-argument form, but checks against the given model, user and app
        // instead of the implementer's own.
        Map<String, Map<String, String>> permItemsMap = getPermissionUtils()
                .getPermItem().getPermItemsMap();
        Map<String, String> entityItems = permItemsMap.get(source);
        if (entityItems != null) {
            String permItem = entityItems.get(permKey);
            if (permItem != null) {
                String[] items = permItem.split("@");
                if (items.length < 3) {
                    return;
                }
                String descKey = items[0] + "#" + permKey + "#"
                        + items[1];
                String permItemDesc = ResManager.loadKDString(items[2],
                        descKey, "epm-eb-common");
                doEBCheckPermission(modelId, userId, appId, items[0], items[1], permItemDesc);
            }
        }
    }

    /**
     * 校验权限
     *
     * @param entityNumber 实体
     * @param permItemId   操作
     * @param permItemDesc 操作描述
     */
    default void doEBCheckPermission(final String entityNumber, final String permItemId, final String permItemDesc) {
    	// The entity number taken from the map goes through getEntityNumber again before checking.
    	String actualEntityNumber = getEntityNumber(entityNumber);
		doEBCheckPermission(this.getModelId(), this.getUserId(), this.getBizAppId(), actualEntityNumber, permItemId,
                permItemDesc);
    }

    /**
     * 获取模型类别
     *
     * @param dimObjId
     * @return
     */
    default String getModelType(final long dimObjId) {
        // Looks up the id first in epm_model and then in bcm_model; if neither has it, an error is
        // thrown.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_model", "id,reporttype",
                new QFilter[]{new QFilter("id", "=", dimObjId)});
        if (dynamicObject == null) {
            dynamicObject = QueryServiceHelper.queryOne("bcm_model", "id,reporttype",
                    new QFilter[]{new QFilter("id", "=", dimObjId)});
        }
        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("体系不存在，请检查体系编码。", "EBPermission_4", "epm-eb-common"));
        }
        return dynamicObject.getString("reporttype");
    }

    /**
     * 校验权限
     *
     * @param entityNumber 实体
     * @param permItemId   操作
     * @param permItemDesc 操作描述
     */
    default void doEBCheckPermission(final Long modelId, final Long userId, final String appId,
            final String entityNumber, final String permItemId, final String permItemDesc) {
        // When the model must be checked, a null or zero model id is rejected unless
        // FunPermissionHelper treats the entity as a data source.
        if (isCheckModel() && (modelId == null || 0 == modelId.longValue())
                && !FunPermissionHelper.isDatasource(entityNumber)) {
            throw new KDBizException(ResManager.loadKDString("请选择体系。", "EBPermission_0",
                    "epm-eb-common"));
        }
        Long dimObjId = modelId;
        Long userId4Param = userId;

        // Nulls become 0 and "" here because checkItemPermission takes primitive longs, and
        // unboxing null would throw.
        if (dimObjId == null) {
            dimObjId = 0L;
        }
        if (userId4Param == null) {
            userId4Param = 0L;
        }
        String appIdValue = appId;
        if (appIdValue == null) {
            appIdValue = "";
        }

        AppInfo app = AppMetadataCache.getAppInfo(appIdValue);
        // An app id unknown to AppMetadataCache is reported with that id in the message.
        if (app == null) {
            throw new KDBizException(ResManager.loadResFormat("暂无“%1”的应用操作权限。",
                    "EBPermission_2", "epm-eb-common", appIdValue));
        }
        // 先核查我自己的权限
        int is = this.checkItemPermission(userId4Param, dimObjId, app.getId(), entityNumber, permItemId);
        // Zero means no permission; any other value lets the method return normally.
        if (is == 0) {
            // Users with root permission on the model pass even without the item.
            if (isCheckModel() && ModelServiceHelper.isUserHasRootPermByModel(userId4Param, dimObjId)) {
                return;
            }
            loggerv.error("EBPermission#doEBCheckPermission appId={},entityNumber={}", appIdValue, entityNumber);
            MainEntityType met = EntityMetadataCache.getDataEntityType(entityNumber);
            // The message names the entity's display name when its metadata is found, and
            // otherwise names only the operation.
            if (met != null) {
                throw new KDBizException(
                        ResManager.loadResFormat("暂无“%1”的“%2”操作权限。", "EBPermission_1",
                                "epm-eb-common", met.getDisplayName(), permItemDesc));
            }
            throw new KDBizException(
                    ResManager.loadResFormat("暂无“%1”的操作权限。", "EBPermission_5",
                            "epm-eb-common", permItemDesc));

        }
    }

    /**
     * 权限判断
     *
     * @param userId
     * @param dimObjId
     * @param appId
     * @param entityNumber
     * @param permItemId
     * @return
     */
    default int checkItemPermission(final long userId, final long dimObjId, final String appId,
                                    final String entityNumber, final String permItemId) {
        // Passes the view and isCheckModel so the helper can apply the same model rule.
        return FunPermissionHelper.checkItemPermission(userId, dimObjId, appId,
                entityNumber, permItemId, getView(), isCheckModel());
    }

    /**
     * 查询权限校验
     *
     * @param e
     */
    default void checkViewPermPreOpen(final PreOpenFormEventArgs e) {
        // 无需权限校验
        if (!needCheckViewPerm()) {
            return;
        }

        // The event source is the show parameter of the form being opened.
        FormShowParameter fs = (FormShowParameter) e.getSource();
        String parentFormId = fs.getParentFormId();
        // 若从当前页面填报，则权限已判断，无需再次校验
        if (rootForms.contains(parentFormId)) {
            return;
        }
        // Marks the form as allowed up front; a denial is expressed later by cancelling the event.
        fs.setHasRight(true);
        String appId = fs.getAppId();
        // The model id comes from the custom parameter named by getModelCustomKey, which is
        // "model" by default.
        Long modelId = ConvertUtils.toLong(fs.getCustomParam(getModelCustomKey()));
        /*
         * 工作流下的应用默认不校验，需要校验时按体系取实际应用
         */
        if (wfApps.contains(appId)) {
            // Workflow apps skip the check unless notCheckPermInWorkFlow returns false, in which
            // case the app id comes from the model.
            if (notCheckPermInWorkFlow()) {
                return;
            }
            appId = this.getRealAppId(modelId);
        } else {
			// Other apps go through the getAppIdFromMsgCentral hook, which by default returns the
			// id unchanged.
			appId = getAppIdFromMsgCentral(appId, modelId);
        }
        if (StringUtils.isEmpty(appId)) {
            // An empty app id falls back to getSpecAppId, which is the BGM number by default.
            appId = getSpecAppId();
        }
        String formId = fs.getFormId();
        // For the generic list form, the bill form id is checked instead.
        if (formId.equals("bos_list")) {
            ListShowParameter source = (ListShowParameter) e.getSource();
            formId = source.getBillFormId();
        }

        /*
         * 查询权限校验
         */
        Map<String, Map<String, String>> permItemsMap = EBPermissionUtils.getInstance()
                .getPermItem().getPermItemsMap();
        Map<String, String> entityItems = permItemsMap.get(formId);
        // Forms with no permission items open without a check.
        if (entityItems == null) {
            return;
        }

        Long userId = getUserId();
        // 查询权限项
        String permItemId = "47150e89000000ac";
        // The same fixed permission item id is checked for every form.
        int is = this.checkItemPermission(userId, modelId, AppMetadataCache.getAppInfo(appId).getId(), formId,
                permItemId);
        if (is == 0) {
            // 拥有体系根权限的用户放行
            if (isCheckModel() && ModelServiceHelper.isUserHasRootPermByModel(userId, modelId)) {
                // Root users also get the ignoreSpecialPermCheck hook, which does nothing by
                // default.
                ignoreSpecialPermCheck(fs);
                return;
            }
            loggerv.error("EBPermission#checkViewPermPreOpen appId={},formId={}", appId, formId);
            String permItemDesc = ResManager.loadKDString("查询", "EBPermission_6", "epm-eb-common");
            MainEntityType met = EntityMetadataCache.getDataEntityType(formId);
            String errMessage = null;
            if (met != null) {
                errMessage = ResManager.loadResFormat("暂无“%1”的“%2”操作权限。",
                        "EBPermission_1", "epm-eb-common", met.getDisplayName(), permItemDesc);
            } else {
                errMessage = ResManager.loadResFormat("暂无“%1”的操作权限。", "EBPermission_5",
                        "epm-eb-common", permItemDesc);
            }
            // Cancelling with a message blocks the open without throwing.
            e.setCancel(true);
            e.setCancelMessage(errMessage);
        }
    }

    default String getAppIdFromMsgCentral(String appId, final Long modelId) {
            return appId;
    }
    
    default String getAppIdFromMsgCentral4BGRP(String appId, final Long modelId) {
    	// The BGRP app keeps its id; any other app id is replaced by the one derived from the
    	// model.
    	if(ApplicationTypeEnum.BGRP.getAppnum().equals(appId)) {
    		return appId;
    	}    	
    	return this.getRealAppId(modelId);
    }

    default void ignoreSpecialPermCheck(FormShowParameter formShowParameter) {
        return;
    }

    default String getRealAppId(Long modelId) {
        // Models that NewEbAppUtil reports as new map to the BG app number, and all others map to
        // BGM.
        if (NewEbAppUtil.isNewEbModel(modelId)) {
            return ApplicationTypeEnum.BG.getAppnum();
        }
        return ApplicationTypeEnum.BGM.getAppnum();
    }

    default String getModelCustomKey() {
        return "model";
    }

    default Boolean needCheckViewPerm() {
        return true;
    }

    default String getSpecAppId() {
        return ApplicationTypeEnum.BGM.getAppnum();
    }

    /**
     * 需要特殊处理的实体类型
     * @return
     */
    default String getBGRPSpecialEntity() {
        // Null means no override; checkPermission replaces the entity only when this value is
        // non-empty.
        return null;
    }

    /**
     * 工作流下的应用是否需要校验权限, 默认不需要
     * @return
     */
    default boolean notCheckPermInWorkFlow() {
        // Returning true makes checkViewPermPreOpen return early for workflow apps.
        return true;
    }


    default String getEntityNumber(String entityId){
        // Returns the entity type id from the form's cached configuration.
        return FormMetadataCache.getFormConfig(entityId).getEntityTypeId();
    }
}
