package kd.epm.eb.formplugin.rpa.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.olap.server.OlapServer;
import kd.bos.runner.ScenarioRunner;

/** The RPA workbook of a fixed report holds each value on the row of its own member (ORG1 A1 = 40, A3 = 60). */
class EbReportDataServiceFixedTest {

	@Test
	void fixedReportValuesStandBesideTheirMembers() throws Exception {
		String text = new String(Files.readAllBytes(new File("../scenarios/rpa-fixed-report-workbook.json").toPath()), StandardCharsets.UTF_8);
		// the cube on a free loopback port rather than the scenario's 8989, which another run may hold
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			// Port 0 lets the system pick a free port; the socket is closed again so the cube can
			// bind it.
			port = socket.getLocalPort();
		}
		// This is set before the run so the cube listens on the chosen port.
		System.setProperty(OlapServer.PORT_PROPERTY, String.valueOf(port));
		// The replace needs the exact text "port": "8989". If the file is spaced differently,
		// nothing is replaced and the scenario keeps 8989.
		text = text.replace("\"port\": \"8989\"", "\"port\": \"" + port + "\"");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// OrderedField keeps the scenario's keys, and so its steps, in file order.
		int failed = new ScenarioRunner(new PrintStream(bytes, true, "UTF-8")).run(JSON.parseObject(text, Feature.OrderedField));
		String out = bytes.toString("UTF-8");
		assertEquals(0, failed, out);
		// A2 has no data, so row 4 holds only its member and no value cell.
		assertTrue(out.contains("row 3: B3=A1 C3=40\n    row 4: B4=A2\n    row 5: B5=A3 C5=60\n"), out);
	}
}
