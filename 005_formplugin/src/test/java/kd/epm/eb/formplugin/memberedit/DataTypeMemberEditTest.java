/*
 * Runs a JSON scenario file through ScenarioRunner and checks its printed output: no failed steps,
 * edit type "2", data version 31 and business model 41, with the dataversion control enabled but
 * hidden.
 */
package kd.epm.eb.formplugin.memberedit;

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

/** The data type member form opened on the preset Actual member: it takes the model's VNone version and preset scenario and hides them. */
class DataTypeMemberEditTest {

	@Test
	void presetActualTakesModelDefaults() throws Exception {
		// The path is relative to the working directory, so the test must run from a directory
		// that is a sibling of scenarios.
		String text = new String(Files.readAllBytes(new File("../scenarios/datatype-member-edit.json").toPath()), StandardCharsets.UTF_8);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int failed = new ScenarioRunner(new PrintStream(bytes, true, "UTF-8")).run(JSON.parseObject(text));
		String out = bytes.toString("UTF-8");
		// The runner returns the count of failed steps; the full output is used as the message of
		// each assertion.
		assertEquals(0, failed, out);
		assertTrue(out.contains("value edittype = \"2\""), out);
		assertTrue(out.contains("value dataversion = \"31\""), out);
		assertTrue(out.contains("value bizmodel = \"41\""), out);
		assertTrue(out.contains("control dataversion: {enable=true, visible=false}"), out);
	}
}
