/*
 * Base validator for dimension member saves. For each data entity it runs three checks in order:
 * the number check, the coding-rule check and the name check. A non-empty message from any check
 * is recorded as the error. Subclasses adapt the checks by overriding the field-key getters and
 * isCheckModel, which the checks read instead of fixed field names. Messages come from localized
 * resources.
 */
package kd.epm.eb.cube.dimension.savevalidator;

import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.pojo.NumberTipTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

public abstract class BaseMemberSaveValidator extends AbstractValidator {


	@Override
	public void validate() {
		// getDataEntities may return null, and null entries in the array are skipped.
		ExtendedDataEntity[] ede = getDataEntities();
		if (ede != null) {
			for (ExtendedDataEntity entity : ede) {
				if (entity == null) {
					continue;
				}
				String checkMsg;
				DynamicObject object = entity.getDataEntity();
				checkMsg = $checkNumber(object);
				if (StringUtils.isNotEmpty(checkMsg)) {
					addErrorMessage(entity, checkMsg);
					// Returning here leaves the whole loop, so entities after the first failing
					// one are not checked.
					return;
				}
				checkMsg = $checkCodingRule(object);
				if (StringUtils.isNotEmpty(checkMsg)) {
					addErrorMessage(entity, checkMsg);
					return;
				}

				checkMsg = $checkName(object);
				if (StringUtils.isNotEmpty(checkMsg)) {
					addErrorMessage(entity, checkMsg);
					return;
				}

			}
		}
	}

	/**
	 * 校验名称
	 */
	protected String $checkName(DynamicObject object) {
		//校验名称
		String name = String.valueOf(object.get(getNameFieldKey()));
		// An empty name fails before the model is looked at.
		if (StringUtils.isEmpty(name)) {
			return ResManager.loadKDString("名称不能为空。", "BgmdModelSaveValidator_1", "epm-eb-cube");
		}
		Long id = object.getLong("id");
		Long modelId = object.getLong(getModelIdFieldKey());
		// The model is required only while isCheckModel returns true; a subclass returning false
		// drops this rule.
		if (isCheckModel() && IDUtils.isNull(modelId)) {
			return ResManager.loadKDString("预算体系不允许为空，请选择填写。", "ModelPermSaveValidator_0", "epm-eb-cube");
		}
		QFBuilder builder = new QFBuilder();
		builder.add(getModelFieldKey(), "=", modelId);
		builder.add(getNameFieldKey(), "=", name.trim());
		if (IDUtils.isNotNull(id)) {
			builder.and("id", "!=", id);
		}
		return null;
	}

	/**
	 * Default for all checks is that the model id must be present.
	 */
	protected boolean isCheckModel(){
		return true;
	}
	protected String getModelFieldKey(){
		return "model";
	}
	protected String getModelIdFieldKey(){
		return "model.id";
	}
	protected String getNameFieldKey(){
		return "name";
	}
	protected String getNumberFieldKey(){
		return "number";
	}

	protected String getShowNumberFieldKey(){
		return "shownumber";
	}

	protected String $checkNumber(DynamicObject object) {
		//校验编码
		String number = String.valueOf(object.get(getNumberFieldKey()));
		if (StringUtils.isEmpty(number)) {
			return ResManager.loadKDString("内码不能为空。", "BaseMemberSaveValidator_1", "epm-eb-cube");
		}

		String showNumber = String.valueOf(object.get(getShowNumberFieldKey()));
		if(StringUtils.isEmpty(showNumber)){
			return ResManager.loadKDString("编码不能为空。",
					"BgmdModelSaveValidator_0","epm-eb-cube");
		}

		Long id = object.getLong("id");
		Long modelId = object.getLong(getModelIdFieldKey());
		// The existence of the id in the validator's entity decides new versus existing. An
		// existing record passes once its number and display number are non-empty, with no model
		// check.
		boolean isNew = !QueryServiceHelper.exists( getEntityKey() , id );
		if (!isNew) {
			return null;
		}
		if(isCheckModel() && IDUtils.isNull(modelId)){
			return ResManager.loadKDString("预算体系不允许为空，请选择填写。", "ModelPermSaveValidator_0",
					"epm-eb-cube");
		}
		QFBuilder builder = new QFBuilder();
		builder.add(getModelFieldKey(), "=", modelId );
		builder.add(getNumberFieldKey(), "=", number.trim());
		if (IDUtils.isNotNull(id)) {
			builder.and("id", "!=", id);
		}
		return null;
	}

	protected boolean isCheckNumberIgnIgnoreCase() {
		return true;

	}

	/**
	 * 检查编码，忽略大小写
	 */
	protected String $checkNumberIgnIgnoreCase(Long modelId, Long id, String number) {
		// Scopes the query to the model and, when an id is given, excludes the member itself.
		QFBuilder builder = new QFBuilder();
		builder.add(getModelFieldKey(), "=", modelId );
		if (IDUtils.isNotNull(id)) {
			builder.and("id", "!=", id);
		}

		// try-with-resources closes the DataSet even when the loop returns early with a message.
		try( DataSet ds = QueryServiceHelper.queryDataSet( "queryNumber" ,
				getEntityKey(),
				"id," + getNumberFieldKey(),
				builder.toArray() , null ) ){
			// A null DataSet is treated as no clash.
			if (ds == null) {
				return null;
			} else {
				for (Iterator<Row> it = ds.iterator(); it.hasNext(); ) {
					Row row = it.next();
					// Comparison ignores case; for example, "a01" clashes with an existing "A01"
					// and yields the "already exists" message with the given number.
					if (number.equalsIgnoreCase(row.getString(getNumberFieldKey()))) {
						return ResManager.loadResFormat("编码“%1”已存在于该体系中。",
								"DimensionMemberSaveValidator_6", "epm-eb-cube",
								number);
					}
				}
			}
		}
		return null;
	}


	protected String $checkCodingRule(DynamicObject object) {
		//校验编码
		String number = String.valueOf(object.get(getNumberFieldKey()));
		// _checkCodingRule returns true when the number breaks the rule, and the tip text is then
		// returned as the error.
		if (_checkCodingRule(number)) {
			return getCheckCodingRuleMsg();
		}
		return null;
	}


	protected boolean _checkCodingRule( String number) {
		// A number is rejected if checkNumber refuses it, if it is a reserved word, or if it ends
		// with "._inv" in any case, such as "Sales._INV".
		return !NumberCheckUtils.checkNumber(number) || NumberCheckUtils.checkReservedWordNumber( number ) || org.apache.commons.lang3.StringUtils.endsWithIgnoreCase(number,"._inv");
	}

	private String getCheckCodingRuleMsg() {
		// The tip is the internal-code variant of the number guidance.
		return NumberCheckUtils.getNumberTipString( NumberTipTypeEnum.INTERNAL_CODE,true,false );
	}


}
