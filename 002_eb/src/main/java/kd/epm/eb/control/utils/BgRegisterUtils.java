/*
 * Reads a bill's control registration, that is its org field, business date field and three option
 * flags, into a five-element string array indexed by the public constants. It then uses that array
 * to pull the business org and business time off the bill. getBizUnit reads the bill object, or
 * the first value map, or else loads the bill by ID with only the registered fields. toOrg turns
 * the org value into an org record, and checkDefaultProps hands a result missing either part to
 * ControlException. getFieldName turns a field path into a display name.
 */
package kd.epm.eb.control.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IControlParameter;

/**
 * 单据的预算控制注册（eb_bgcontroldefault：单据 fieldtable 的组织字段、业务日期字段与控制选项）
 */
public class BgRegisterUtils {

	/**
	 * Positions 0 to 4 are fixed and shared by every reader of the array, so they must match the
	 * order filled in by queryRegisterBizUnit.
	 */
	public static final String ENTITY = "eb_bgcontroldefault";

	/** 注册属性的位置：组织字段 */
	public static final int ORG_FIELD = 0;
	/** 注册属性的位置：业务日期字段 */
	public static final int PERIOD_FIELD = 1;
	/** 注册属性的位置：多重控制 */
	public static final int MULTI_CONTROL = 2;
	/** 注册属性的位置：再次占用 */
	public static final int OCC_AGAIN = 3;
	/** 注册属性的位置：按分录扣减 */
	public static final int DEDUCT_BY_ENTRY = 4;

	private static final String ORG_ENTITY = "bos_org";

