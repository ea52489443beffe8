/*
 * Works out which models a user may use and whether a user holds a function permission on a model,
 * using PermissionServiceHelper and the perm_userperm and epm_model data. Model lists are built in
 * two steps: first collect the model ids the user is granted, from perm_userperm rows or from the
 * permission service, then keep only the epm_model rows whose report type fits the requesting
 * application. Permission checks run the model-level check first and, only when it returns 0,
 * retry certain listed forms against the BGRP application. getRoleModel stores its results in
 * ThreadCache, so repeated calls with the same key reuse one set.
 */
package kd.epm.eb.common.permission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.permission.cache.BcmPermSingleModel;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.UserUtils;

import org.jetbrains.annotations.NotNull;

public class FunPermissionHelper {

	/**
	 * 为用户分配模型下的全部功能权限
	 */
	public static void addRootPermByUser(Long modelId, Long userId) {
		// Every entity-to-permission-item entry held by the BcmPermSingleModel singleton is
		// granted, so the user receives the whole map rather than a chosen subset.
		Map<String, List<String>> map = BcmPermSingleModel.getInstance().getPermbyentity();
		String[] entities = new String[map.size()];
		map.keySet().toArray(entities);
		
		// The map is keyed by the id of the model's own application, so the model's application
		// and its AppInfo must both resolve or the chained calls below fail.
		ApplicationTypeEnum app = ModelServiceHelper.getModelApp(modelId);
		// 以应用id为键
		Map<String, Map<String, List<String>>> appEntityPermItemMap = new HashMap<>();
		appEntityPermItemMap.put(AppMetadataCache.getAppInfo(app.getAppnum()).getId(), map);

		// The grant is made directly to the user on the DIM_BCM_MODEL dimension object whose id is
		// the model id.
		PermissionServiceHelper.userDirectAssignPerm(userId, "DIM_BCM_MODEL", modelId,
				appEntityPermItemMap, true);
	}

	public static int delPermBymodelId(Long modelId) {
		// Removes every perm_userperm row whose org equals the model, for all users, and returns
		// the count reported by the delete.
		return DeleteServiceHelper.delete("perm_userperm", new QFilter[] { new QFilter("org", "=", modelId) });
	}

	public static int delPermByUser(Long modelId, List<Long> userids) {
		QFilter qcf = new QFilter("org", "=", modelId);

		QFilter qcf2 = new QFilter("user", "in", userids);
		// The two filters in one array are combined, so only rows matching both the model and one
		// of the listed users are deleted.
		QFilter[] qFilters = { qcf, qcf2 };
		return DeleteServiceHelper.delete("perm_userperm", qFilters);
	}

	/**
	 * 获取所有有权限的模型信息
	 */
	public static Set<Long> getAllHasPermModel(QFilter[] filters) {
		Set<Long> sets = new HashSet<>();
		// Only the org field is loaded; its id is read back as org_id. Duplicate orgs collapse in
		// the set, and a null or empty result gives an empty set.
		Map<Object, DynamicObject> dys = BusinessDataServiceHelper.loadFromCache("perm_userperm", "org", filters);
		if (dys != null && dys.size() > 0) {
			for (DynamicObject dy : dys.values()) {
				sets.add(dy.getLong("org_id"));
			}
		}
		return sets;
	}

	/**
	 * 获取当前用户在指定应用下指定身份的维度模型数据
	 */
	public static Set<Long> getEffectiveByPermModel(String entity,
			@NotNull ApplicationTypeEnum application) {
		// Resolves the current user and hands off to the thread-local layer, which is expected to
		// reach $getEffectiveByPermModel for the actual query.
		return EpmThreadLocalUtils.getEffectiveByPermModel(UserUtils.getUserId(), entity, application);
	}

	public static Set<Long> getEffectiveByPermModel(Long userId, String entity, @NotNull ApplicationTypeEnum application){
		return EpmThreadLocalUtils.getEffectiveByPermModel(userId, entity, application);
	}

