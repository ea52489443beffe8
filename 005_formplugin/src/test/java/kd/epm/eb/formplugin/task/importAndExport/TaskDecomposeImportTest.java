/*
 * Reads the task-decompose scenario JSON, runs it through ScenarioRunner with output captured as
 * UTF-8, and requires zero failed steps. It then checks the printed log: the refused row 6 with
 * its reason in column G, the partial-success message, saved records for orgs 102 and 103, and
 * none for 104.
 */
package kd.epm.eb.formplugin.task.importAndExport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.runner.ScenarioRunner;

/** The task decompose import saves the two rows under the decomposed org and writes the refused one's reason into the error file. */
class TaskDecomposeImportTest {

	@Test
	void goodRowsAreSavedAndTheRefusedOneIsInTheErrorFile() throws Exception {
		String text = new String(Files.readAllBytes(new File("../scenarios/task-decompose-import.json").toPath()), StandardCharsets.UTF_8);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// OrderedField keeps the scenario's keys in file order for the runner.
		int failed = new ScenarioRunner(new PrintStream(bytes, true, "UTF-8")).run(JSON.parseObject(text, Feature.OrderedField));
		String out = bytes.toString("UTF-8");
		// The whole log is the failure message, so a broken step shows what the runner printed.
		assertEquals(0, failed, out);
		assertTrue(out.contains("row 6: A6=E02 B6=公司2 C6=u02 D6=李四 G6=组织E02不是所选待分解任务组织的下级"), out);
		assertTrue(out.contains("returned: 部分导入成功。已下载错误文件。"), out);
		assertTrue(out.contains("parentdecompose=5000000101, model=5000000001, task=#70, org=102"), out);
		assertTrue(out.contains("parentdecompose=5000000101, model=5000000001, task=#70, org=103"), out);
		assertFalse(out.contains("org=104"), out);
	}
}