	/**
	 * 单据的注册属性（组织字段、业务日期字段、多重控制、再次占用、按分录扣减），单据没有注册时为 null
	 */
	public static String[] queryRegisterBizUnit(String entityNumber) {
		if (StringUtils.isEmpty(entityNumber)) {
			return null;
		}
		// Only one registration row is read per bill entity. When more than one row exists, the
		// one returned depends on the query.
		DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "orgfield,periodfield,ismulticontrol,isoccagain,isdeductbyentry",
				new QFilter[] { new QFilter("fieldtable", "=", entityNumber) });
		if (row == null) {
			return null;
		}
		String[] props = new String[5];
		// Field names are lower-cased so they can be matched against bill properties and map keys.
		// getIgnoreCase matches value-map keys regardless of case.
		props[ORG_FIELD] = toLower(row.getString("orgfield"));
		props[PERIOD_FIELD] = toLower(row.getString("periodfield"));
		// Flags are stored as "true" or "false" text so the whole registration fits one string
		// array; flag parses them back.
		props[MULTI_CONTROL] = String.valueOf(row.getBoolean("ismulticontrol"));
		props[OCC_AGAIN] = String.valueOf(row.getBoolean("isoccagain"));
		props[DEDUCT_BY_ENTRY] = String.valueOf(row.getBoolean("isdeductbyentry"));
		return props;
	}

	private static String toLower(String field) {
		return field == null ? null : field.toLowerCase();
	}

	/**
	 * 单据的注册属性放进缓存（单据编码 -> 注册属性），已有或没有注册的不放
	 */
	public static void loadDefaultSetting(Map<String, String[]> defaultSetting, String entityNumber) {
		// The cache is filled once per entity. An entity without a registration is not cached, so
		// it is queried again on every call.
		if (defaultSetting == null || entityNumber == null || defaultSetting.containsKey(entityNumber)) {
			return;
		}
		String[] props = queryRegisterBizUnit(entityNumber);
		if (props != null) {
			defaultSetting.put(entityNumber, props);
		}
	}

	public static boolean isMultiControl(String[] props) {
		return flag(props, MULTI_CONTROL);
	}

	public static boolean isOccAgain(String[] props) {
		return flag(props, OCC_AGAIN);
	}

	public static boolean isDeductByEntry(String[] props) {
		return flag(props, DEDUCT_BY_ENTRY);
	}

	private static boolean flag(String[] props, int index) {
		// A missing array, a short array or any text other than "true" ignoring case reads as
		// false.
		return props != null && props.length > index && Boolean.parseBoolean(props[index]);
	}

	/**
	 * 单据必须有注册（系统内置业务字段的取值方案）
	 */
	public static void checkHasDefaultSet(IControlParameter parameter, String[] props, LogStats stats) {
		if (props == null) {
			if (stats != null) {
				stats.addInfo("no-default-setting " + parameter.getEntityNumber());
			}
			// Logs the entity before handing it to ControlException, so the statistics show which
			// bill had no registration.
			ControlException.notDefaultBizProp(parameter.getEntityNumber());
		}
	}

	/**
	 * 按注册的字段从单据取业务组织和业务时间：[0] 业务组织 BizOrgUnit，[1] 业务时间 Date
	 */
	public static Object[] getBizUnit(LogStats stats, IControlParameter parameter, String[] props) {
		Object[] objProps = new Object[2];
		// With no registration or no parameter, both slots stay null, which checkDefaultProps then
		// reports.
		if (props == null || parameter == null) {
			return objProps;
		}
		String orgField = props[ORG_FIELD];
		String periodField = props[PERIOD_FIELD];
		Object orgValue = null;
		Object timeValue = null;
		DynamicObject bizObj = parameter.getBizObj();
		// The bill is loaded only when the parameter carries neither a bill object nor value maps.
		if (bizObj == null && (parameter.getBizObjMaps() == null || parameter.getBizObjMaps().isEmpty())) {
			// 只给了单据ID：按注册的字段读取单据
			bizObj = loadBill(parameter, orgField, periodField);
		}
		if (bizObj != null) {
			orgValue = StringUtils.isEmpty(orgField) ? null : bizObj.get(orgField);
			timeValue = StringUtils.isEmpty(periodField) ? null : bizObj.get(periodField);
		} else {
			List<Map<String, Object>> maps = parameter.getBizObjMaps();
			if (maps != null && !maps.isEmpty()) {
				Map<String, Object> first = maps.get(0);
				// Only the first value map is read; later maps are taken to share the same org and
				// time.
				orgValue = getIgnoreCase(first, orgField);
				timeValue = getIgnoreCase(first, periodField);
			}
		}
		DynamicObject org = toOrg(orgValue);
		if (org != null) {
			objProps[0] = new BizOrgUnit(ORG_ENTITY, org);
		}
		// A Date is used as is; any other value goes through ConvertUtils.toDate.
		objProps[1] = timeValue instanceof Date ? (Date) timeValue : ConvertUtils.toDate(timeValue);
		if (stats != null) {
			stats.addInfo("bizunit org=" + (org == null ? null : org.getString("number")) + ", bizTime=" + objProps[1]);
		}
		return objProps;
	}

	private static DynamicObject loadBill(IControlParameter parameter, String orgField, String periodField) {
		String entityNumber = parameter.getEntityNumber();
		// The bill ID is read only when a calc parameter is present; otherwise nothing is loaded.
		String bizId = parameter.getCalcParameter() == null ? null : parameter.getBizId();
		if (StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(bizId)) {
			return null;
		}
		List<String> fields = new ArrayList<>(2);
		if (StringUtils.isNotEmpty(orgField)) {
			fields.add(orgField);
		}
		if (StringUtils.isNotEmpty(periodField)) {
			fields.add(periodField);
		}
		// With neither field registered, nothing is loaded, and both results stay null.
		if (fields.isEmpty()) {
			return null;
		}
		return BusinessDataServiceHelper.loadSingle(IDUtils.toLong(bizId), entityNumber, String.join(",", fields));
	}

	private static Object getIgnoreCase(Map<String, Object> map, String key) {
		if (key == null) {
			return null;
		}
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			if (key.equalsIgnoreCase(entry.getKey())) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * 组织字段的值：组织对象，或组织的ID、编码
	 */
	private static DynamicObject toOrg(Object value) {
		// The org value may be an org object, a numeric ID or a number string. A Number is looked
		// up by ID, and anything else by its text as the org number.
		if (value instanceof DynamicObject) {
			return (DynamicObject) value;
		}
		if (value == null || "".equals(value)) {
			return null;
		}
		QFilter filter = value instanceof Number ? new QFilter("id", "=", ((Number) value).longValue())
				: new QFilter("number", "=", value.toString());
		return BusinessDataServiceHelper.loadSingleFromCache(ORG_ENTITY, "id,number,name", new QFilter[] { filter });
	}

	/**
	 * 业务组织和业务时间都必须取到
	 */
	public static void checkDefaultProps(LogStats stats, Object[] objProps, String[] props) {
		// The time check also runs when the org check fails, so ControlException decides which
		// problem is reported.
		if (objProps == null || !(objProps[0] instanceof BizOrgUnit)) {
			ControlException.errorOrgNoDynamicObject();
		}
		if (!(objProps[1] instanceof Date)) {
			ControlException.errorBizTime(props == null ? null : props[PERIOD_FIELD], objProps[1]);
		}
	}

	/**
	 * 字段路径（如 entryentity.account.number）在单据上的显示名：沿分录走到的最后一个字段（资料字段的 .number/.name 取资料字段本身）
	 */
	public static String getFieldName(MainEntityType entityType, String field) {
		if (entityType == null || StringUtils.isEmpty(field)) {
			return field;
		}
		String name = field;
		IDataEntityType type = entityType;
		// Walks the path through entry collections and stops at the first field that is not a
		// collection. For "entryentity.account.number", the entry's name is taken first and then
		// the account field's name. The walk stops there, so ".number" is never read. An unknown
		// first segment returns the path unchanged.
		for (String part : field.split("\\.")) {
			IDataEntityProperty property = type == null ? null : type.getProperties().get(part);
			if (property == null) {
				break;
			}
			if (property.getDisplayName() != null && StringUtils.isNotEmpty(property.getDisplayName().getLocaleValue())) {
				name = property.getDisplayName().getLocaleValue();
			}
			if (property instanceof ICollectionProperty) {
				type = ((ICollectionProperty) property).getItemType();
			} else {
				break;
			}
		}
		return name;
	}
}
