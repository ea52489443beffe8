package kd.epm.eb.spread.utils.ReportVar;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * Variables of report templates ("@name" members) and their values. The values come from the task
 * list of a task, or from a report scheme and its assignments: Map&lt;dimension number,
 * Map&lt;variable number, member number&gt;&gt;.
 */
public class ReportVarUtil {

	/** "@Var+2" / "@Var-1": a period variable moved by some periods. */
	private static final Pattern OFFSET = Pattern.compile("^(@[^+\\-]+)([+\\-])(\\d+)$");

	/**
	 * The member a template member stands for: a variable is replaced by its value (a period
	 * variable with an offset by the period that many places away); anything else, or a variable
	 * with no value, stays as it is.
	 */
	public static String getRealDimByVar(Long modelId, String number, String dimNumber, Map<String, Map<String, String>> varValues) {
		// A null number, or one that is not a variable of this dimension, comes back unchanged.
		if (number == null || !TemplateVarCommonUtil.checkIsVar(number, dimNumber)) {
			return number;
		}
		Matcher matcher = OFFSET.matcher(number);
		// The offset form counts only on the budget period dimension. On any other dimension
		// "@Var+2" is looked up whole as a variable name. Example: "@Var+2" splits into "@Var",
		// "+" and "2".
		if (matcher.matches() && SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
			// group(1) cannot hold '+' or '-', so it never matches OFFSET again, and this call
			// goes at most one level deep.
			String base = getRealDimByVar(modelId, matcher.group(1), dimNumber, varValues);
			// If the base variable has no value, the whole offset variable is left as written.
			if (base == null || base.equals(matcher.group(1))) {
				return number;
			}
			// A digit run too long for an int makes parseInt throw NumberFormatException.
			int offset = Integer.parseInt(matcher.group(3));
			// Example: "@Var-1" whose base resolves to a period is moved by -1 periods within the
			// model.
			return TemplateVarCommonUtil.getPeriodOffset(base, "-".equals(matcher.group(2)) ? -offset : offset, modelId);
		}
		if (varValues == null) {
			return number;
		}
		// The lookup is dimension first, then variable. A miss at either level keeps the original
		// number.
		Map<String, String> dimVars = varValues.get(dimNumber);
		if (dimVars == null) {
			return number;
		}
		String value = dimVars.get(number);
		return value == null ? number : value;
	}

	public static Map<String, Map<String, String>> getVarValues(String processType, Long modelId, Long processId) {
		return getVarValues(processType, modelId, processId, null);
	}

	/**
	 * The same, with the process type given by its index (ProcessTypeEnum.getIndex()).
	 */
	public static Map<String, Map<String, String>> getVarValues(Integer processType, Long modelId, Long processId) {
		// The index is passed as text because isType and isTaskKind compare the string against
		// both the enum's number and its index.
		return getVarValues(processType == null ? null : String.valueOf(processType), modelId, processId, null);
	}

	/**
	 * The variable values that hold for a process: for a report process (a scheme assignment) those
	 * set on the assignment, for a task process those of the task list its task belongs to. A
	 * process of another kind, or none, has no values.
	 */
	public static Map<String, Map<String, String>> getVarValues(String processType, Long modelId, Long processId, String varBase) {
		Map<String, Map<String, String>> values = new HashMap<>(16);
		// A null or zero process id, or a type other than TASK, REPORT or APPLY, gets an empty
		// mutable map. A null type counts as a task kind.
		if (processId == null || processId == 0L || !isTaskKind(processType)) {
			return values;
		}
		// REPORT is checked first. TASK, APPLY and a null type all fall through to the task-list
		// route.
		if (isType(ProcessTypeEnum.REPORT, processType)) {
			// a report process is a scheme assignment: the values set on it
			return queryVarValues("eb_schemeassign", processId);
		}
		return getVarValuesOfTaskLists(modelId, getTaskListFromTaskProcess(modelId, processId));
	}

	/**
	 * The variable values set on a report scheme.
	 */
	public static Map<String, Map<String, String>> getVarValuesByScheme(Long modelId, Long schemeId) {
		return queryVarValues("eb_rptscheme", schemeId);
	}

