package kd.epm.eb.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.alibaba.fastjson.JSON;

import kd.bos.runner.ScenarioRunner;

/** Scenarios of this part (the files under ../scenarios) run as the host runs them. */
public final class TestScenario {

	private TestScenario() {
	}

	public static String read(String file) throws IOException {
		// The path is relative to the working directory, so tests must run from the module folder.
		return new String(Files.readAllBytes(new File("../scenarios/" + file).toPath()), StandardCharsets.UTF_8);
	}

	/** Runs the scenario and gives back what the runner printed; a step that failed fails the test. */
	public static String run(String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// run returns how many steps failed.
		int failed = new ScenarioRunner(new PrintStream(bytes, true, "UTF-8")).run(JSON.parseObject(text));
		String out = bytes.toString("UTF-8");
		// The printed output is the failure message, so a failing step can be seen.
		assertEquals(0, failed, out);
		return out;
	}

	/**
	 * Whether the step changed a row, printed as starting with rowStart, into one holding all the values
	 * (fields print in no fixed order).
	 */
	public static boolean changedTo(String step, String rowStart, String... values) {
		for (String line : step.split("\n")) {
			// trim lets indented rows match.
			if (!line.trim().startsWith(rowStart)) {
				continue;
			}
			boolean all = true;
			for (String value : values) {
				// Every value must be on the same line. Any one line holding all of them is
				// enough.
				all &= line.contains(value);
			}
			if (all) {
				return true;
			}
		}
		return false;
	}
}
