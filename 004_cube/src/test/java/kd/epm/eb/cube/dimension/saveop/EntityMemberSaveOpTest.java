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

import kd.bos.runner.ScenarioRunner;

/** Entity member save run as the host runs it: the validator refuses a number the model already has; a new one is saved under its parent. */
class EntityMemberSaveOpTest {

	@Test
	void duplicateNumberRefusedAndNewMemberSaved() throws Exception {
		String text = new String(Files.readAllBytes(new File("../scenarios/entity-member-save.json").toPath()), StandardCharsets.UTF_8);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int failed = new ScenarioRunner(new PrintStream(bytes, true, "UTF-8")).run(JSON.parseObject(text));
		String out = bytes.toString("UTF-8");
		assertEquals(0, failed, out);
		// The duplicate number is refused, yet the run still counts no failure and the second save
		// succeeds with one bill.
		assertTrue(out.contains("该编码已存在于系统中。"), out);
		assertTrue(out.contains("result: success=true bills=1"), out);
		// The new member E02 takes its long number from its root parent: Entity!E02.
		assertTrue(out.contains("row added: epm_entitymembertree{") && out.contains("longnumber=Entity!E02"), out);
	}
}