	public static Set<Long> $getEffectiveByPermModel(Long userId, String entity,
			@NotNull ApplicationTypeEnum application) {
		// A null user id falls back to the current user.
		Long _userId = userId != null ? userId : UserUtils.getUserId();
		QFilter filter = new QFilter("user.id", "=", _userId);
		// 应用编码
		AppInfo app = AppMetadataCache.getAppInfo(application.getAppnum());
		// An application with no registered AppInfo cannot be matched against permission entries,
		// so the call fails with a business exception instead of returning an empty set.
		if(app == null){
            throw new KDBizException(ResManager.loadResFormat("暂无“%1”的应用操作权限。", "EBPermission_2", "epm-eb-common", new Object[]{application.getAppnum()}));
        }
        QFilter bizApp = new QFilter("entryentity.bizapp", "=", app.getId());
		QFilter filter2 = new QFilter("entryentity.entitytype", "=", entity);

		// Step one: model ids where the user has any perm_userperm entry for this application and
		// entity.
		Set<Long> set = getAllHasPermModel(new QFilter[] { filter, bizApp, filter2 });
		QFilter filter1 = new QFilter("id", "in", set);

		// The default filter keeps every model with ReportType other than -1; applications that
		// are not listed keep it. BGRP, for example, narrows it to ReportType 6 or 7.
		QFilter qcf = new QFilter("ReportType", "!=", "-1");
        switch (application) {
        case EB:
            qcf = new QFilter("ReportType", "=", "4");
            break;
        case BG:
            qcf = new QFilter("ReportType", "=", application.getIndex());
            break;
        case BGMD:
        case BGM:
            qcf = new QFilter("ReportType", "=", "7");
            break;
        case BGBD:
            qcf = new QFilter("ReportType", "=", "9");
            qcf.or("ReportType", "=", "4").or("ReportType", "=", "7");
            break;
        case BGRP:
			qcf = new QFilter("ReportType", "=", "6").or("ReportType", "=", "7");
            break;
        default:
            break;
        }
		// The candidate set is reused for the result: it is cleared and refilled with only the ids
		// that pass the report-type filter. If the query returns null, the unfiltered step-one set
		// is returned.
		DynamicObjectCollection dys = QueryServiceHelper.query("epm_model", "id", new QFilter[] { filter1, qcf });
		if (dys != null) {
            set.clear();
			for (DynamicObject dy : dys) {
				set.add(dy.getLong("id"));
			}
		}
		return set;
	}

	/**
	 * 获取指定应用和维度模型下的功能权限 ，再根据 功能权限和预算身份以及功能权限 获得有权限的模型
	 */
	public static Set<Long> getEffectiveByPermItemModel(String entity, @NotNull ApplicationTypeEnum application,
			String permItemId) {
		// Unlike $getEffectiveByPermModel, this always uses the current user and adds a
		// permission-item filter, so a model counts only if that exact item is granted.
		QFilter filter = new QFilter("user.id", "=", UserUtils.getUserId());
		// 应用编码
		AppInfo app = AppMetadataCache.getAppInfo(application.getAppnum());
		if(app == null){
            throw new KDBizException(ResManager.loadResFormat("暂无“%1”的应用操作权限。", "EBPermission_2", "epm-eb-common", new Object[]{application.getAppnum()}));
        }
        QFilter bizApp = new QFilter("entryentity.bizapp", "=", app.getId());
		QFilter filter2 = new QFilter("entryentity.entitytype", "=", entity);
		QFilter filter3 = new QFilter("entryentity.permitem", "=", permItemId);

		Set<Long> set = getAllHasPermModel(new QFilter[] { filter, bizApp, filter2, filter3 });

		QFilter filter1 = new QFilter("id", "in", set);

		QFilter qcf = new QFilter("ReportType", "!=", "-1");
        switch (application) {
        case EB:
            qcf = new QFilter("ReportType", "=", "4");
            break;
        case BG:
            qcf = new QFilter("ReportType", "=", application.getIndex());
            break;
        case BGMD:
        case BGM:
            qcf = new QFilter("ReportType", "=", "7");
            break;
        case BGBD:
            qcf = new QFilter("ReportType", "=", "9");
            qcf.or("ReportType", "=", "4").or("ReportType", "=", "7");
            break;
        case BGRP:
			qcf = new QFilter("ReportType", "=", "6").or("ReportType", "=", "7");
            break;
        default:
            break;
        }
		// Same report-type narrowing and set reuse as in $getEffectiveByPermModel.
		DynamicObjectCollection dys = QueryServiceHelper.query("epm_model", "id", new QFilter[] { filter1, qcf });
		if (dys != null) {
            set.clear();
			for (DynamicObject dy : dys) {
				set.add(dy.getLong("id"));
			}
		}
		return set;
	}

