/*
 * Finds the control process that applies to a bill and turns it into control amounts.
 * queryProcessSet loads the enabled process entry lines for the bill's entity. It then reads the
 * assignments of those processes to the bill's unit or its parents and keeps the nearest one,
 * stored on controlData as a prefixed map. It may also mark the manager as execute or occupation.
 * buildProcess sets each control param's type and amount, falling back to that map's amount fields
 * when the data manager gives none.
 */
package kd.epm.eb.control.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.eums.ControlOperationEnum;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.face.IControlManager;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlData;

/**
 * 控制过程：启用的控制过程方案（eb_bgcontrolprocess，分录 entryentity 一行一张单据：单据 bill.fieldtable、
 * 占用时机 takeoperation、执行时机 runoperation、条件 condition/serqfilter、占用金额字段 occfield、执行金额字段 exefield）分配给业务单元（eb_bgcontrolprocessorg：
 * 业务单元 org、控制过程 controlprocess）；单据所在业务单元（没有时取最近的上级）适用的过程放进控制数据。
 */
public class BgControlProcessUtils {

	public static final String PROCESS_ENTITY = "eb_bgcontrolprocess";
	public static final String PROCESS_ORG_ENTITY = "eb_bgcontrolprocessorg";

	/**
	 * Key prefix for process header and entry values in the process map; setControlTime and
	 * getProcessApplyFields read them back with the same prefix.
	 */
	private static final String PREFIX = "controlprocess.";

	/**
	 * Entry columns that are both selected (as entryentity.<name>) and copied into the process
	 * map, so a name added here appears in both places.
	 */
	private static final String[] ENTRY_FIELDS = { "bill.fieldtable", "takeoperation", "runoperation",
			"returnoperation", "clearoperation", "condition", "serqfilter", "occfield", "exefield" };

	private BgControlProcessUtils() {
	}

	/**
	 * 查询单据适用的控制过程，放进 controlData.process（控制过程字段带 "controlprocess." 前缀，业务单元 org.*）；
	 * 没有适用的过程时 process 为 null
	 */
	public static void queryProcessSet(IControlParameter parameter, BgControlData controlData, Set<Long> parentOrgIds,
			LogStats stats) {
		// Cleared first so every early return leaves no process from an earlier call on the same
		// controlData.
		controlData.setProcess(null);
		String entityNumber = parameter.getEntityNumber();
		if (StringUtils.isEmpty(entityNumber)) {
			return;
		}
		// 启用的控制过程里这张单据的分录行
		StringBuilder fields = new StringBuilder("id,number,name");
		for (String field : ENTRY_FIELDS) {
			fields.append(",entryentity.").append(field);
		}
		// Each row carries a process's id, number and name together with one of its entry lines
		// for this bill.
		List<DynamicObject> rows = queryBillEntries(entityNumber, fields.toString());
		Map<Long, DynamicObject> processRows = new HashMap<>(rows.size());
		for (DynamicObject row : rows) {
			// When one process has several entry lines for this bill, only the first row returned
			// is kept, so its operations and amount fields are the ones used.
			processRows.putIfAbsent(row.getLong("id"), row);
		}
		if (processRows.isEmpty()) {
			if (stats != null) {
				stats.addInfo("no enabled control process for " + entityNumber);
			}
			return;
		}
		// 本业务单元优先，再按上级由近到远
		List<Long> orgIds = new ArrayList<>(8);
		BizOrgUnit bizOrgUnit = controlData.getBizOrgUnit();
		if (bizOrgUnit != null && IDUtils.isNotNull(bizOrgUnit.getOrgId())) {
			orgIds.add(bizOrgUnit.getOrgId());
		}
		if (parentOrgIds != null) {
			for (Long orgId : parentOrgIds) {
				if (IDUtils.isNotNull(orgId) && !orgIds.contains(orgId)) {
					orgIds.add(orgId);
				}
			}
		}
		if (orgIds.isEmpty()) {
			return;
		}
		// Only assignments of the processes found above to these units are read, so the lookup in
		// processRows below always finds a row.
		QFilter orgFilter = new QFilter("org.id", "in", orgIds);
		orgFilter.and(new QFilter("controlprocess.id", "in", processRows.keySet()));
		DynamicObjectCollection sets = QueryServiceHelper.query(PROCESS_ORG_ENTITY, "id,org.id,org.number,org.name,controlprocess.id",
				new QFilter[] { orgFilter });
		DynamicObject found = null;
		int foundIndex = Integer.MAX_VALUE;
		for (DynamicObject set : sets) {
			// With orgIds [100, 50, 10] and assignments for 50 and 10, org 50 at index 1 wins; the
			// strict test keeps the first assignment seen for an org.
			int index = orgIds.indexOf(set.getLong("org.id"));
			if (index >= 0 && index < foundIndex) {
				found = set;
				foundIndex = index;
			}
		}
		if (found == null) {
			if (stats != null) {
				stats.addInfo("no control process assigned to org " + orgIds.get(0) + " or its parents");
			}
			return;
		}
		DynamicObject process = processRows.get(found.getLong("controlprocess.id"));
		Map<String, Object> processMap = new HashMap<>(16);
		processMap.put("id", found.getLong("id"));
		processMap.put("org.id", found.getLong("org.id"));
		processMap.put("org.number", found.getString("org.number"));
		processMap.put("org.name", found.getString("org.name"));
		processMap.put(PREFIX + "id", process.getLong("id"));
		processMap.put(PREFIX + "number", process.getString("number"));
		processMap.put(PREFIX + "name", process.getString("name"));
		for (String field : ENTRY_FIELDS) {
			processMap.put(PREFIX + "entryentity." + field, process.getString("entryentity." + field));
		}
		controlData.setProcess(processMap);
		if (stats != null) {
			stats.addInfo("control process " + process.getString("number") + " of org " + found.getString("org.number"));
		}
		setControlTime(parameter, processMap);
	}

