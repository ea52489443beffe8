/*
 * Collects the field paths that budget control must load from bills of one entity. They are
 * lower-cased and kept unique in insertion order: "id" first, then the organisation and period
 * fields of the bill's registration, then the fields the OQL builder yields for every control
 * scheme found for the entity, then the occupation and execution fields of the control process
 * entries. With withParent the parent paths are added last.
 */
package kd.epm.eb.control.utils;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlScheme;

/**
 * 预算控制要从单据读取的字段：单据注册（eb_bgcontroldefault）的组织字段、业务日期字段，启用的维度匹配规则里
 * 各维度取值的单据字段（含编码、名称与辅助字段），以及单据的控制过程中申请金额的字段。
 */
public class QueryFieldByBill {

	private QueryFieldByBill() {
	}

	/**
	 * @param withCondition 同时取匹配规则条件用到的字段
	 * @param withParent 同时补上字段路径的上级（分录、基础资料字段），按这些字段加载单据时下级字段才有值
	 */
	public static Set<String> queryFieldByDefault(String entityNumber, boolean withCondition, boolean withParent) {
		Set<String> fields = new LinkedHashSet<>(32);
		// An empty entity number returns an empty set, without even "id".
		if (StringUtils.isEmpty(entityNumber)) {
			return fields;
		}
		fields.add("id");
		String[] register = BgRegisterUtils.queryRegisterBizUnit(entityNumber);
		if (register != null) {
			addField(fields, register[BgRegisterUtils.ORG_FIELD]);
			addField(fields, register[BgRegisterUtils.PERIOD_FIELD]);
		}
		Map<String, Collection<BgControlScheme>> schemes = BgControlSchemeUtils.query(new BgControlData(true, null, null, null),
				entityNumber, false);
		OQLBuilder builder = new OQLBuilder();
		for (Collection<BgControlScheme> groupSchemes : schemes.values()) {
			for (BgControlScheme scheme : groupSchemes) {
				// getFields is read right after each builder call, and its comma-separated list is
				// split into single fields.
				builder.builder(null, entityNumber, null, scheme, withCondition);
				if (StringUtils.isNotEmpty(builder.getFields())) {
					for (String field : builder.getFields().split(",")) {
						addField(fields, field);
					}
				}
			}
		}
		// 控制过程中的申请金额字段
		for (DynamicObject row : BgControlProcessUtils.queryBillEntries(entityNumber,
				"entryentity.bill.fieldtable,entryentity.occfield,entryentity.exefield")) {
			BgControlProcessUtils.addFields(fields, row.getString("entryentity.occfield"));
			BgControlProcessUtils.addFields(fields, row.getString("entryentity.exefield"));
		}
		if (withParent) {
			OQLBuilder.addParentField(fields);
		}
		return fields;
	}

	private static void addField(Set<String> fields, String field) {
		// Blank or whitespace-only names are skipped, and trimming plus lower-casing merges "
		// OrgField" and "orgfield" into one entry.
		if (StringUtils.isNotEmpty(field) && StringUtils.isNotEmpty(field.trim())) {
			fields.add(field.trim().toLowerCase());
		}
	}
}
