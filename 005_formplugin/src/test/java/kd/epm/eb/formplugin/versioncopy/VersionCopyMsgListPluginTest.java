/*
 * Runs the version-copy message list scenario through ScenarioRunner, capturing its output as
 * UTF-8, and requires zero failed steps. The printed rows must show each record's entity, account,
 * period and data type ranges, the member list and the message, with no E09 anywhere.
 */
package kd.epm.eb.formplugin.versioncopy;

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

/** The message list of a version copy shows the copy's two records, each with its dimension ranges, members and message. */
class VersionCopyMsgListPluginTest {

	@Test
	void listShowsTheCopyRecordsOfTheVersionCopy() throws Exception {
		String text = new String(Files.readAllBytes(new File("../scenarios/version-copy-msg-list.json").toPath()), StandardCharsets.UTF_8);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// OrderedField keeps the scenario's keys in file order for the runner.
		int failed = new ScenarioRunner(new PrintStream(bytes, true, "UTF-8")).run(JSON.parseObject(text, Feature.OrderedField));
		String out = bytes.toString("UTF-8");
		assertEquals(0, failed, out);
		assertTrue(out.contains("entity=E02 公司2, account=数据集[DS1]所有科目, period=FY2024 2024年成员及所有下级"), out);
		assertTrue(out.contains("datatype=Budget 预算数仅成员"), out);
		assertTrue(out.contains("dim1=[\"P01\"], msg=目标版本数据已锁定"), out);
		assertTrue(out.contains("entity=E01 公司1, account=[\"A01\",\"A02\"]"), out);
		// E09 must not appear in any printed row or field.
		assertFalse(out.contains("E09"), out);
		assertTrue(out.contains("keygroup=4`eb_copyrecord_entity`1, value=50"), out);
	}
}
