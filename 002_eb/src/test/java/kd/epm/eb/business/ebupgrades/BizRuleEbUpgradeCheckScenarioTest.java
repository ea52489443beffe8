/*
 * Runs the whole upgrade-check scenario file, seed and steps, with the runner's output written to
 * a buffer. It then requires zero failed steps and looks in that output for both check results and
 * an ignore flag.
 */
package kd.epm.eb.business.ebupgrades;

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

/** The upgrade check of business rules, run as another application calls it. */
class BizRuleEbUpgradeCheckScenarioTest {

	@Test
	void modelWithRulesIsFlaggedAndModelWithoutPasses() throws Exception {
		String text = new String(Files.readAllBytes(new File("../scenarios/upgrade-check-bizrule.json").toPath()), StandardCharsets.UTF_8);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int failed = new ScenarioRunner(new PrintStream(bytes, true, "UTF-8")).run(JSON.parseObject(text));
		String out = bytes.toString("UTF-8");
		// The printed output is passed as the assertion message, so a failure shows what the
		// scenario wrote.
		assertEquals(0, failed, out);
		assertTrue(out.contains("\"checkResult\":\"使用了费用预算业务规则\""), out);
		assertTrue(out.contains("\"checkResult\":\"未使用费用预算业务规则\""), out);
		assertTrue(out.contains("\"ignore\":true"), out);
	}
}
