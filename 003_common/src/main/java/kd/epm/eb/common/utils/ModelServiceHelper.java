/*
 * Looks up budget models and the users permitted on them, through epm_modelperm records whose
 * entries hold user or user-group ids. $getLimitedModelListByUser turns a user plus all of their
 * groups into a set of model ids, narrowed by the application's report types.
 * getLimitedModelListByUser and the isModelManager variants reach that lookup through
 * EpmThreadLocalUtils, using the current user's id. getManagersByModel works in the other
 * direction: it expands one model's permission entries into user ids through child groups and
 * group staff, and getModelManagerName then resolves those ids to names. The remaining methods
 * read a model's reporttype, or the current form's app id, to classify it.
 */
package kd.epm.eb.common.utils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;

public class ModelServiceHelper {

    /**
     * If either argument is empty, this returns null without querying. Otherwise queryOne returns
     * the single epm_model row with that reporttype, holding the requested fields.
     */
    public static DynamicObject getOneModelByReportType(String selectFields, String reportType) {
        if (!kd.bos.dataentity.utils.StringUtils.isEmpty(selectFields) && !kd.bos.dataentity.utils.StringUtils.isEmpty(reportType)) {
            return QueryServiceHelper.queryOne("epm_model", selectFields, new QFilter[]{new QFilter("reporttype", "=", reportType)});
        } else {
            return null;
        }
    }


    /**
     * 根据用户id获取有权限的模型
     *
     * @param application 应用类型
     * @return Set<Long>
     */
    public static Set<Long> getLimitedModelListByUser(ApplicationTypeEnum application) {
        // Passes the logged-in user's id together with the application to EpmThreadLocalUtils.
        return EpmThreadLocalUtils.getLimitedModelListByUser(application, UserUtils.getUserId());
    }

    /**
     * 根据用户id获取有权限的模型
     *
     * @param application 应用类型
     * @return Set<Long>
     */
    public static Set<Long> $getLimitedModelListByUser(ApplicationTypeEnum application, Long userId) {
        // A user id that IDUtils.isNull flags falls back to the logged-in user.
        Long _userId = userId;
        if (IDUtils.isNull(_userId)) {
            _userId = UserUtils.getUserId();
        }
        Set<Long> modelIds = new HashSet<>(256);
        Set<Long> groupIds = UserUtils.queryAllGroupByUserId(_userId);
        // The user's own id joins their group ids, so a permission entry that names the user
        // directly matches as well as one that names a group.
        groupIds.add(_userId);
        QFilter filter = new QFilter("modelpermentry.eusers", "in", groupIds.toArray());
        // A null application adds no reporttype condition, so every model the user or their groups
        // are permitted on is returned.
        if (application != null) {
            // Mapping of application to accepted report types: BGM accepts only BGMD; BGC and BGBD
            // accept EB, BG or BGMD; BGRP accepts BGMD or BG; any other application accepts only
            // its own index.
            if (ApplicationTypeEnum.BGM == application) {
                filter.and(new QFilter("model.reporttype", "=", ApplicationTypeEnum.BGMD.getIndex()));
            } else if (ApplicationTypeEnum.BGC == application) {
                filter.and(new QFilter("model.reporttype", "=", ApplicationTypeEnum.EB.getIndex()).or(new QFilter("model.reporttype", "=", ApplicationTypeEnum.BG.getIndex())).or(new QFilter("model.reporttype", "=", ApplicationTypeEnum.BGMD.getIndex())));
            } else if (ApplicationTypeEnum.BGRP == application) {
                filter.and(new QFilter("model.reporttype", "=", ApplicationTypeEnum.BGMD.getIndex()).or(new QFilter("model.reporttype", "=", ApplicationTypeEnum.BG.getIndex())));
            } else if (ApplicationTypeEnum.BGBD == application) {
                filter.and(new QFilter("model.reporttype", "=", ApplicationTypeEnum.EB.getIndex()).or("model.reporttype", "=", ApplicationTypeEnum.BG.getIndex()).or("model.reporttype", "=", ApplicationTypeEnum.BGMD.getIndex()));
            } else {
                filter.and(new QFilter("model.reporttype", "=", application.getIndex()));
            }
        }
        // Each matching permission record contributes its model id. The result is a set, so a
        // model reached through several groups appears once.
        Map<Object, DynamicObject> permModels = BusinessDataServiceHelper.loadFromCache("epm_modelperm", "model", new QFilter[]{filter});
        permModels.values().forEach(p -> modelIds.add(p.getLong("model.id")));
        return modelIds;
    }

