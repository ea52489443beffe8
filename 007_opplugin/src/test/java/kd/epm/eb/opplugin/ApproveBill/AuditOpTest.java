package kd.epm.eb.opplugin.ApproveBill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.runner.ScenarioRunner;

/** Approval bill submit, audit and unaudit run as the host runs them: the status check refuses a report another bill holds and unaudit of a bill that is not audited; audit puts the bill and its report progress into audited. */
class AuditOpTest {

	@Test
	void statusChecksAuditAndUnaudit() throws Exception {
		String text = new String(Files.readAllBytes(new File("../scenarios/approve-bill-audit.json").toPath()), StandardCharsets.UTF_8);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int failed = new ScenarioRunner(new PrintStream(bytes, true, "UTF-8")).run(JSON.parseObject(text));
		String out = bytes.toString("UTF-8");
		assertEquals(0, failed, out);
		String[] steps = out.split("== step ");
		assertEquals(5, steps.length, out);
		assertTrue(steps[1].contains("单据“AB-003”的报表已由其他单据提交或审核，不能提交。"), out);
		assertTrue(changedTo(steps[2], "billstatus=C,"), out);
		assertTrue(steps[2].contains("sql row added: t_eb_reportprocess (fid=7001,") && steps[2].contains("fstatus=5,"), out);
		// the report progress row as the approval code reads it (entity eb_reportprocess) shows the audit too
		assertTrue(steps[2].matches("(?s).*to: eb_reportprocess\\{id=7001,[^\n]*status=5,.*"), out);
		assertTrue(steps[3].contains("单据“AB-002”不是已审核状态，不能反审核。"), out);
		assertTrue(changedTo(steps[4], "billstatus=A,"), out);
	}

	/** Whether the step changed bill 9001 into a row holding the value (fields print in no fixed order). */
	private static boolean changedTo(String step, String value) {
		for (String line : step.split("\n")) {
			if (line.trim().startsWith("to: eb_approvebill{id=9001,") && line.contains(value)) {
				return true;
			}
		}
		return false;
	}
}
