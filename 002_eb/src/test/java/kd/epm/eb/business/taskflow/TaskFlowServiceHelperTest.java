/*
 * Seeds a task list with two tasks, a process row per task that ties it to the organization and a
 * template, and two flow nodes that make postTask follow task. It then saves an approval bill for
 * the task list and organization whose entry names the first task's template. Finally it inserts a
 * report-process row for the following task's template with the bill's period, version and data
 * type. canUnaudit is checked before and after that row's status changes from UNPREPARED to
 * UNDERWAY.
 */
package kd.epm.eb.business.taskflow;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.epm.eb.business.TestData.save;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.enums.BgTaskStateEnum;

/**
 * An approval bill of a task can't be unaudited once the task that follows it in the flow is being
 * worked on for the bill's organization; before that it can.
 */
public class TaskFlowServiceHelperTest {

	@Test
	public void followingTaskInProgressBlocksUnaudit() {
		long model = 85001L, org = 85002L, period = 85003L, version = 85004L, datatype = 85005L;
		DynamicObject pkg = save("eb_tasklist", 85010L, "model", model);
		DynamicObject task = save("eb_task", 85011L, "model", model, "tasklist", pkg);
		DynamicObject postTask = save("eb_task", 85012L, "model", model, "tasklist", pkg);
		save("eb_taskprocess", 85021L, "task", task, "org", org, "template", 85031L);
		save("eb_taskprocess", 85022L, "task", postTask, "org", org, "template", 85032L);
		// A pretask of 0 marks the first node. The second node's pretask is task, which makes
		// postTask the task that follows.
		save(TaskFlowServiceHelper.NODE, 85041L, "model", model, "taskflow", 85099L, "task", task, "pretask", 0L);
		save(TaskFlowServiceHelper.NODE, 85042L, "model", model, "taskflow", 85099L, "task", postTask, "pretask", task);
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("eb_approvebill");
		bill.set("id", 85051L);
		bill.set("modelid", model);
		bill.set("source", pkg.getLong("id"));
		bill.set("eborgid", org);
		bill.set("dim_period", period);
		bill.set("dim_version", version);
		bill.set("dim_datatype", datatype);
		// Template 85031 belongs to task's process row, so this entry links the bill to the first
		// task.
		bill.getDynamicObjectCollection("entryentity").addNew().set("tempid", 85031L);
		SaveServiceHelper.save(new DynamicObject[] {bill});
		// This row matches the bill on model, organization, period, version and data type, and
		// carries postTask's template 85032. That makes it the following task's report for the
		// bill's organization.
		DB.execute(BgFormConstant.DBROUTE, "insert into t_eb_reportprocess (fid, fmodel, fentity, fperiod, fversion, fdatatype,"
				+ " ftemplate, fstatus) values (?, ?, ?, ?, ?, ?, ?, ?)", 85061L, model, org, period, version, datatype, 85032L,
				BgTaskStateEnum.UNPREPARED.getNumber());

		// While that report is unprepared, the bill can still be unaudited.
		assertTrue(TaskFlowServiceHelper.canUnaudit(85051L));

		DB.execute(BgFormConstant.DBROUTE, "update t_eb_reportprocess set fstatus = ? where fid = ?",
				BgTaskStateEnum.UNDERWAY.getNumber(), 85061L);
		// The same bill is blocked once only the status of that one row has changed.
		assertFalse(TaskFlowServiceHelper.canUnaudit(85051L));
	}
}
