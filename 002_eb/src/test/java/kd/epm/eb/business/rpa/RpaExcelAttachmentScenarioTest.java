/*
 * Two RPA attachment checks. One runs a full scenario file, steps included, and searches its
 * printed output. The other stores an xml attachment for integration 9 and expects
 * RpaXmlOperatorHelper.getReport to throw.
 */
package kd.epm.eb.business.rpa;

import static kd.epm.eb.business.TestData.store;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDBizException;
import kd.bos.runner.ScenarioRunner;

/** The RPA export reads the integration's Excel attachment and its workbook type. */
class RpaExcelAttachmentScenarioTest {

	@Test
	void xlsxAttachmentIsFoundAndXmlOnlyIntegrationIsRefused() throws Exception {
		String text = new String(Files.readAllBytes(new File("../scenarios/rpa-excel-attachment.json").toPath()), StandardCharsets.UTF_8);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The whole scenario runs here, steps included, and its printout is captured so the
		// assertions can search it.
		new ScenarioRunner(new PrintStream(bytes, true, "UTF-8")).run(JSON.parseObject(text));
		String out = bytes.toString("UTF-8");
		// The xlsx case prints both its workbook type and the file path it found.
		assertTrue(out.contains("XLSX") && out.contains("/rpa/7/report.xlsx"), out);
		assertTrue(out.contains("方案无xls或xlsx附件"), out);
	}

	/** An integration xml attachment that declares a DOCTYPE is not read. */
	@Test
	void xmlAttachmentWithDoctypeIsRefused() throws Exception {
		// The temp file is removed when the JVM exits.
		File xml = File.createTempFile("rpa", ".xml");
		xml.deleteOnExit();
		// The DOCTYPE declares an internal entity that the report code attribute refers to.
		Files.write(xml.toPath(), "<!DOCTYPE r [<!ENTITY n \"R1\">]><r><report code=\"&n;\"/></r>".getBytes(StandardCharsets.UTF_8));
		// finterid "9" ties the attachment to integration 9, which getReport is called with.
		store("bos_attachment", "fbilltype", "eb_rpa_integration", "finterid", "9", "fextname", "xml", "ffileid", xml.getPath());

		assertThrows(KDBizException.class, () -> RpaXmlOperatorHelper.getReport(9L));
	}
}
