// Part of the host platform stand-in (stubs/, see README): not the platform's own code.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;

/**
 * Stand-in for the host platform's workflow service. There is no workflow engine here: the open
 * approval tasks are rows of the entity {@value #TASK_ENTITY} in the store (fields businesskey and
 * approverid), and the approval records rows of {@value #COMMENT_ENTITY} (field businesskey); a
 * scenario seeds them. A bill's business key is its id as text.
 */
public class WorkflowServiceHelper {

	public static final String TASK_ENTITY = "wf_task";
	public static final String COMMENT_ENTITY = "wf_hicomment";

	/** For each business key, the users who have an open approval task on it (keys with none are left out). */
	public static Map<String, List<Long>> getApproversMapByBusinessKeys(String[] businessKeys) {
		Map<String, List<Long>> map = new LinkedHashMap<>();
		for (String key : businessKeys) {
			List<Long> approvers = getApproverByBusinessKey(key);
			if (!approvers.isEmpty()) {
				map.put(key, approvers);
			}
		}
		return map;
	}

	public static List<Long> getApproverByBusinessKey(String businessKey) {
		List<Long> approvers = new ArrayList<>();
		for (DynamicObject task : EntityStore.get().load(TASK_ENTITY, new QFilter("businesskey", "=", businessKey).toArray())) {
			long approver = task.getLong("approverid");
			if (!approvers.contains(approver)) {
				approvers.add(approver);
			}
		}
		return approvers;
	}

	/**
	 * Which bills can no longer be withdrawn from their workflow: a bill that already has an
	 * approval record. The causes come under "notWithdrawCause" as "billId_reason".
	 */
	public static Map<String, List<String>> canWithdraw(DynamicObject[] bills) {
		List<String> causes = new ArrayList<>();
		for (DynamicObject bill : bills) {
			String key = String.valueOf(bill.getPkValue());
			if (EntityStore.get().exists(COMMENT_ENTITY, new QFilter("businesskey", "=", key).toArray())) {
				causes.add(key + "_" + "单据已有审批记录，不能撤回。");
			}
		}
		Map<String, List<String>> result = new HashMap<>();
		result.put("notWithdrawCause", causes);
		return result;
	}
}
