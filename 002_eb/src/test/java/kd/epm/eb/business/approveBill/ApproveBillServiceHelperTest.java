/*
 * Seeds report processes and approval bills that share one model, organization, period, version
 * and data type, and gives each bill one pending workflow task keyed by its id. It then calls
 * stopWorkFlowForOldBills with a set of newer bill ids and checks which task rows remain. The
 * helpers must run in order: reports first, then the old bill, then the newer bills whose
 * templates are set against it.
 */
package kd.epm.eb.business.approveBill;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.epm.eb.business.TestData.save;

import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;

/**
 * A new approval bill takes over the reports of an older one: the old bill's workflow stops only
 * once every one of its reports is covered by the new bill.
 */
public class ApproveBillServiceHelperTest {

	/**
	 * Every report and bill gets these same five values, so all of them fall on one slice for the
	 * service to compare.
	 */
	private static final long MODEL = 84001L, ORG = 84002L, PERIOD = 84003L, VERSION = 84004L, DATATYPE = 84005L;

	private static void report(long id, long template) {
		save("eb_reportprocess", id, "model", MODEL, "entity", ORG, "period", PERIOD, "version", VERSION,
				"datatype", DATATYPE, "template", template);
	}

	private static void bill(long id, long... templates) {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("eb_approvebill");
		bill.set("id", id);
		bill.set("modelid", MODEL);
		bill.set("eborgid", ORG);
		bill.set("dim_period", PERIOD);
		bill.set("dim_version", VERSION);
		bill.set("dim_datatype", DATATYPE);
		bill.set("splitbilltype", CentralBillType.Normal.getNumber());
		bill.set("billstatus", ApproveBillStatus.SUBMIT.getNumber());
		for (long template : templates) {
			bill.getDynamicObjectCollection("entryentity").addNew().set("tempid", template);
		}
		SaveServiceHelper.save(new DynamicObject[] {bill});
		// Each bill gets one task row whose id is the bill id plus 100 (84031 gets 84131) and
		// whose businesskey is the bill id as text, which is what flowRuns looks up.
		save(WorkflowServiceHelper.TASK_ENTITY, id + 100L, "businesskey", String.valueOf(id), "approverid", 7L);
	}

	private static boolean flowRuns(long billId) {
		return QueryServiceHelper.exists(WorkflowServiceHelper.TASK_ENTITY,
				new QFilter("businesskey", "=", String.valueOf(billId)).toArray());
	}

	@Test
	public void stopsOldWorkflowOnlyWhenAllItsReportsAreTaken() {
		report(84011L, 84021L);
		report(84012L, 84022L);
		bill(84031L, 84021L, 84022L);
		bill(84032L, 84021L);

		// Bill 84032 holds only template 84021, so report 84012 of bill 84031 stays uncovered and
		// the old flow must keep running.
		ApproveBillServiceHelper.stopWorkFlowForOldBills(new HashSet<>(Collections.singleton(84032L)));
		assertTrue(flowRuns(84031L));

		bill(84033L, 84022L);
		// Only 84033 is passed, and it holds only template 84022, yet 84031 stops here; its other
		// template 84021 is already held by 84032, saved earlier.
		ApproveBillServiceHelper.stopWorkFlowForOldBills(new HashSet<>(Collections.singleton(84033L)));
		assertFalse(flowRuns(84031L));
		// The newer bills keep their own tasks, including 84032, whose template is not on 84033.
		assertTrue(flowRuns(84032L));
		assertTrue(flowRuns(84033L));
	}
}
