/*
 * Remembers, per user, the last model and related picks (org, period, currency, version, business
 * model) made on a form, storing them in the epm_userselect entity and reading them back later.
 * Writes run on a background executor: each save loads the matching record or creates one, fills
 * its fields and saves it. Reads take the newest dated record for the user across application
 * indexes derived from the current application, and return it only if its model is in the set
 * built by selectPowerModel. That set unions limited models with function-permission and
 * role-based models for the form id that getViewBillFormId resolves.
 */
package kd.epm.eb.common.utils;

import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.log.DebugHelper;
import kd.epm.eb.common.model.UserSelectModel;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;

/**
 * 用户记忆缓存类，用于记录用户关闭页面时的选择
 */
public class UserSelectServiceHelperNew {

	/**
	 * Field name of the remembered model id, used both when writing records and when checking a
	 * read record against the permitted model set.
	 */
	public static final String MODEL = "model";
    /**
     * Comma-separated field list used as the select list when loading or querying epm_userselect
     * records.
     */
    public static final String defaultFileds = "id,model,application,entity,period,currency,modifier,onlymodel,formid,date,version,bizmodel,modeltype";

	/**
	 * 根据页面的选择存储用户操作的信息==========================
	 *
	 * @param userSelectModel
	 * @return void
	 */
	public static void saveUserSelect(UserSelectModel userSelectModel){
		// A null model or an empty modifier means there is no user to key the record on, so
		// nothing is saved.
		if(userSelectModel == null || IDUtils.isNull(userSelectModel.getModifier())) {
			return;
		}
		// The load and save run on the executor, so the caller returns before the record is
		// written and a later read may still see the old record.
		EBThreadPoolExecutor.executeOnce(() -> {
			DynamicObject userSelect=null;
            try {

                // An empty form id is matched as a single space, the same convention
                // saveUserSelectBizModel uses for its form-id filter.
                QFilter qf = new QFilter("formid", "=", " ");
                if (StringUtils.isNotEmpty(userSelectModel.getFormid())) {
                    qf = new QFilter("formid", "=", userSelectModel.getFormid());
                }
                // One record per application, modifier and form id is expected; its fields are
                // overwritten rather than a new row being added.
                userSelect = BusinessDataServiceHelper.loadSingle("epm_userselect", defaultFileds,
                        new QFilter[]{//
                                new QFilter("application", "=", userSelectModel.getApplication().getIndex()),//
                                new QFilter("modifier", "=", userSelectModel.getModifier()),//
                                qf});
            } catch (Exception e) {
                DebugHelper.debugDataObjectType("epm_userselect","epm_model");
                // The failure is rethrown inside the background task, so it does not reach the
                // caller of saveUserSelect.
                throw new RuntimeException(e);
            }
			DynamicObject userSelectObject;
			if(userSelect == null){
				userSelectObject = BusinessDataServiceHelper.newDynamicObject("epm_userselect");
			}else{
				userSelectObject=userSelect;
			}
			userSelectObject.set(MODEL,userSelectModel.getModel());

			// When more than the model is remembered, a null or zero id leaves the stored field as
			// it was. For example, saving with org 0 after an earlier save with org 12 keeps org
			// 12 on the record.
			if(!userSelectModel.isOnlyModel()) {
				if(userSelectModel.getBizModelId() != null && userSelectModel.getBizModelId() != 0)
					userSelectObject.set("bizmodel",userSelectModel.getBizModelId());
				if (userSelectModel.getOrg() != null && userSelectModel.getOrg() != 0)
					userSelectObject.set("entity", userSelectModel.getOrg());
				if (userSelectModel.getPeriod() != null && userSelectModel.getPeriod() != 0)
					userSelectObject.set("period", userSelectModel.getPeriod());
				if (userSelectModel.getCurrency() != null && userSelectModel.getCurrency() != 0)
					userSelectObject.set("currency", userSelectModel.getCurrency());
				if (userSelectModel.getVersion() != null && userSelectModel.getVersion() != 0)
					userSelectObject.set("version", userSelectModel.getVersion());

            } else {
                // In model-only mode every dependent selection is cleared, so a later read returns
                // only the model.
                userSelectObject.set("bizmodel", null);
                userSelectObject.set("entity", null);
                userSelectObject.set("period", null);
                userSelectObject.set("currency", null);
                userSelectObject.set("version", null);
			}
			userSelectObject.set("modifier",userSelectModel.getModifier());
			userSelectObject.set("application",userSelectModel.getApplication().getIndex());
			// Stored as the text "1" or "0"; transformDynamicObjectToUserSelect reads it back with
			// getBoolean.
			userSelectObject.set("onlymodel",userSelectModel.isOnlyModel()?"1":"0");
			userSelectObject.set("formid",userSelectModel.getFormid());
			userSelectObject.set("date",userSelectModel.getDate());
			// 补充模型类型字段
			userSelectObject.set("modeltype",userSelectModel.getModelType());
			SaveServiceHelper.save(userSelectObject.getDynamicObjectType(),new DynamicObject[]{userSelectObject});
		},"saveUserSelect");
	}

