/*
 * Seeds a model, a template, a task package holding two tasks, and the decomposition and process
 * of the first task for one organization. It also saves two flow nodes, where the second task
 * follows the first. It then serializes a cancel context to Base64 under the dispatch parameter
 * key and passes that map to the job's execute, as a scheduled job receives it. Last, it checks
 * the process row and the status of both nodes.
 */
package kd.epm.eb.business.dispatchtask.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static kd.epm.eb.business.TestData.save;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dispatchtask.DispatchTaskHelper;
import kd.epm.eb.business.dispatchtask.context.TaskCancelDispatchContext;
import kd.epm.eb.business.taskflow.TaskFlowServiceHelper;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.task.TaskDecomposeStatus;

/**
 * Cancelling the dispatch of a sub-task to an organization, run as the scheduler runs the job:
 * the task's process for the organization goes, and the task's flow node falls back to "not
 * started" while the node of the task that follows it is left alone.
 */
public class TaskCancelDispatchTaskTest {

	@Test
	public void cancelRemovesProcessAndResetsFlowNode() {
		long model = 83001L, org = 83002L, template = 83003L;
		save("epm_model", model, "number", "TFM", "name", "TFM");
		save("eb_templateentity", template, "model", model, "number", "T01", "name", "T01");
		// The year, version and data type ids saved on the package are repeated on the context
		// below.
		DynamicObject pkg = save("eb_tasklist", 83010L, "model", model, "year", 83004L, "version", 83005L, "datatype", 83006L);
		DynamicObject task = save("eb_task", 83011L, "model", model, "tasklist", pkg);
		DynamicObject postTask = save("eb_task", 83012L, "model", model, "tasklist", pkg);
		save("eb_taskdecompose_entity", 83020L, "model", model, "task", task, "org", org,
				"status", TaskDecomposeStatus.DECOMPOSED.getValue(), "parentdecompose", 0L);
		save("eb_taskprocess", 83030L, "task", task, "org", org, "template", template,
				"state", BgTaskStateEnum.UNSTARTED.getNumber());
		// Both nodes start UNDERWAY in flow 83099: 83040 has no pre-task (0), while 83041 names
		// the first task as its pre-task.
		save(TaskFlowServiceHelper.NODE, 83040L, "model", model, "taskflow", 83099L, "task", task, "pretask", 0L,
				"status", BgTaskStateEnum.UNDERWAY.getNumber());
		save(TaskFlowServiceHelper.NODE, 83041L, "model", model, "taskflow", 83099L, "task", postTask, "pretask", task,
				"status", BgTaskStateEnum.UNDERWAY.getNumber());

		TaskCancelDispatchContext context = new TaskCancelDispatchContext();
		context.setModelId(model);
		context.setTaskPackageId(pkg.getLong("id"));
		context.setYearId(83004L);
		context.setVersionId(83005L);
		context.setDataTypeId(83006L);
		context.setOrgIds(new HashSet<>(Collections.singleton(org)));
		context.setExecuteSubTaskIds(new HashSet<>(Collections.singleton(task.getLong("id"))));
		Map<String, Object> params = new HashMap<>();
		// The context travels as a Base64 string under ParamContext, so every field must be set on
		// it before this line.
		params.put(DispatchTaskHelper.ParamContext, SerializationUtils.serializeToBase64(context));
		new TaskCancelDispatchTask().execute(RequestContext.getOrCreate(), params);

		// The process of the cancelled task for that organization is deleted, not just reset.
		assertFalse(QueryServiceHelper.exists("eb_taskprocess", new QFilter("id", "=", 83030L).toArray()));
		assertEquals(BgTaskStateEnum.UNSTARTED.getNumber(), QueryServiceHelper.queryOne(TaskFlowServiceHelper.NODE,
				"status", new QFilter("id", "=", 83040L).toArray()).getString("status"));
		// The following task's node stays UNDERWAY, so the reset touches only the cancelled task's
		// node.
		assertEquals(BgTaskStateEnum.UNDERWAY.getNumber(), QueryServiceHelper.queryOne(TaskFlowServiceHelper.NODE,
				"status", new QFilter("id", "=", 83041L).toArray()).getString("status"));
	}
}
