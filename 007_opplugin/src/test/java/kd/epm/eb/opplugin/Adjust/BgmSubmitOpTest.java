package kd.epm.eb.opplugin.Adjust;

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

/** Adjustment bill submit and unsubmit run as the host runs them: submit values, the in-flight rule, and the release on unsubmit. */
class BgmSubmitOpTest {

	@Test
	void submitRefusesRowsInFlightUntilUnsubmitted() throws Exception {
		String text = new String(Files.readAllBytes(new File("../scenarios/adjust-bill-submit.json").toPath()), StandardCharsets.UTF_8);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int failed = new ScenarioRunner(new PrintStream(bytes, true, "UTF-8")).run(JSON.parseObject(text));
		String out = bytes.toString("UTF-8");
		assertEquals(0, failed, out);
		String[] steps = out.split("== step ");
		assertEquals(5, steps.length, out);
		assertTrue(changedTo(steps[1], "id=8001,", "billstatus=B,", "submitvalue=30,"), out);
		assertTrue(steps[2].contains("单据ADJ-005第1行的维度成员已在在途单据ADJ-004中调整。"), out);
		assertTrue(changedTo(steps[3], "id=8001,", "billstatus=A,", "submitvalue=0,"), out);
		assertTrue(changedTo(steps[4], "id=8002,", "billstatus=B,", "submitvalue=30,"), out);
	}

	/** Whether the step changed a bill into a row holding all the values (fields print in no fixed order). */
	private static boolean changedTo(String step, String... values) {
		for (String line : step.split("\n")) {
			if (!line.trim().startsWith("to: bgm_adjustbill{")) {
				continue;
			}
			boolean all = true;
			for (String value : values) {
				all &= line.contains(value);
			}
			if (all) {
				return true;
			}
		}
		return false;
	}
}
