/*
 * Runs the dimension member save scenario once for the whole class and checks its transcript per
 * dimension kind. Each test names a validator, the refusal it must print for the first bill, and
 * the member tree entity and long number of the member saved after that refusal.
 */
package kd.epm.eb.cube.dimension.saveop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.runner.ScenarioRunner;

/**
 * Member save of the Year, Period, Metric, ChangeType and InternalCompany dimensions, run as the host runs it: per
 * kind, the save plug-in's validator refuses a mistake, and a good member is saved with its long number.
 */
class MemberSaveOpOfKindsTest {

	/**
	 * Transcript of the single run, shared by every test and set before any test starts.
	 */
	private static String out;

	/**
	 * Runs once before all tests; a failed scenario check fails this setup, so no kind test runs
	 * against a partial transcript.
	 */
	@BeforeAll
	static void runScenario() throws Exception {
		String text = new String(Files.readAllBytes(new File("../scenarios/dimension-member-save.json").toPath()), StandardCharsets.UTF_8);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int failed = new ScenarioRunner(new PrintStream(bytes, true, "UTF-8")).run(JSON.parseObject(text));
		out = bytes.toString("UTF-8");
		assertEquals(0, failed, out);
	}

	/**
	 * The refusal must follow the validator's name and bill #0 with pk 0. The long number must be
	 * followed by a comma, so Year!Y2030 is not matched by Year!Y20300.
	 */
	private static void assertKind(String validator, String refusal, String entity, String longNumber) {
		assertTrue(out.contains("savevalidator." + validator + "] bill #0 pk=0: " + refusal), out);
		assertTrue(out.contains("row added: " + entity + "{") && out.contains("longnumber=" + longNumber + ","), out);
	}

	@Test
	void year() {
		assertKind("YearMemberSaveValidator", "一般财年不能以fy或FY开头。", "epm_yearmembertree", "Year!Y2030");
	}

	@Test
	void period() {
		assertKind("PeriodMemberSaveValidator", "期间别名已存在。", "epm_periodmembertree", "Period!Q2");
	}

	@Test
	void metric() {
		assertKind("MetricMemberSaveValidator", "内码不能为空。", "epm_metricmembertree", "Metric!Money");
	}

	@Test
	void changeType() {
		assertKind("ChangeTypeMemberSaveValidator", "名称“期初”在该体系下已存在。", "epm_changetypemembertree", "ChangeType!CT02");
	}

	@Test
	void internalCompany() {
		assertKind("InterCompanyMemberSaveValidator", "在组织维度成员中存在同编码成员，请修改编码。", "epm_icmembertree", "ICEntity!IC01");
	}
}
