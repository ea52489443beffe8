/*
 * Builds, from one control scheme, the map of control properties to bill fields, the ordered set
 * of bill fields to read, and a row filter. Each builder call first resets all four fields, so one
 * instance can be reused scheme by scheme, and its getters reflect only the last call. The entry
 * ID and sequence fields come from the first read field whose first segment is an entry
 * collection. The filter limits rows to the parameter's entry IDs when any are given.
 */
package kd.epm.eb.control.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlScheme;

/**
 * 按控制方案组装读取单据的字段：
 * props 是 控制属性 -> 单据字段（orgUnit、bizItem、currency、changeType、bizTime、自定义维度、
 * 以及各自的 Num/Alias/Ext），fields 是要从单据取值的字段，builder 是单据行的过滤条件。
 */
public class OQLBuilder {

	private static final String NUMBER = ".number";
	private static final String NAME = ".name";

	private Map<String, String> props = new HashMap<>(32);
	/**
	 * LinkedHashSet keeps fields in the order added and drops duplicates, so getFields lists each
	 * field once. findEntry depends on this order.
	 */
	private Set<String> fields = new LinkedHashSet<>(32);
	private QFBuilder builder = new QFBuilder();
	private String entryProp = null;

	/**
	 * 基础资料字段的编码
	 */
	public static String getNumberProp(String field) {
		return field == null ? null : field + NUMBER;
	}

	/**
	 * 基础资料字段的名称
	 */
	public static String getAliasProp(String field) {
		return field == null ? null : field + NAME;
	}

	/**
	 * 补上字段路径的上级（"entryentity.account.number" -> "entryentity.account"、"entryentity"），
	 * 按这些字段加载单据时下级字段才有值
	 */
	public static void addParentField(Set<String> fields) {
		// Parents are gathered in a separate list and added after the loop, because adding to the
		// set while iterating it would fail. Example: "entryentity.account.number" adds
		// "entryentity.account" and then "entryentity". A leading dot never yields an empty
		// parent, because the loop needs index > 0.
		List<String> parents = new ArrayList<>(fields.size());
		for (String field : fields) {
			if (field == null) {
				continue;
			}
			String path = field.trim();
			int index = path.lastIndexOf('.');
			while (index > 0) {
				path = path.substring(0, index);
				parents.add(path);
				index = path.lastIndexOf('.');
			}
		}
		fields.addAll(parents);
	}

	/**
	 * 按方案重新组装
	 * @param withCondition 同时读取方案条件用到的字段
	 */
	public void builder(IControlParameter parameter, String entityNumber, BgControlData controlData,
			BgControlScheme scheme, boolean withCondition) {
		this.props = new HashMap<>(32);
		this.fields = new LinkedHashSet<>(32);
		this.builder = new QFBuilder();
		this.entryProp = null;
		if (scheme == null) {
			return;
		}
		// The bill ID is always read. The number field is read only when the parameter has
		// business utilities.
		this.fields.add("id");
		if (parameter != null && parameter.getBizUtils() != null) {
			String billNumberField = parameter.getBizUtils().getBillNumberField(entityNumber);
			if (StringUtils.isNotEmpty(billNumberField)) {
				this.fields.add(billNumberField);
			}
		}
		this.addBaseData("orgUnit", scheme.getOrgUnitFields(), scheme.getOrgUnitExtFields());
		this.addBaseData("bizItem", scheme.getAccountFields(), scheme.getAccountExtFields());
		this.addBaseData("currency", scheme.getCurrencyFields(), scheme.getCurrencyExtFields());
		this.addBaseData("changeType", scheme.getChangeTypeField(), scheme.getChangeTypeExtField());
		if (StringUtils.isNotEmpty(scheme.getPeriodFields())) {
			this.props.put("bizTime", scheme.getPeriodFields());
			this.fields.add(scheme.getPeriodFields());
		}
		// User-defined dimensions are added by their property key with no extended field, so only
		// the key, Num and Alias entries are set for them.
		for (Map.Entry<String, String> entry : scheme.getUserDefendPropMap().entrySet()) {
			this.addBaseData(entry.getKey(), entry.getValue(), null);
		}
		if (withCondition) {
			this.fields.addAll(scheme.getCondProperty());
		}
		// 本次申请金额的字段，控制过程按它们取金额
		if (parameter != null && parameter.getDataManager() != null) {
			this.fields.addAll(parameter.getDataManager().getApplyFields());
		}
		// Apply-amount fields are added for both values of the flag; the flag's meaning is defined
		// by BgControlProcessUtils.
		this.fields.addAll(BgControlProcessUtils.getProcessApplyFields(controlData, false));
		this.fields.addAll(BgControlProcessUtils.getProcessApplyFields(controlData, true));
		// Runs after every field is added, because findEntry looks through the whole field set.
		String entry = this.findEntry(entityNumber);
		if (entry != null) {
			this.entryProp = entry + ".id";
			this.props.put("entryProp", this.entryProp);
			this.props.put("entrySeqProp", entry + ".seq");
			this.fields.add(this.entryProp);
			this.fields.add(entry + ".seq");
			// Rows are filtered by entry ID only when an entry was found and the parameter names
			// entry IDs; otherwise every row of the bill is read.
			if (parameter != null && parameter.getEntryIdArr() != null && !parameter.getEntryIdArr().isEmpty()) {
				this.builder.add(new QFilter(this.entryProp, "in", parameter.getEntryIdArr()));
			}
		}
	}

	private void addBaseData(String key, String field, String extField) {
		if (StringUtils.isNotEmpty(field)) {
			this.props.put(key, field);
			// Example: key "orgUnit" and field "org" give orgUnit=org, orgUnitNum=org.number and
			// orgUnitAlias=org.name, and all three fields are read.
			this.props.put(key + "Num", getNumberProp(field));
			this.props.put(key + "Alias", getAliasProp(field));
			this.fields.add(field);
			this.fields.add(getNumberProp(field));
			this.fields.add(getAliasProp(field));
		}
		// An extended field gets only the Ext key in props, but its number and name fields are
		// still read.
		if (StringUtils.isNotEmpty(extField)) {
			this.props.put(key + "Ext", extField);
			this.fields.add(extField);
			this.fields.add(getNumberProp(extField));
			this.fields.add(getAliasProp(extField));
		}
	}

	/**
	 * 字段所在的单据分录（字段路径的第一段是分录），都是表头字段时为 null
	 */
	private String findEntry(String entityNumber) {
		MainEntityType type = StringUtils.isEmpty(entityNumber) ? null : EntityMetadataCache.getDataEntityType(entityNumber);
		if (type == null) {
			return null;
		}
		for (String field : this.fields) {
			int index = field.indexOf('.');
			// Header fields have no dot and are skipped. Only the first segment of a path is
			// tested, and the first collection found wins.
			if (index <= 0) {
				continue;
			}
			IDataEntityProperty property = type.getProperties().get(field.substring(0, index));
			if (property instanceof ICollectionProperty) {
				return field.substring(0, index);
			}
		}
		return null;
	}

	public Map<String, String> getProps() {
		return props;
	}

	/**
	 * 要读取的单据字段，逗号分隔
	 */
	public String getFields() {
		return String.join(",", this.fields);
	}

	public QFBuilder getBuilder() {
		return builder;
	}

	/**
	 * 分录ID字段，没有分录字段时为 null
	 */
	public String getEntryProp() {
		return entryProp;
	}
}
