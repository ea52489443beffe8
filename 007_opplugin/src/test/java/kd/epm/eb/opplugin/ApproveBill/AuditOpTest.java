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

/** Approval bill audit and unaudit run as the host runs them: the bill and its report progress are audited; the status check refuses unaudit of a bill that is not audited. */
class AuditOpTest {

	@Test
	void auditThenUnauditWithStatusCheck() throws Exception {
		String text = new String(Files.readAllBytes(new File("../scenarios/approve-bill-audit.json").toPath()), StandardCharsets.UTF_8);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int failed = new ScenarioRunner(new PrintStream(bytes, true, "UTF-8")).run(JSON.parseObject(text));
		String out = bytes.toString("UTF-8");
		assertEquals(0, failed, out);
		String[] steps = out.split("== step ");
		assertEquals(4, steps.length, out);
		assertTrue(changedTo(steps[1], "billstatus=C,"), out);
		assertTrue(steps[1].contains("sql row added: t_eb_reportprocess (fid=7001,") && steps[1].contains("fstatus=5,"), out);
		assertTrue(steps[2].contains("单据“AB-002”不是已审核状态，不能反审核。"), out);
		assertTrue(changedTo(steps[3], "billstatus=A,"), out);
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