	/**
	 * 获取当前用户在指定应用和身份下的有数据权限的模型，若拥有全部权限则取该应用下的全部模型
	 * @param entityNum
	 *            表单编码 若为null则不走功能权限
	 */
	public static Set<Long> getRoleModel(Long UserID, String perType, ApplicationTypeEnum application, String entityNum, String permItemId) {
		// The cache key joins user, perType, app name and entityNum. permItemId is not in the key,
		// so calls that differ only in permItemId share one entry for the rest of the request.
		if (ThreadCache.exists("modelRole" + UserID + perType + application.getName() + entityNum)) {
			return (Set<Long>) ThreadCache.get("modelRole" + UserID + perType + application.getName() + entityNum);
		} else {
			Set<Long> publicModelIds = new HashSet<>();

			HasPermDimObjResult perResult;
			// With no entity the permission service is asked about the perType dimension; with an
			// entity the question becomes function permission on that entity and item within the
			// application's AppInfo id.
			if(entityNum == null){
				perResult = PermissionServiceHelper.getUserHasPermDimObjs(UserID, perType);
			}else{
				perResult = PermissionServiceHelper.getHasPermDimObjs(UserID,AppMetadataCache.getAppInfo(application.getAppnum()).getId(),
						entityNum, permItemId);
			}
			QFilter qcf = null;
			// Without full permission, the result starts from the granted ids and is narrowed to
			// models whose reporttype is in the list built below. For example, granted ids {1,2,3}
			// with BGM, where only model 2 has BGMD's index as reporttype, gives {2}.
			if (!perResult.hasAllDimObjPerm()) {
				publicModelIds.addAll(perResult.getHasPermDimObjs());
				qcf = new QFilter("id", "in", publicModelIds);
				List<String> reportTypes = new ArrayList<>(16);
				if (ApplicationTypeEnum.BGBD == application || ApplicationTypeEnum.BGC == application) {
					reportTypes.add(ApplicationTypeEnum.EB.getIndex());
					reportTypes.add(ApplicationTypeEnum.BGMD.getIndex());
					reportTypes.add(ApplicationTypeEnum.BG.getIndex());
				} else if (ApplicationTypeEnum.BGM == application || ApplicationTypeEnum.BGMD == application) {
					reportTypes.add(ApplicationTypeEnum.BGMD.getIndex());
				} else if (ApplicationTypeEnum.BGRP == application) {
					//bgrp需要获取bgmd和bg的数据
					reportTypes.add(ApplicationTypeEnum.BGMD.getIndex());
					reportTypes.add(ApplicationTypeEnum.BG.getIndex());
				} else {
					reportTypes.add(application.getIndex());
				}
				qcf.and("reporttype", "in", reportTypes);
				DynamicObjectCollection dys = QueryServiceHelper.query("epm_model", "id", new QFilter[]{qcf});
				if (dys != null) {
					publicModelIds.clear();
					for (DynamicObject dy : dys) {
						publicModelIds.add(dy.getLong("id"));
					}
				}
			} else {
				// With full permission, every epm_model row matching the application's report
				// types is returned, with no id restriction. This branch uses literal report
				// types, while the branch above uses enum indexes.
				switch (application) {
					case EB:
						qcf = new QFilter("ReportType", "=", "4");
						break;
					case BG:
						qcf = new QFilter("ReportType", "=", application.getIndex());
						break;
					case BGMD:
					case BGM:
						qcf = new QFilter("ReportType", "=", "7");
						break;
					case BGBD:
					case BGC:
						qcf = new QFilter("ReportType", "=", "4");
						qcf.or("ReportType", "=", "7");
						qcf.or("ReportType", "=", "6");
						break;
					case BGRP:
						qcf = new QFilter("ReportType", "=", ApplicationTypeEnum.BGMD.getIndex());
						qcf.or("ReportType", "=", ApplicationTypeEnum.BG.getIndex());
						break;
					default:
						break;
				}
				DynamicObjectCollection dys = QueryServiceHelper.query("epm_model", "id", new QFilter[]{qcf});
				if (dys != null) {
					for (DynamicObject dy : dys) {
						publicModelIds.add(dy.getLong("id"));
					}
				}
			}
			// The result is stored per request, so later calls in this request return this same set
			// object.
			ThreadCache.put("modelRole" + UserID + perType + application.getName() + entityNum, publicModelIds);
			return publicModelIds;
		}
	}

