/*
 * Produces and checks numbers for dimension members. getCodeNumber builds an unsaved member object
 * carrying the dimension, model, parent and creator, and passes it to the code rule service. It
 * retries until the number differs from every existing member number of that dimension. doCheck
 * turns the format and reserved-word checks into an error message, or null when both pass.
 */
package kd.epm.eb.model.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.pojo.NumberTipTypeEnum;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 维度成员编码生成与校验工具
 */
public class DimMemberNumberUtil {
	/**
	 * 获取维度成员编码基于编码规则
	 *
	 * @param modelCacheHelper
	 * @param dimnumber
	 * @param parent
	 * @param onlyRead
	 * @return
	 */
	public static String getCodeNumber(IModelCacheHelper modelCacheHelper,String dimnumber,DynamicObject parent,boolean onlyRead){
		Dimension dimension = modelCacheHelper.getDimension(dimnumber);
		// A dimension missing from the model cache, or one without a member entity, yields null.
		if (dimension == null)
			return null;
		String entityId = dimension.getMemberModel();
		if (StringUtils.isEmpty(entityId))
			return null;
		DynamicObject memberDy = BusinessDataServiceHelper.newDynamicObject(entityId);

		// The dimension object is new and unsaved; only its number and name are set.
		DynamicObject dimensionDy = BusinessDataServiceHelper.newDynamicObject("epm_dimension");
		dimensionDy.set("number",dimnumber);
		dimensionDy.set("name",dimension.getName());
		memberDy.set("dimension", dimensionDy);

		DynamicObject modelDy = BusinessDataServiceHelper.loadSingleFromCache(modelCacheHelper.getModelobj().getId(), "epm_model");
		memberDy.set("model", modelDy);

		// A null parent becomes 0 for a root member; otherwise the parent is reloaded from the
		// cache by its primary key in the member entity.
		if (parent == null) {
			//根节点
			memberDy.set("parent",0);
		}else {
			//非根节点
			parent = BusinessDataServiceHelper.loadSingleFromCache(parent.getPkValue(), entityId);
			memberDy.set("parent",parent);
		}
		DynamicObject creatorDy = BusinessDataServiceHelper.loadSingleFromCache(UserUtils.getUserId(), "bos_user");
		memberDy.set("creator",creatorDy);
		String number = null;
		// With onlyRead, readNumber is called once and no uniqueness check runs; otherwise
		// getNumber is called in the retry loop.
		if(!onlyRead) {
			QFBuilder builder = new QFBuilder();
			builder.add("model", "=", modelCacheHelper.getModelobj().getId());
			builder.add("dimension", "=", dimension.getId());
			// Existing numbers are fetched once before the loop, so each generated number is
			// compared only against this snapshot.
			DynamicObjectCollection members = QueryServiceHelper.query(entityId,"id,number", builder.toArray());
			//编码单一性校验
			int count = 0;
			// Each try asks for a new number, and a null number ends the method at once. The loop
			// stops at the first unique number or after 10000 tries, and the last number is then
			// returned as it is.
			do{
				number = CodeRuleServiceHelper.getNumber(entityId, memberDy, null);
				if (number == null)
					return number;
				count++;
			} while (!checkNumberOnly(members,number) && count < 10000)
			;
		}else {
			number = CodeRuleServiceHelper.readNumber(entityId, memberDy, null);
		}
		return number;
	}

	/**
	 * 检查新诞生的编码唯一性
	 *
	 * @param members
	 * @param newNumber
	 * @return
	 */
	private static boolean  checkNumberOnly(DynamicObjectCollection members,String newNumber) {
		for(DynamicObject dy : members) {
			// The comparison ignores case, so "ABC" counts as a duplicate of "abc".
			if(newNumber.equalsIgnoreCase(dy.getString("number"))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 返回最终校验结果
	 */
	public static String doCheck(String newnumber){
		// Null means the number passed both checks; otherwise the message is the number, a colon,
		// and the standard coding tip.
		if(NumberCheckUtils.checkNumber(newnumber)  && !NumberCheckUtils.checkReservedWordNumber(newnumber))
		{
			return null;
		}
		StringBuilder msgSb = new StringBuilder();
		msgSb.append(newnumber);
		msgSb.append(":");
		msgSb.append(NumberCheckUtils.getNumberTipString(NumberTipTypeEnum.CODE, false, false));
		return msgSb.toString();
	}
}