	/**
	 * 启用的控制过程里这张单据的分录行（fields 要含 entryentity.bill.fieldtable）
	 */
	static List<DynamicObject> queryBillEntries(String entityNumber, String fields) {
		QFilter filter = new QFilter("enable", "=", '1');
		filter.and(new QFilter("entryentity.bill.fieldtable", "=", entityNumber));
		List<DynamicObject> rows = new ArrayList<>(4);
		for (DynamicObject row : QueryServiceHelper.query(PROCESS_ENTITY, fields, new QFilter[] { filter })) {
			// Keeps only rows whose own entry line names this bill; rows for the same process's
			// other entry lines are dropped.
			if (entityNumber.equals(row.getString("entryentity.bill.fieldtable"))) {
				rows.add(row);
			}
		}
		return rows;
	}

	/**
	 * 逗号（含全角逗号）分隔的单据字段，去掉空白、转小写后加入 fields
	 */
	static void addFields(Set<String> fields, Object value) {
		if (value == null) {
			return;
		}
		// Full-width commas count as commas and blanks are skipped: "Amount， tax ," adds "amount"
		// and "tax"; repeats collapse in the set.
		for (String field : value.toString().replace('\uff0c', ',').split(",")) {
			if (StringUtils.isNotEmpty(field.trim())) {
				fields.add(field.trim().toLowerCase());
			}
		}
	}

	/**
	 * 单据操作是过程的执行时机还是占用时机（插件执行、插件占用按其名）；调用方已指定执行或占用时不改
	 */
	private static void setControlTime(IControlParameter parameter, Map<String, Object> processMap) {
		IControlManager manager = parameter.getControlManager();
		String operation = parameter.getOperation();
		// An empty operation also leaves the manager unchanged.
		if (manager.isExecute() || manager.isOccupation() || StringUtils.isEmpty(operation)) {
			return;
		}
		// Execute is tested first, so an operation listed in both runoperation and takeoperation
		// marks the bill as execute only.
		if (ControlOperationEnum.EXECUTEPLUGIN.getNumber().equals(operation)
				|| isOperationOf(processMap.get(PREFIX + "entryentity.runoperation"), operation)) {
			manager.setExecute(true);
		} else if (ControlOperationEnum.OCCUPATIONPLUGIN.getNumber().equals(operation)
				|| isOperationOf(processMap.get(PREFIX + "entryentity.takeoperation"), operation)) {
			manager.setOccupation(true);
		}
	}

