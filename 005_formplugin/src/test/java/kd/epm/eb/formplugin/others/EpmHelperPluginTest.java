package kd.epm.eb.formplugin.others;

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

/** The helper list opened as the host opens it: a click on the manifest button shows the jar's manifest and where the class was loaded from. */
class EpmHelperPluginTest {

	@Test
	void manifestButtonShowsManifestAndPath() throws Exception {
		// The path is relative to the working directory, so the test must run from the module
		// directory.
		String text = new String(Files.readAllBytes(new File("../scenarios/epm-helper-manifest.json").toPath()), StandardCharsets.UTF_8);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int failed = new ScenarioRunner(new PrintStream(bytes, true, "UTF-8")).run(JSON.parseObject(text));
		String out = bytes.toString("UTF-8");
		assertEquals(0, failed, out);
		// The class under test is loaded from the commons-lang3 jar, so its manifest is what the
		// button shows.
		assertTrue(out.contains("Bundle-SymbolicName: org.apache.commons.lang3"), out);
		// A path starting with jar:file: shows the class was loaded from a jar on disk.
		assertTrue(out.contains("showpath: jar:file:"), out);
	}
}