	/**
	 * 从用户选择表获取最近的切换页面的选择项：模型、组织等，选择有效项（如果用户变更了权限等）
	 * @param userId
	 * @return
	 */
	public static UserSelectModel getUserSelect(Long userId, String selectFileds, ApplicationTypeEnum application, IFormView formView){
		// Maps the current application to the application indexes whose saved selections may be
		// reused. For example, BGM reads records saved under BGMD or BGM; an application with no
		// branch leaves the list null.
		List<String> indexList = null;
		if(ApplicationTypeEnum.BGMD == application	|| ApplicationTypeEnum.BGM == application){
		    indexList = Lists.newArrayList(ApplicationTypeEnum.BGMD.getIndex(),ApplicationTypeEnum.BGM.getIndex());
        }else if(ApplicationTypeEnum.EB == application){
            indexList = Lists.newArrayList(ApplicationTypeEnum.EB.getIndex());
        }else if(ApplicationTypeEnum.BGC == application) {
            indexList = Lists.newArrayList(ApplicationTypeEnum.BGMD.getIndex(),ApplicationTypeEnum.BGM.getIndex(),//
                    ApplicationTypeEnum.EB.getIndex(), ApplicationTypeEnum.BG.getIndex());
        }else if(ApplicationTypeEnum.BG == application) {
            indexList = Lists.newArrayList(ApplicationTypeEnum.BG.getIndex());
        }else if(ApplicationTypeEnum.BGBD == application) {
            indexList = Lists.newArrayList(ApplicationTypeEnum.BGMD.getIndex(),ApplicationTypeEnum.BGM.getIndex());
		}else if(ApplicationTypeEnum.BGRP == application) {
			indexList = Lists.newArrayList(ApplicationTypeEnum.BGRP.getIndex());
		}
		if (indexList != null) {
			// Every matched application also accepts records saved under BGBD and BGC, so EB ends
			// up as EB, BGBD, BGC.
			indexList.add(ApplicationTypeEnum.BGBD.getIndex());
			indexList.add(ApplicationTypeEnum.BGC.getIndex());
        }

		Set<Long> modelIds = selectPowerModel(application, formView);

		// The query is ordered by date descending and limited to one row, so only the newest dated
		// record is checked against the permitted models.
		DynamicObjectCollection userSelects = queryUserSelectBys(selectFileds, new QFilter[]{//
		        new QFilter("modifier", "=", userId),//
        		new QFilter("application", "in", indexList),
                new QFilter("date", "is not null", "") });// 必须有日期才记忆
		if(!userSelects.isEmpty()){
			for(DynamicObject dynamicObject : userSelects){
				// If the newest record's model is not permitted, for example after the user lost
				// access to it, the method returns null.
				if(modelIds.contains(dynamicObject.getLong(MODEL))) {
					return transformDynamicObjectToUserSelect(dynamicObject);
				}
			}
		}
		return null;
	}

	/**
	 * 根据formid查询记录
	 * @param formView
	 * @return
	 */
	public static Map<Object, DynamicObject> queryUserSelectByTask(IFormView formView) {
		// Loads through the cache every record of the current user for the view's entity id, keyed
		// by primary key.
		return  queryUserSelectByForm(defaultFileds, new QFilter[]{//
				new QFilter("modifier", "=", UserUtils.getUserId()), // 修改人
				new QFilter("formid", "=", formView.getEntityId()), // 窗口ID
		});
	}

	public static DynamicObjectCollection queryUserSelectBys(String selectFileds, QFilter[] qFilters){
		// Returns at most one row, the most recent by date.
		return QueryServiceHelper.query("epm_userselect",selectFileds, qFilters,"date desc",1);
	}

	public static Map<Object, DynamicObject> queryUserSelectByForm(String selectFileds, QFilter[] qFilters){
		
		return  BusinessDataServiceHelper.loadFromCache("epm_userselect", selectFileds, qFilters);
	}


