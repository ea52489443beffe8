/*
 * Checks each budget model selected for deletion against the records that still depend on it.
 * These are templates, delete permission, control versions, dimension matching rules, control
 * dimensions, control rules, centralized control schemes, member mappings and, for non-EB models,
 * tasks. Each failed check puts the model's name and its entity into a pair of parallel lists
 * during a single pass. Afterwards each pair becomes one localized error per entry. Errors thrown
 * by the cube deletion check are added inside the loop, so they come before the other messages for
 * the same entity.
 */
package kd.epm.eb.cube.model.validators;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 *删除预算体系校验
 */
public class BgmdModelDeleteValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		List<String> templateList = new ArrayList<String>();
		List<ExtendedDataEntity> dyList = new ArrayList<ExtendedDataEntity>();
		List<String> listperm = new ArrayList<String>();
		List<ExtendedDataEntity> dypermList = new ArrayList<ExtendedDataEntity>();

		// Each name list is paired with an entity list at the same index, so entry i of the names
		// always belongs to entity i of its partner.
		List<String> listcVersion = new ArrayList<String>(dataEntities.length);
		List<ExtendedDataEntity> dycVersionList = new ArrayList<ExtendedDataEntity>(dataEntities.length);

		List<String> listdimmaterule = new ArrayList<String>(dataEntities.length);
		List<ExtendedDataEntity> dydimmateruleList = new ArrayList<ExtendedDataEntity>(dataEntities.length);

		List<String> listdimmembermapping = new ArrayList<String>(dataEntities.length);
		List<ExtendedDataEntity> dydimmembermappingList = new ArrayList<ExtendedDataEntity>(dataEntities.length);

		List<String> listTask = new ArrayList<String>(dataEntities.length);
		List<ExtendedDataEntity> dyTask = new ArrayList<ExtendedDataEntity>(dataEntities.length);

		List<String> rules = new ArrayList<>(dataEntities.length);
		List<ExtendedDataEntity> rulesDe = new ArrayList<>(dataEntities.length);

		List<String> ctrlDims = new ArrayList<>(dataEntities.length);
		List<ExtendedDataEntity> ctrlDimsDe = new ArrayList<>(dataEntities.length);

		List<String> cent = new ArrayList<>(dataEntities.length);
		List<ExtendedDataEntity> centDe = new ArrayList<>(dataEntities.length);

		// An appnumber option set by the caller decides EB directly; without it, the models
		// themselves are looked up.
		String appNum = this.getValidateContext().getOption().getVariableValue("appnumber", "");
		boolean isEb = false;
		if(StringUtils.isNotEmpty(appNum)){
			isEb = ApplicationTypeEnum.EB.getAppnum().equals(appNum);
		}else{
			// isEb is overwritten on each pass, so with several entities the last one's result
			// decides the template entity and the task check for all of them.
			for (ExtendedDataEntity de : dataEntities) {
				isEb = ModelUtils.isEbModel(de.getDataEntity().getLong("id"));
			}
		}
		// EB models keep their templates in a different entity, so the template query uses
		// eb_templateentity_bg for EB and eb_templateentity otherwise.
		String key = isEb ? "eb_templateentity_bg" : "eb_templateentity";
		long modelId = 0L;
		// Collecting the ids in a set lets a single query fetch the level of every selected model.
		Set<Long> set = new HashSet<>(16);
		for (ExtendedDataEntity de : dataEntities) {
			set.add(de.getDataEntity().getLong("id"));
		}
		Set<Long> allMainSubModelIds = checkMainSubModel(set);
		for (ExtendedDataEntity de :dataEntities) {
			DynamicObject dot = de.getDataEntity();
			modelId = dot.getLong("id");
			String  name = dot.getString("name");
			// Models returned by checkMainSubModel (those whose level is not "0") skip the
			// template check, so the template query only runs for the rest.
			if(!allMainSubModelIds.contains(modelId) && isExitTemplate(modelId,key)){
				templateList.add(name);
				dyList.add(de);
			}
			//删除体系权限校验
			if(!hasDeletePerm(modelId)){
				listperm.add(name);
				dypermList.add(de);
			}
			if(isExitControlVersion(modelId)) {
				listcVersion.add(name);
				dycVersionList.add(de);
			}
			if(isExitDimMateRule(modelId)) {
				listdimmaterule.add(name);
				dydimmateruleList.add(de);
			}
			//校验是否存在控制维度
			if(isExitControlDims(modelId)){
				ctrlDims.add(name);
				ctrlDimsDe.add(de);
			}
			//校验是否存在控制方式
			if(isExitControlRule(modelId)){
				rules.add(name);
				rulesDe.add(de);
			}
			//集中管控方案
			if(isExitControlCentralized(modelId)){
				cent.add(name);
				centDe.add(de);
			}
			if(isExitDimMemberMapping(modelId)) {
				listdimmembermapping.add(name);
				dydimmembermappingList.add(de);
			}
			//判断是否存在编制任务
			if(!isEb && isExitTask(modelId)) {
				listTask.add(name);
				dyTask.add(de);
			}
			// A KDBizException from the cube check becomes an error on this entity, and the loop
			// continues with the next entity; other exceptions are not caught.
			try {
				CubeUtils.get().checkDeleteModel(dot);
			} catch (KDBizException ex) {
				this.addErrorMessage(de, ex.getMessage());
			}
		}


		// One message is built per collected name and attached to the entity at the same index.
		if(templateList.size() > 0){
			for (int i = 0; i < templateList.size(); i++) {
				String msg = ResManager.loadResFormat("删除失败，%1已经存在模板记录。", "BgmdModelDeleteValidator_0", "epm-eb-cube"
						, templateList.get(i));
				this.addErrorMessage(dyList.get(i), msg);
			}
		}
		if(listperm.size()>0) {
			for (int i = 0; i < listperm.size(); i++) {
				String msg = ResManager.loadResFormat("删除失败，您没有“%1”体系的删除权限。"
						, "BgmdModelDeleteValidator_1", "epm-eb-cube"
						, listperm.get(i));
				this.addErrorMessage(dypermList.get(i), msg);
			}
		}
		if(listcVersion != null && listcVersion.size() > 0) {
			for (int i = 0; i < listcVersion.size(); i++) {
				String msg = ResManager.loadResFormat("删除失败，“%1”已存在控制版本记录。","BgmdModelDeleteValidator_3",
						"epm-eb-cube", listcVersion.get(i));
				this.addErrorMessage(dycVersionList.get(i), msg);
			}
		}
		if(listdimmaterule != null && listdimmaterule.size() > 0) {
			for (int i = 0; i < listdimmaterule.size(); i++) {
				String msg = ResManager.loadResFormat("删除失败，%1已经存在维度匹配规则记录。", "BgmdModelDeleteValidator_4", "epm-eb-cube"
						, listdimmaterule.get(i));
				this.addErrorMessage(dydimmateruleList.get(i), msg);
			}
		}
		if(listdimmembermapping != null && listdimmembermapping.size() > 0) {
			for (int i = 0; i < listdimmembermapping.size(); i++) {
				String msg = ResManager.loadResFormat("删除失败，“%1” 维度成员映射记录已存在。","BgmdModelDeleteValidator_5",
						"epm-eb-cube", listdimmembermapping.get(i));
				this.addErrorMessage(dydimmembermappingList.get(i), msg);
			}
		}
		if(listTask != null && dyTask != null && !listTask.isEmpty()) {
			for (int i = 0; i < listTask.size(); i++) {
				String msg = ResManager.loadResFormat("删除失败，%1已经存在编制任务。", "BgmdModelDeleteValidator_6", "epm-eb-cube"
						, listTask.get(i));
				this.addErrorMessage(dyTask.get(i), msg);
			}
		}
		if(!ctrlDims.isEmpty()){
			for (int i = 0; i < ctrlDims.size(); i++) {
				String msg = ResManager.loadResFormat("删除失败，“%1”已存在控制维度。"
						, "BgmdModelDeleteValidator_7", "epm-eb-cube"
						, ctrlDims.get(i));
				this.addErrorMessage(ctrlDimsDe.get(i), msg);
			}
		}
		//控制方式
		if(!rules.isEmpty()){
			for (int i = 0; i < rules.size(); i++) {
				String msg = ResManager.loadResFormat("删除失败，%1已经存在控制方式。"
						, "BgmdModelDeleteValidator_8", "epm-eb-cube"
						, rules.get(i));
				this.addErrorMessage(rulesDe.get(i), msg);
			}
		}
		if(!cent.isEmpty()){
			for (int i = 0; i < cent.size(); i++) {
				String msg = ResManager.loadResFormat("删除失败，“%1”已存在归口管控方案。"
						, "BgmdModelDeleteValidator_9", "epm-eb-cube"
						, cent.get(i));
				this.addErrorMessage(centDe.get(i), msg);
			}
		}
	}

	private boolean isExitControlVersion(long id) {
		QFilter filter = new QFilter("model.id", "=", id);
		QFilter[] filters = {filter};
		return QueryServiceHelper.exists("eb_controlversion", filters);
	}

	private boolean isExitDimMateRule(long id) {
		// Dimension matching rules link to the model through cardentity.model rather than
		// model.id.
		QFilter filter = new QFilter("cardentity.model", "=", id);
		QFilter[] filters = {filter};
		return QueryServiceHelper.exists("eb_adddimmaterule", filters);
	}


	private boolean isExitControlRule(long modelId) {
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("model", "=", modelId));
		// Only rules whose isdefault is '0' count, so default control rules do not block deletion.
		builder.add(new QFilter("isdefault", "=", '0'));
		return QueryServiceHelper.exists("eb_bgcontrolrulemain", builder.toArrays());
	}

	private boolean isExitControlDims(long modelId){
		QFilter filter = new QFilter("model","=",modelId);
		return QueryServiceHelper.exists("eb_bgmcontroldimension",new QFilter[]{filter});
	}
	private boolean isExitControlCentralized(long modelId) {
		QFilter filter = new QFilter("model","=",modelId);
		return QueryServiceHelper.exists("eb_centralized_entity",new QFilter[]{filter});
	}

	private boolean isExitDimMemberMapping(long id) {
		QFilter filter = new QFilter("model.id", "=", id);
		return QueryServiceHelper.exists("eb_dimmembermapping", new QFilter[]{filter});
	}

	/**
	 * The user has permission when they appear as a user in a permission entry for this model; no
	 * matching row gives false.
	 */
	private boolean hasDeletePerm(long id) {
		QFilter qfmodel = new QFilter("model","=",id);
		QFilter qfuser = new QFilter("modelpermentry.eusers","=", UserUtils.getUserId());
		DynamicObject doc = QueryServiceHelper.queryOne("epm_modelperm"
				,"modelpermentry.id", new QFilter[]{qfmodel,qfuser});
		if(doc != null) {
			return true;
		}
		return false;
	}

	private boolean isExitTemplate(long id,String key) {
		QFilter filter = new QFilter("model.id","=",id);
		return QueryServiceHelper.exists(key, filter.toArray());
	}	

	private boolean isExitTask(long id) {
		QFilter filter = new QFilter("model.id","=",id);
		return QueryServiceHelper.exists("eb_task", filter.toArray());
	}

	/**
	 * 返回level不为0的体系id
	 * @param set 体系id集合
	 */
	private Set<Long> checkMainSubModel(Set<Long> set) {
		// An empty id set returns an empty result without running a query.
		Set<Long> result = new HashSet<>(16);
		if (CollectionUtils.isNotEmpty(set)) {
			QFilter qFilter = new QFilter("id", "in", set);
			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epm_model", "id,level", qFilter.toArray());
			if (CollectionUtils.isNotEmpty(dynamicObjects)) {
				for (DynamicObject dynamicObject : dynamicObjects) {
					// Models whose level is anything other than "0" are collected; for example,
					// with id 1 at level 0 and id 2 at level 1, only 2 is returned.
					if (!StringUtils.equals("0", dynamicObject.getString("level"))) {
						result.add(dynamicObject.getLong("id"));
					}
				}
			}
		}
		return result;
	}
}
