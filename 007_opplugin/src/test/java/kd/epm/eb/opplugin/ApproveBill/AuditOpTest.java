package kd.epm.eb.opplugin.ApproveBill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.epm.eb.opplugin.TestScenario;

/** Approval bill submit, audit and unaudit run as the host runs them: the status check refuses a report another bill holds and unaudit of a bill that is not audited; audit puts the bill and its report progress into audited. */
class AuditOpTest {

	@Test
	void statusChecksAuditAndUnaudit() throws Exception {
		String out = TestScenario.run(TestScenario.read("approve-bill-audit.json"));
		String[] steps = out.split("== step ");
		// The text before the first step is at index 0, so four steps give five parts.
		assertEquals(5, steps.length, out);
		assertTrue(steps[1].contains("单据“AB-003”的报表已由其他单据提交或审核，不能提交。"), out);
		assertTrue(TestScenario.changedTo(steps[2], "to: eb_approvebill{id=9001,", "billstatus=C,"), out);
		// The audit writes status 5 into the progress table row 7001.
		assertTrue(steps[2].contains("sql row added: t_eb_reportprocess (fid=7001,") && steps[2].contains("fstatus=5,"), out);
		// the report progress row as the approval code reads it (entity eb_reportprocess) shows the audit too
		assertTrue(steps[2].matches("(?s).*to: eb_reportprocess\\{id=7001,[^\n]*status=5,.*"), out);
		assertTrue(steps[3].contains("单据“AB-002”不是已审核状态，不能反审核。"), out);
		assertTrue(TestScenario.changedTo(steps[4], "to: eb_approvebill{id=9001,", "billstatus=A,"), out);
	}
}