	public static Set<Long> getRoleModel(long UserID, String perType, ApplicationTypeEnum application) {
		// Passing a null entity number sends the lookup down the perType dimension path and gives
		// it its own cache key.
		return getRoleModel(UserID,perType,application,null, null);
	}
	/**
	 * 校验指定报表功能权限
	 */
	public static boolean checkPageModelFunPerm(long userId, long modelId, String appId, String entityNumber, String permItemId, IFormView formView, boolean checkModel) {

		//当前用户拥有所有维度的权限，则返回true
		if (checkModel && ModelServiceHelper.isUserHasRootPermByModel(userId, modelId)) {
			return true;
		}

		// The seven-argument check is used so that the BGRP fallback also applies here.
		int re = checkItemPermission(userId, modelId, appId, entityNumber, permItemId, formView, checkModel);
		return re == 1;
	}

    /**
     * 特殊指定的报表 按BGRP应用校验功能权限
     */
    public static int checkBGRP4SpecialApp(Long modelId, Long userId, String formId, String checkAppId, String permItemId, IFormView formView, boolean checkModel) {
        // Stays 0 unless every condition below holds, so callers treat this result as no
        // permission.
        int permResult = 0;
        AppInfo bgrpInfo = AppMetadataCache.getAppInfoByNumber(ApplicationTypeEnum.BGRP.getAppnum());
        //过滤哪些应用不能走该分支
        if ((NewEbAppUtil.bgrpEbModelPage.contains(formId) || NewEbAppUtil.bgrpNewEbPage.contains(formId))
            && checkModel
            && !bgrpInfo.getId().equals(checkAppId)) {
            //从这些应用打开的页面不再按BGRP校验
            if (formView != null) {
                String appId = formView.getFormShowParameter().getAppId();
                // The form's application id from the show parameter is compared with application
                // numbers; a match on any of these four ends the fallback with 0.
                if (ApplicationTypeEnum.BGRP.getAppnum().equals(appId) ||
                    ApplicationTypeEnum.EB.getAppnum().equals(appId) ||
                    ApplicationTypeEnum.BGMD.getAppnum().equals(appId) ||
                    ApplicationTypeEnum.BGM.getAppnum().equals(appId)) {
                    return permResult;
                }
            }
            //BGRP 的 appId传入的是bgrp的Id
            permResult = checkItemPermission(userId, modelId, bgrpInfo.getId(), formId, permItemId, true);
        }
        return permResult;
    }

    public static int checkItemPermission(long userId, long dimObjId, String appId, String entityNumber, String permItemId) {
        // With a null view the form-origin exclusion in checkBGRP4SpecialApp is skipped, so any
        // listed form may still pass through BGRP.
        return checkItemPermission(userId, dimObjId, appId, entityNumber, permItemId, null, true);
    }

    /**
     * 校验模型功能权限
     */
    public static int checkItemPermission(long userId, long dimObjId, String appId, String entityNumber, String permItemId, IFormView formView, boolean checkModel) {
        // The BGRP fallback runs only when the plain check returns exactly 0.
        int permResult = checkItemPermission(userId, dimObjId, appId, entityNumber, permItemId, checkModel);
        //无权限时再按BGRP特殊报表校验
        if (permResult == 0) {
            permResult = FunPermissionHelper.checkBGRP4SpecialApp(dimObjId, userId, entityNumber, appId, permItemId, formView, checkModel);
        }
        return permResult;
    }

	/**
	 * 校验模型功能权限
	 * @param userId 用户id
	 * @param dimObjId 维度对象id
	 * @param appId 应用id
	 * @param entityNumber 实体编号
	 * @param permItemId 权限项id
	 * @param checkModel  是否校验模型，为false时不校验模型
	 * @return 0:无权限； 1：有权限；
	 */
	private static int checkItemPermission(long userId, long dimObjId, String appId, String entityNumber, String permItemId, boolean checkModel) {
		int permResult;
		// The datasource entity, or a call with checkModel false, is checked on the DIM_NULL
		// dimension with object id 0, so the model id has no effect in that case.
		if (checkModel && !isDatasource(entityNumber)) {
			//模型表
			permResult = PermissionServiceHelper.checkPermission(userId, "epm_model", dimObjId, appId, entityNumber, permItemId);
		} else {
			permResult = PermissionServiceHelper.checkPermission(userId, "DIM_NULL", 0L, appId, entityNumber, permItemId);
		}
		return permResult;
	}

	/**
	 * 是否底稿数据源
	 */
	public static boolean isDatasource(String entityNumber) {
		return "bcm_datasourceedit".equals(entityNumber);
	}

}
