package kd.epm.eb.business.rpa;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.runner.ScenarioRunner;

/** The RPA export reads the integration's Excel attachment and its workbook type. */
class RpaExcelAttachmentScenarioTest {

	@Test
	void xlsxAttachmentIsFoundAndXmlOnlyIntegrationIsRefused() throws Exception {
		// The path is relative to the module directory, with the scenarios folder one level up.
		String text = new String(Files.readAllBytes(new File("../scenarios/rpa-excel-attachment.json").toPath()), StandardCharsets.UTF_8);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ScenarioRunner(new PrintStream(bytes, true, "UTF-8")).run(JSON.parseObject(text));
		String out = bytes.toString("UTF-8");
		// The runner's printed output must show the XLSX type and the attachment path.
		assertTrue(out.contains("XLSX") && out.contains("/rpa/7/report.xlsx"), out);
		// The integration without an xls or xlsx attachment is refused with this message.
		assertTrue(out.contains("方案无xls或xlsx附件"), out);
	}
}