    /**
     * 判断登录人是否是模型管理员
     */
    public static boolean isModelManager(Long modelId) {
        // "Manager" here means holding any permission entry on the model; a null application puts
        // no limit on report type.
        Set<Long> ids = getLimitedModelListByUser(null);
        return ids.contains(modelId);
    }

    /**
     * 判断登录人是否是模型管理员
     */
    public static boolean isModelManager(Long modelId, ApplicationTypeEnum application) {
        Set<Long> ids = getLimitedModelListByUser(application);
        return ids.contains(modelId);
    }

    public static boolean isUserHasRootPermByModel(long userId, Long modelId) {

        // When the isGalaxySystem system property is "true" (any case), this returns false before
        // any group or permission lookup.
        if (System.getProperty("isGalaxySystem") != null &&
                System.getProperty("isGalaxySystem").equalsIgnoreCase("true")) {
            return false;
        }
        Set<Long> groupIds = UserUtils.queryAllGroupByUserId(userId);

        groupIds.add(userId);
        // Loads every permission record of the model, then returns true at the first entry whose
        // user id is the user or one of the user's groups.
        QFilter filter1 = new QFilter("model", "=", modelId);
        Map<Object, DynamicObject> modelPermObjs = BusinessDataServiceHelper.loadFromCache(
                "epm_modelperm", "modelpermentry.eusers", new QFilter[]{filter1});

        if (modelPermObjs != null) {
            for (DynamicObject modelPerm : modelPermObjs.values()) {
                DynamicObjectCollection permRow = modelPerm.getDynamicObjectCollection("modelpermentry");
                for (DynamicObject permObj : permRow) {
                    if (groupIds.contains(permObj.getLong("eusers_id"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static ApplicationTypeEnum getModelApp(long modelId) {
        // Reads the model's reporttype code and maps it back to an ApplicationTypeEnum.
        QFilter fmodelid = new QFilter("id", "=", modelId);
        QFilter[] filters = {fmodelid};

        DynamicObject dcs = QueryServiceHelper.queryOne("epm_model", "reporttype", filters);
        ApplicationTypeEnum app = null;
        if (dcs != null) {
            String reporttype = dcs.getString("reporttype");
            app = ApplicationTypeEnum.getEnumByIndex(reporttype);
        } else {
            dcs = QueryServiceHelper.queryOne("epm_model", "reporttype", filters);
            String reporttype = dcs.getString("reporttype");
            app = ApplicationTypeEnum.getEnumByIndex(reporttype);
        }
        return app;
    }

    /**
     * 获取模型管理员(默认包含模型下递归的用户组成员)
     */
    public static Set<Long> getManagersByModel(Long modelId) {
        // By default, group membership is expanded recursively and group ids are not added as a
        // separate step.
        return getManagersByModel(modelId, true, false);
    }

    /**
     * 获取模型管理员
     * @param needRef 是否递归
     * @param needGroup 是否包含用户组
     */
    public static Set<Long> getManagersByModel(Long modelId, boolean needRef, boolean needGroup) {
        Set<Long> userIds = new HashSet<>();
        Set<Long> userGroup = new HashSet<>();
        // Every entry's id is added to the result whatever its type. Entries whose etype is not
        // bos_user are also collected as groups, to be expanded below.
        QueryServiceHelper.query("epm_modelperm", "modelpermentry.eusers as user,modelpermentry.etype as usertype"
                , new QFilter[]{new QFilter("model", "=", modelId)}).forEach(obj -> {
            userIds.add(obj.getLong("user"));
            if (!obj.getString("usertype").equals("bos_user")) {
                userGroup.add(obj.getLong("user"));
            }
        });
        // When no group entries exist, neither flag has any effect and only the direct entries are
        // returned.
        if (!userGroup.isEmpty()) {
            if (needRef) {
                // With needRef, the child groups of every group are merged in first, so staff are
                // then read from the whole group tree. Staff rows whose user id is 0 are skipped.
                Set<Long> allChildUserGroups = UserUtils.getAllChildUserGroups(userGroup);
                userGroup.addAll(allChildUserGroups);
                QueryServiceHelper.query("bos_usergroupstaff", "user", new QFilter[]{new QFilter("usergroup", "in", userGroup)}).forEach(obj -> {
                    Long userId = obj.getLong("user");
                    if (!userId.equals(0L)) {
                        userIds.add(obj.getLong("user"));
                    }
                });
            }
            // With needGroup, the group ids are added to the result, including the child groups
            // when needRef also ran.
            if (needGroup) {
                userIds.addAll(userGroup);
            }
        }
        return userIds;
    }

    /*
     * 判断模型是否是升级 BGMD的模型
     */
    public static boolean isBGMDModel(Long modelId) {
        // Any exception while loading the model or reading its reporttype, including a missing
        // record, is rethrown as a KDBizException with a localized message.
        try {
            DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model", "id,reporttype");
            String reportType = dy.getString("reporttype");
            return reportType.equals(ApplicationTypeEnum.BGMD.getIndex());
        } catch (Exception ex) {
            throw new KDBizException(ResManager.loadKDString("该体系不存在或未升级。", "ModelServiceHelper_0", "epm-eb-common", new Object[0]));
        }
    }

    public static boolean isOldEbModel(Long modelId) {
        // Same load and exception handling as isBGMDModel, but compares the reporttype against the
        // EB code.
        try {
            DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model", "id,reporttype");
            String reportType = dy.getString("reporttype");
            return reportType.equals(ApplicationTypeEnum.EB.getIndex());
        } catch (Exception ex) {
            throw new KDBizException(ResManager.loadKDString("该体系不存在或未升级。", "ModelServiceHelper_0", "epm-eb-common", new Object[0]));
        }
    }

    //根据维度number 找到对应的 维度Entrykey
    public static String getDimEntityKeyByDImNum(String dimNum) {
        // A number that is not a system dimension maps to the user-defined member tree entity; a
        // system dimension maps to its own member tree entity.
        String entryKey = null;
        SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumber(dimNum);
        if (dimensionEnum == null) {
            entryKey = "epm_userdefinedmembertree";
        } else {
            entryKey = dimensionEnum.getMemberTreemodel();
        }
        return entryKey;
    }

    /**
     * The model must be non-null and loaded with its reporttype field.
     */
    public static boolean isEBModel(DynamicObject model) {
        return ApplicationTypeEnum.EB.getIndex().equals(model.getString("reporttype"));
    }


    public static boolean isUpgradeInterceptModel(IFormView view) {
        // Returns true when the form's app id resolves to EB, BG, BGC or BGBD. The enum lookup
        // runs again for each comparison, stopping at the first match.
        String appId = view.getFormShowParameter().getAppId();
        return ApplicationTypeEnum.EB == ApplicationTypeEnum.getEnumByNumber(appId, view)
                || ApplicationTypeEnum.BG == ApplicationTypeEnum.getEnumByNumber(appId, view)
                || ApplicationTypeEnum.BGC == ApplicationTypeEnum.getEnumByNumber(appId, view)
                || ApplicationTypeEnum.BGBD == ApplicationTypeEnum.getEnumByNumber(appId, view);
    }

    public static Set<String> getModelManagerName(Long modelId) {
        Set<String> nameSet = new HashSet<>(16);

        // Uses the default manager expansion. An empty result returns an empty set without
        // querying bos_user.
        Set<Long> managersByModel = getManagersByModel(modelId);
        if (CollectionUtils.isEmpty(managersByModel)) {
            return  nameSet;
        }

        // The names are collected into a set, so managers who share a name collapse into one
        // entry.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryUser", "bos_user", "name",
                new QFilter[]{new QFilter("id", "in", managersByModel)}, null)) {

            Iterator<Row> iterator = dataSet.iterator();
            while (iterator.hasNext()) {
                Row next = iterator.next();
                nameSet.add(next.getString("name"));
            }
        }
        return nameSet;
    }

    public static Long getModelIdByShowNumber(String showNumber){
        // Fetches the id of the epm_model row whose shownumber matches, and casts it to Long.
        return (Long)CommonServiceHelper.getValueFromDB("epm_model", "id", "shownumber", showNumber);
    }
}