	/** The values of the variable entries (dimension, variable, member as JSON) of one data entity. */
	@SuppressWarnings("unchecked")
	private static Map<String, Map<String, String>> queryVarValues(String entity, Long id) {
		Map<String, Map<String, String>> values = new HashMap<>(16);
		// Selecting entryentity fields returns one row per entry of the matching record.
		DynamicObjectCollection rows = QueryServiceHelper.query(entity,
				"entryentity.dimension.number, entryentity.variablenumber.number, entryentity.variablejson",
				new QFilter[] { new QFilter("id", "=", id) });
		for (DynamicObject row : rows) {
			String dimNum = row.getString("entryentity.dimension.number");
			String varJson = row.getString("entryentity.variablejson");
			// Rows without a dimension or JSON are skipped, for example a record with no entries.
			if (dimNum == null || dimNum.isEmpty() || varJson == null || varJson.isEmpty()) {
				continue;
			}
			// The JSON is a member object. Only its "number" is kept as the value.
			Map<String, Object> member = SerializationUtils.fromJsonString(varJson, Map.class);
			if (member != null && member.get("number") != null) {
				// If two entries name the same dimension and variable, the later row overwrites
				// the earlier one.
				values.computeIfAbsent(dimNum, k -> new HashMap<>(16))
						.put(row.getString("entryentity.variablenumber.number"), member.get("number").toString());
			}
		}
		return values;
	}

	/**
	 * The values of a task list, for a template opened on it.
	 */
	public static Map<String, Map<String, String>> getVarValueByTaskList(Long modelId, Long taskListId, Long templateId) {
		return getVarValuesOfTaskLists(modelId, Collections.singleton(taskListId));
	}

	/**
	 * The task lists of the task of a task process.
	 */
	public static Collection<Long> getTaskListFromTaskProcess(Long modelId, Long processId) {
		// LinkedHashSet keeps the query order and drops duplicate task lists.
		Set<Long> taskLists = new LinkedHashSet<>(4);
		if (processId == null) {
			return taskLists;
		}
		DynamicObjectCollection processes = QueryServiceHelper.query("eb_taskprocess", "task",
				new QFilter[] { new QFilter("id", "=", processId) });
		Set<Long> tasks = new LinkedHashSet<>(4);
		for (DynamicObject process : processes) {
			tasks.add(process.getLong("task"));
		}
		if (tasks.isEmpty()) {
			return taskLists;
		}
		DynamicObjectCollection taskRows = QueryServiceHelper.query("eb_task", "tasklist",
				new QFilter[] { new QFilter("id", "in", tasks) });
		for (DynamicObject task : taskRows) {
			long taskList = task.getLong("tasklist");
			// A task without a task list reads as 0 and is left out.
			if (taskList != 0L) {
				taskLists.add(taskList);
			}
		}
		return taskLists;
	}

	private static Map<String, Map<String, String>> getVarValuesOfTaskLists(Long modelId, Collection<Long> taskLists) {
		Map<String, Map<String, String>> values = new HashMap<>(16);
		if (taskLists == null || taskLists.isEmpty()) {
			return values;
		}
		Map<Long, Map<String, Map<String, String>>> byTaskList = TemplateVarCommonUtil.getTaskListVarMapByTaskList(modelId, taskLists);
		for (Map<String, Map<String, String>> one : byTaskList.values()) {
			// When two task lists set the same variable of a dimension, the list visited last
			// wins.
			one.forEach((dim, vars) -> values.computeIfAbsent(dim, k -> new HashMap<>(16)).putAll(vars));
		}
		return values;
	}

	private static boolean isType(ProcessTypeEnum type, String processType) {
		return type.getNumber().equals(processType) || type.getIndex().equals(processType);
	}

	private static boolean isTaskKind(String processType) {
		// A missing type is treated as a task kind, so callers that give no type still read
		// task-list values.
		if (processType == null) {
			return true;
		}
		for (ProcessTypeEnum type : new ProcessTypeEnum[] { ProcessTypeEnum.TASK, ProcessTypeEnum.REPORT, ProcessTypeEnum.APPLY }) {
			if (type.getNumber().equals(processType) || type.getIndex().equals(processType)) {
				return true;
			}
		}
		return false;
	}
}
