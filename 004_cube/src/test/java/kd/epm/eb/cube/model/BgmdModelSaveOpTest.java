/*
 * Runs the model save scenario and checks its transcript. A model without a code is refused. The
 * valid model is then saved with its begin period text and status C, and the save adds an Account
 * dimension with short number A, an account member tree row, a model permission row whose eusers
 * count is 1, and a default dataset.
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

/** Model save run as the host runs it: the validator refuses a model without a code; a valid one is saved with its manager, preset dimensions and default dataset. */
class BgmdModelSaveOpTest {

	@Test
	void saveRefusedWithoutCodeAndPresetWithIt() throws Exception {
		String text = new String(Files.readAllBytes(new File("../scenarios/model-save.json").toPath()), StandardCharsets.UTF_8);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int failed = new ScenarioRunner(new PrintStream(bytes, true, "UTF-8")).run(JSON.parseObject(text));
		String out = bytes.toString("UTF-8");
		// Zero failed checks means every expectation written in the scenario file held; the
		// asserts below check only the printed transcript.
		assertEquals(0, failed, out);
		assertTrue(out.contains("编码不能为空。"), out);
		assertTrue(out.contains("result: success=true bills=1"), out);
		assertTrue(out.contains("beginperiodtext=当年4月, status=C"), out);
		assertTrue(out.contains("row added: epm_dimension{id=") && out.contains("number=Account, name=科目, shortnumber=A"), out);
		assertTrue(out.contains("row added: epm_accountmembertree{"), out);
		assertTrue(out.contains("row added: epm_modelperm{") && out.contains("eusers=#1"), out);
		assertTrue(out.contains("row added: eb_dataset{") && out.contains("number=default, name=默认数据集"), out);
	}
}