	private static boolean isOperationOf(Object operations, String operation) {
		if (operations == null) {
			return false;
		}
		// Matching is case-insensitive after trimming: "Submit， audit" matches operation "AUDIT";
		// a null list never matches.
		for (String op : operations.toString().replace('\uff0c', ',').split(",")) {
			if (operation.equalsIgnoreCase(op.trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 按本次的控制时机处理控制对象：执行时按执行控制、否则按占用控制；金额取单据上本次申请字段（dataManager.applyFields）的合计
	 */
	public static void buildProcess(IControlParameter parameter, BgControlData controlData, Collection<IControlParam> controlParams) {
		if (controlParams == null || controlParams.isEmpty()) {
			return;
		}
		boolean isExecute = parameter.getControlManager().isExecute();
		// The data manager's apply fields take precedence, order kept and repeats dropped; process
		// fields are used only when it is empty.
		Set<String> applyFields = new LinkedHashSet<>(parameter.getDataManager().getApplyFields());
		if (applyFields.isEmpty()) {
			applyFields.addAll(getProcessApplyFields(controlData, isExecute));
		}
		for (IControlParam controlParam : controlParams) {
			controlParam.setControlType(isExecute ? ControlTypeEnum.EXECUTE : ControlTypeEnum.OCCUPATION);
			// Occupation is flagged only for non-execute control that the manager marks as
			// occupation.
			controlParam.setOccupation(!isExecute && parameter.getControlManager().isOccupation());
			if (applyFields.isEmpty()) {
				// With no field to sum, an amount already on the param is kept and only a null one
				// becomes zero.
				if (controlParam.getAmount() == null) {
					controlParam.setAmount(BigDecimal.ZERO);
				}
				// 本次申请对预算的变动：没有历史占用时即申请金额，有历史时由余额校验按已占用扣减后重设
				controlParam.setAmend(controlParam.getAmount());
				continue;
			}
			// Missing or blank values add nothing: fields amount and tax with values 100 and
			// "20.5" give 120.5.
			BigDecimal amount = BigDecimal.ZERO;
			for (String field : applyFields) {
				BigDecimal value = toBigDecimal(getValue(controlParam.getPropValueMap(), field));
				if (value != null) {
					amount = amount.add(value);
				}
			}
			controlParam.setAmount(amount);
			controlParam.setAmend(amount);
			controlParam.setApplyField(String.join(",", applyFields));
		}
		if (controlData != null && controlData.getStats() != null) {
			controlData.getStats().addInfo("buildProcess " + (isExecute ? "execute" : "occupation") + " fields=" + applyFields);
		}
	}

	/**
	 * 控制过程上本次时机（执行或占用）的金额字段
	 */
	public static Set<String> getProcessApplyFields(BgControlData controlData, boolean isExecute) {
		Set<String> fields = new LinkedHashSet<>(2);
		if (controlData == null || controlData.getProcess() == null) {
			return fields;
		}
		addFields(fields, controlData.getProcess().get(PREFIX + "entryentity." + (isExecute ? "exefield" : "occfield")));
		return fields;
	}

	private static BigDecimal toBigDecimal(Object value) {
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof Number) {
			return new BigDecimal(value.toString());
		}
		// A non-blank string that is not a number throws NumberFormatException; blank strings and
		// other types give null.
		if (value instanceof String && StringUtils.isNotEmpty(((String) value).trim())) {
			return new BigDecimal(((String) value).trim());
		}
		return null;
	}

	/**
	 * 控制对象上单据字段的值：先按字段全路径，再按字段名（忽略大小写）
	 */
	private static Object getValue(Map<String, Object> values, String field) {
		if (values == null || StringUtils.isEmpty(field)) {
			return null;
		}
		if (values.containsKey(field)) {
			return values.get(field);
		}
		// Fallback compares case-insensitively with the full path, its last segment, or keys
		// ending in ".segment": for "entryentity.amount", "Amount" and "billentry.AMOUNT" both
		// match, first in map order wins.
		String name = field.substring(field.lastIndexOf('.') + 1);
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			String key = entry.getKey();
			if (key == null) {
				continue;
			}
			if (key.equalsIgnoreCase(field) || key.equalsIgnoreCase(name)
					|| key.toLowerCase().endsWith("." + name.toLowerCase())) {
				return entry.getValue();
			}
		}
		return null;
	}
}
