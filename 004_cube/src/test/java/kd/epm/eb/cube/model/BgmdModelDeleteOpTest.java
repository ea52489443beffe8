/*
 * Runs the model delete scenario and checks its transcript. A model that has a task is refused
 * with the validator's message. The delete of model id 2 succeeds, reporting one bill, success pk
 * 2 and a deleted epm_model row.
 */
package kd.epm.eb.cube.model;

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

/** Model delete run as the host runs it: the validator refuses a model with a task; its administrator deletes one without. */
class BgmdModelDeleteOpTest {

	@Test
	void deleteRefusedWithTaskAndDoneWithout() throws Exception {
		String text = new String(Files.readAllBytes(new File("../scenarios/model-delete.json").toPath()), StandardCharsets.UTF_8);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int failed = new ScenarioRunner(new PrintStream(bytes, true, "UTF-8")).run(JSON.parseObject(text));
		String out = bytes.toString("UTF-8");
		assertEquals(0, failed, out);
		assertTrue(out.contains("预算体系1已经存在编制任务"), out);
		// successPkIds lists the pks whose delete went through; here that is only model 2.
		assertTrue(out.contains("result: success=true bills=1 successPkIds=[2]"), out);
		assertTrue(out.contains("row deleted: epm_model{id=2"), out);
	}
}
