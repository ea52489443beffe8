/*
 * Runs the dimension-add scenario file through ScenarioRunner and captures its log. A free port is
 * swapped in for the file's "8989" and also set as the OLAP server port property. The checks read
 * the log: no failures, one saved bill, and exactly two rows added to the user-defined member
 * tree, each naming that bill's id as its dimension.
 */
package kd.epm.eb.cube.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.olap.server.OlapServer;
import kd.bos.runner.ScenarioRunner;

/** A new user-defined dimension run as the host runs it: its root and "none" members are stored under the new dimension's id. */
class AddDimensionOpTest {

	@Test
	void presetMembersBelongToTheNewDimension() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty(OlapServer.PORT_PROPERTY, String.valueOf(port));
		// The relative path resolves against the working directory, so the scenarios folder must
		// sit one level above it.
		String text = new String(Files.readAllBytes(new File("../scenarios/dimension-add.json").toPath()), StandardCharsets.UTF_8)
				.replace("\"8989\"", "\"" + port + "\"");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int failed = new ScenarioRunner(new PrintStream(bytes, true, "UTF-8")).run(JSON.parseObject(text));
		String out = bytes.toString("UTF-8");
		assertEquals(0, failed, out);
		Matcher saved = Pattern.compile("result: success=true bills=1 successPkIds=\\[(\\d+)\\]").matcher(out);
		assertTrue(saved.find(), out);
		// The trailing comma keeps an id such as 12 from matching inside dimension=123.
		String dimension = "dimension=" + saved.group(1) + ",";
		Matcher members = Pattern.compile("row added: epm_userdefinedmembertree\\{[^\\n]*").matcher(out);
		int n = 0;
		while (members.find()) {
			assertTrue(members.group().contains(dimension), members.group());
			n++;
		}
		assertEquals(2, n, out);
		assertTrue(out.contains("number=ARNone, shownumber=ARNone, name=不区分区域,"), out);
		// The escaped quotes match JSON that appears as a string inside other JSON in the log.
		assertTrue(out.contains("\\\"reporttype\\\":\\\"4\\\""), out);
	}
}
