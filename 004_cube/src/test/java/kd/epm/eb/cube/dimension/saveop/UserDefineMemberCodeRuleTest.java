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

/**
 * User-defined member save run as the host runs it: without a code rule the typed number stays and a second one is
 * refused; with a code rule the member takes the rule's number. The save is logged with its key and status.
 */
class UserDefineMemberCodeRuleTest {

	@Test
	void typedNumberStaysWithoutCodeRuleAndRuleNumberWithIt() throws Exception {
		String text = new String(Files.readAllBytes(new File("../scenarios/member-code-rule.json").toPath()), StandardCharsets.UTF_8);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int failed = new ScenarioRunner(new PrintStream(bytes, true, "UTF-8")).run(JSON.parseObject(text));
		String out = bytes.toString("UTF-8");
		assertEquals(0, failed, out);
		// The leading space and trailing comma make the match cover the whole field value.
		assertTrue(out.contains(" number=P01,") && out.contains("longnumber=Project!P01,"), out);
		// The second member typed as P01 is refused as a duplicate.
		assertTrue(out.contains("bill #0 pk=0: 该编码已存在于系统中。"), out);
		assertTrue(out.contains(" number=PRJ001,") && out.contains("longnumber=Project!PRJ001,"), out);
		// The save is logged with opkey update, status 1 and keyword M1.
		assertTrue(out.contains("opkey=update, status=1, keyword=M1"), out);
	}
}
