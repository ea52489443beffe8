/*
 * Saves three budget templates with an underway report each, gives them to users, then attaches a
 * workflow approval bill, a running task, a history record and a rejection opinion to the first
 * one. It then asks the service for the current user's report list. Templates and reports are
 * written through TestData.save; the rejection opinion is written with raw SQL.
 */
package kd.epm.eb.business.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.epm.eb.business.TestData.save;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.enums.AuditTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.utils.UserUtils;

/**
 * The workbench's report list for a user who manages no model: only the reports of templates given
 * to the user or to nobody, each with its approval bill's current approver, the latest approval
 * record and whether its rejection was dealt with.
 */
public class WorkbenchListDataServiceTest {

	/**
	 * The model and the four dimension members every report shares; the report query filters on
	 * the same five ids.
	 */
	private static final long MODEL = 86001L, ORG = 86002L, PERIOD = 86003L, VERSION = 86004L, DATATYPE = 86005L;

	/**
	 * The report process gets id + 100 and the same dimension members. An approveBill of 0 leaves
	 * it with no approval bill.
	 */
	private static void templateAndReport(long id, String number, long approveBill) {
		DynamicObject template = save(TemplateTypeEnum.BUDGET.getCode(), id, "model", MODEL, "number", number, "name", number);
		save("eb_reportprocess", id + 100L, "model", MODEL, "entity", ORG, "period", PERIOD, "version", VERSION,
				"datatype", DATATYPE, "template", template, "approvebill", approveBill,
				"status", BgTaskStateEnum.UNDERWAY.getNumber());
	}

	/**
	 * Grants one template to one user; entityid is 0 in every grant here.
	 */
	private static void giveTemplate(long id, long templateId, long userId) {
		save("eb_templateuser_entity", id, "modelid", MODEL, "templatetype", TemplateTypeEnum.BUDGET.getCode(),
				"templateid", templateId, "userid", userId, "entityid", 0L);
	}

	@Test
	public void listsPermittedReportsWithTheirApproval() {
		long me = UserUtils.getUserId();
		save("bos_user", me, "number", "me", "name", "Li");
		save("bos_user", 86091L, "number", "zhang", "name", "Zhang");
		// A1 is granted to the current user and has approval bill 86051. A2 is granted only to
		// user 86092. A3 is granted to nobody. The expected list is therefore A1 then A3.
		templateAndReport(86011L, "A1", 86051L);
		templateAndReport(86012L, "A2", 0L);
		templateAndReport(86013L, "A3", 0L);
		giveTemplate(86021L, 86011L, me);
		giveTemplate(86022L, 86012L, 86092L);
		// A workflow audit type means the approver comes from a workflow task whose businesskey is
		// this bill's id as text.
		save("eb_approvebill", 86051L, "billno", "B001", "audittype", AuditTypeEnum.WORKFLOW.getType());
		save(WorkflowServiceHelper.TASK_ENTITY, 86061L, "businesskey", "86051", "approverid", 86091L);
		// Process 86111 is the link shared by this history record and the rejection opinion below.
		save("eb_historyapproverecord", 86071L, "process", 86111L, "approvebill", 86051L, "operationname", "提交",
				"user", me, "audittime", new Date());
		// A rejection status of "1" on the same process and bill is expected to show as "✔" in
		// getRejectHasModify.
		DB.execute(BgFormConstant.DBROUTE, "insert into t_eb_approverejectopinion (fid, fprocessid, fapprovebillid,"
				+ " frejectstatus, frejecttime) values (?, ?, ?, ?, ?)", 86081L, 86111L, 86051L, "1", new Date());

		List<ReportEntryDto> reports = WorkbenchListDataService.getInstance().getWorkbenchReportList(MODEL, PERIOD,
				VERSION, DATATYPE, ORG, 0L, false, null);

		assertEquals(2, reports.size());
		ReportEntryDto first = reports.get(0);
		assertEquals("A1", first.getTemplateNumber());
		assertEquals("Zhang", first.getAuditor());
		// The approval description starts with the user's name followed by the operation name.
		assertTrue(first.getApproveDesc().startsWith("Li 提交"), first.getApproveDesc());
		assertEquals("✔", first.getRejectHasModify());
		assertEquals("A3", reports.get(1).getTemplateNumber());
	}
}
