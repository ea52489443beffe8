/*
 * Runs the budget period member save scenario through ScenarioRunner and checks the transcript it
 * prints into a UTF-8 buffer. The first test runs the file unchanged. The second first appends a
 * copy of the first data record of the first step with number FY2025, so one save carries two
 * members. Each run must report zero failed checks and show every expected long number built under
 * BudgetPeriod.
 */
package kd.epm.eb.cube.dimension.saveop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.ScenarioRunner;

/** The scenario of a budget period member save, run as the host runs it: the plug-in builds the long number. */
class BudgetPeriodMemberSaveOpTest {

	@Test
	void saveBuildsLongNumberFromParent() throws Exception {
		// The path is relative to the working directory, so the test must run from a directory
		// whose parent holds the scenarios folder.
		String text = new String(Files.readAllBytes(new File("../scenarios/budget-period-member-save.json").toPath()), StandardCharsets.UTF_8);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// run returns the count of failed checks; the print stream flushes automatically, so the
		// buffer is complete when run returns.
		int failed = new ScenarioRunner(new PrintStream(bytes, true, "UTF-8")).run(JSON.parseObject(text));
		String out = bytes.toString("UTF-8");
		assertEquals(0, failed, out);
		assertTrue(out.contains("result: success=true"), out);
		assertTrue(out.contains("longnumber=BudgetPeriod!FY2024"), out);
	}

	@Test
	void batchSaveBuildsEveryLongNumber() throws Exception {
		String text = new String(Files.readAllBytes(new File("../scenarios/budget-period-member-save.json").toPath()), StandardCharsets.UTF_8);
		JSONObject scenario = JSON.parseObject(text);
		JSONArray data = scenario.getJSONArray("steps").getJSONObject(0).getJSONArray("data");
		// The clone is a separate map, so putting the new number on it leaves the original record
		// at FY2024.
		JSONObject second = (JSONObject) data.getJSONObject(0).clone();
		second.put("number", "FY2025");
		data.add(second);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int failed = new ScenarioRunner(new PrintStream(bytes, true, "UTF-8")).run(scenario);
		String out = bytes.toString("UTF-8");
		assertEquals(0, failed, out);
		assertTrue(out.contains("longnumber=BudgetPeriod!FY2024"), out);
		assertTrue(out.contains("longnumber=BudgetPeriod!FY2025"), out);
	}
}