	/**
	 * Rebuilds a UserSelectModel from a stored record; null input gives null.
	 */
	public static UserSelectModel transformDynamicObjectToUserSelect(DynamicObject dynamicObject){
		if(dynamicObject == null)
			return null;
		UserSelectModel userSelect =new UserSelectModel();
		userSelect.setId(dynamicObject.getLong("id"));
		userSelect.setModel(dynamicObject.getLong(MODEL));
		userSelect.setOrg(dynamicObject.getLong("entity"));
		userSelect.setCurrency(dynamicObject.getLong("currency"));
		userSelect.setModifier(dynamicObject.getLong("modifier"));
		userSelect.setPeriod(dynamicObject.getLong("period"));
		userSelect.setVersion(dynamicObject.getLong("version"));
		userSelect.setApplication(ApplicationTypeEnum.getEnumByIndex(dynamicObject.getString("application")));
		userSelect.setOnlyModel(dynamicObject.getBoolean("onlymodel"));
		userSelect.setFormid(dynamicObject.getString("formid"));
		userSelect.setBizModelId(dynamicObject.getLong("bizmodel"));
		return userSelect;
	}

	/**
	 * 用户是否有查看主界面选择源权限， ids 取 有权限的模型ID
	 * @param view
	 * @return
	 */
	public static Long selectRight( IFormView view ){
		// Uses the resolved bill form id so that permissions on list views are checked against the
		// underlying bill form.
		String source = getViewBillFormId(view);
        ApplicationTypeEnum app=CommonServiceHelper.queryEBApp(view);
		Set<Long> ids = ModelServiceHelper.getLimitedModelListByUser(app);
		// 产品添加权限：  算法：   用户所在模型所属角色的功能权限
		Set<Long> haspermids = FunPermissionHelper.getEffectiveByPermModel(source, app); 
		Set<Long> perRoleIds = FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model", app, source,
				"47150e89000000ac");
		// The permitted set is the union of limited models, role-based models and models with
		// effective function permission; the newest-modified of them is returned.
		ids.addAll(perRoleIds);
		ids.addAll(haspermids);
		return getLastModifiedModelId( ids, app);
	}
	public static Long getLastModifiedModelId(Set<Long> ids){
		return getLastModifiedModelId(ids,null);
	}
	/**
	 *
	 * @param ids
	 * @param appType 需要适用数据源
	 * @return
	 */
	public static Long getLastModifiedModelId(Set<Long> ids,ApplicationTypeEnum appType){
		// Picks the model among the given ids with the latest modify time, and returns 0 when none
		// matches.
		QFilter filter=new QFilter("id", "in", ids);
		// Only EB, BG and BGMD restrict the result to models of that report type; other
		// application types or null search all given ids.
		if(appType!=null&&(ApplicationTypeEnum.EB==appType||ApplicationTypeEnum.BG==appType
				||ApplicationTypeEnum.BGMD==appType)){
			filter.and("reporttype","=",appType.getIndex());
		}
		DynamicObjectCollection query = QueryServiceHelper.query( "epm_model", "id", filter.toArray(),"modifytime DESC",1);
		if (query.size() > 0) {
			return query.get(0).getLong("id");
		}
		return 0l;
	}

	public static Set<Long> selectPowerModel(ApplicationTypeEnum application, IFormView formView){
		// Builds the set of models the current user may use on this form, as the union of three
		// permission sources.
		String source = getViewBillFormId(formView);
		Set<Long> permIdSet = ModelServiceHelper.getLimitedModelListByUser(application);
		ApplicationTypeEnum app=CommonServiceHelper.queryEBApp(formView);
		Set<Long> haspermids = FunPermissionHelper.getEffectiveByPermModel(source, app);
		Long userId = UserUtils.getUserId();
		Set<Long> perRoleIds = null;
		// For BGRP the role lookup uses the passed application, while every other case uses the
		// application resolved from the view.
		if (ApplicationTypeEnum.BGRP == app) {
			perRoleIds = FunPermissionHelper.getRoleModel(userId, "epm_model", application, source, //
					"47150e89000000ac");
		} else {
			perRoleIds = FunPermissionHelper.getRoleModel(userId, "epm_model", app, source, "47150e89000000ac");
		}
		permIdSet.addAll(perRoleIds);
		permIdSet.addAll(haspermids);
		return permIdSet;
	}

	/**
	 * List shells (bos_list, bos_templatetreelist, bos_treelist) report a generic entity id, so
	 * the bill form id they show is used instead; any other view keeps its own entity id.
	 */
	private static String getViewBillFormId(IFormView formView){
		String source = formView.getEntityId();
		if(formView instanceof ListView && "bos_list".equals(source)){
			source = ((ListView)formView).getBillFormId();
		}else if(formView instanceof ListView && "bos_templatetreelist".equals(source)){
			source = ((ListView)formView).getBillFormId();
		}else  if(formView instanceof ListView && "bos_treelist".equals(source)){
			source = ((ListView)formView).getBillFormId();
		}
		return source;
	}
	/**
	 * 保存BizModel选项
	 * @param modelId
	 * @param bizModelId
	 */
	public static void saveUserSelectBizModel(long modelId, long bizModelId, String formId,String appIndex){
		// Runs in the background; finds the record by user, model, business model, form id and
		// application, creating it when absent.
		EBThreadPoolExecutor.executeOnce(() -> {

			QFilter qfs = new QFilter("modifier", "=", UserUtils.getUserId());
			qfs.and(new QFilter("model", "=", modelId));
			qfs.and(new QFilter("bizmodel", "=", bizModelId));
			qfs.and(new QFilter("formid", "=", StringUtils.isNotEmpty(formId) ? formId : " "));
			qfs.and(new QFilter("application", "=", appIndex));
			DynamicObject userSelect = BusinessDataServiceHelper.loadSingle("epm_userselect",defaultFileds,
					qfs.toArray());
			// Key fields are set only on a new record; an existing one already matches them
			// through the filter.
			if(userSelect == null) {
				userSelect = BusinessDataServiceHelper.newDynamicObject("epm_userselect");
				userSelect.set(MODEL, modelId);
				userSelect.set("bizModel", bizModelId);
				userSelect.set("modifier",UserUtils.getUserId());
				userSelect.set("application", appIndex);
				userSelect.set("formid",formId);
			}
			userSelect.set("onlymodel","0");
			// Refreshing the date makes this record the newest, so date-descending reads pick it
			// first.
			userSelect.set("date", TimeServiceHelper.now());
			SaveServiceHelper.save(userSelect.getDynamicObjectType(),new DynamicObject[]{userSelect});
		},"");
	}

	/**
	 * Resolves the application from the form's app id, picks the application indexes to search,
	 * and returns the newest dated record only if its model is permitted.
	 */
	public static DynamicObject getUserSelect(IFormView formView,List<String> appTypes) {
		ApplicationTypeEnum application=ApplicationTypeEnum
				.getEnumByNumber(formView.getFormShowParameter().getAppId(),formView);
		List<String> indexList = null;
		if(ApplicationTypeEnum.BGMD == application	|| ApplicationTypeEnum.BGM == application){
		    indexList = Lists.newArrayList(//
		            ApplicationTypeEnum.BGMD.getIndex(//
		            		),ApplicationTypeEnum.BGM.getIndex(),ApplicationTypeEnum.BGC.getIndex());
        }else if(ApplicationTypeEnum.EB == application){
            indexList = Lists.newArrayList(ApplicationTypeEnum.EB.getIndex(),ApplicationTypeEnum.BGC.getIndex());
        }else if (ApplicationTypeEnum.BGC == application || ApplicationTypeEnum.BGBD == application){
            indexList = Lists.newArrayList(//
                    ApplicationTypeEnum.BGMD.getIndex(),//
                    ApplicationTypeEnum.BGM.getIndex(),//
                    ApplicationTypeEnum.EB.getIndex(),
                    ApplicationTypeEnum.BGC.getIndex(),
                    ApplicationTypeEnum.BGBD.getIndex());
        }else if(ApplicationTypeEnum.BG == application) {
            indexList = Lists.newArrayList(ApplicationTypeEnum.BG.getIndex(),ApplicationTypeEnum.BGC.getIndex());
        }
		
		// A non-empty appTypes list replaces the derived index list entirely.
		if(appTypes != null && !appTypes.isEmpty()){
			indexList = Lists.newArrayList(appTypes);
		}

		QFilter[] qFilters = new QFilter[] {//
				new QFilter("modifier", "=", UserUtils.getUserId()),//
				new QFilter("application", "in",indexList ),//
				new QFilter("date", "is not null", "") };// 必须有日期才记忆

		DynamicObjectCollection userMemorys = QueryServiceHelper.query("epm_userselect", defaultFileds,
				qFilters, "date desc",1);

		if (!userMemorys.isEmpty()) {
			Set<Long> permIds = new HashSet<Long>();
			// For BGBD a record is accepted if its model is permitted under either BGMD or EB, so
			// the two permission sets are merged.
			if(ApplicationTypeEnum.BGBD == application){
				permIds.addAll(selectPowerModel(ApplicationTypeEnum.BGMD, formView));
				permIds.addAll(selectPowerModel(ApplicationTypeEnum.EB, formView));
			}else{
				permIds.addAll(selectPowerModel(application, formView));
			}
			for (DynamicObject dynamicObject : userMemorys) {
				if(permIds.contains(dynamicObject.getLong(MODEL))){
					return dynamicObject;
				}
			}
		}
		// Null when the user has no dated record or the newest one's model is not permitted.
		return null;
	}

}
