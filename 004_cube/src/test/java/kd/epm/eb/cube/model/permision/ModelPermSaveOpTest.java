/*
 * Runs the model permission save scenario and checks its transcript. The first test runs the file
 * unchanged: the administrators' names appear joined with 、, a record without an administrator is
 * refused, and the result reports success=false. The second test rewrites the scenario into a
 * single save of two records, so the validator must check both and print one refusal for the
 * missing model and one for the missing administrator.
 */
package kd.epm.eb.cube.model.permision;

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

/** A model's administrators saved as the host saves them: the summary joins their names; no administrator is refused by the validator. */
class ModelPermSaveOpTest {

	@Test
	void saveJoinsAdministratorNamesAndRefusesNone() throws Exception {
		String text = new String(Files.readAllBytes(new File("../scenarios/model-perm-save.json").toPath()), StandardCharsets.UTF_8);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int failed = new ScenarioRunner(new PrintStream(bytes, true, "UTF-8")).run(JSON.parseObject(text));
		String out = bytes.toString("UTF-8");
		assertEquals(0, failed, out);
		assertTrue(out.contains("username=张三、李四"), out);
		assertTrue(out.contains("预算体系不允许没有管理员"), out);
		assertTrue(out.contains("result: success=false"), out);
	}

	@Test
	void batchSaveChecksEveryRecord() throws Exception {
		String text = new String(Files.readAllBytes(new File("../scenarios/model-perm-save.json").toPath()), StandardCharsets.UTF_8);
		JSONObject scenario = JSON.parseObject(text);
		JSONArray steps = scenario.getJSONArray("steps");
		// one save of two records: the first without a model, the second without an administrator
		JSONArray data = steps.getJSONObject(1).getJSONArray("data");
		// The empty record goes in at index 0, so it is the record without a model; the record
		// already in the list becomes the second.
		data.add(0, new JSONObject());
		// Dropping the first step leaves only the save step. Its data array was fetched at index 1
		// before the removal, so the edit still belongs to that step.
		steps.remove(0);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int failed = new ScenarioRunner(new PrintStream(bytes, true, "UTF-8")).run(scenario);
		String out = bytes.toString("UTF-8");
		assertEquals(0, failed, out);
		assertTrue(out.contains("预算体系不允许为空"), out);
		assertTrue(out.contains("预算体系不允许没有管理员"), out);
	}
}
