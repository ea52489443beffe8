package kd.epm.eb.opplugin.Adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.epm.eb.opplugin.TestScenario;

/** Adjustment bill submit and unsubmit run as the host runs them: submit values, the in-flight rule, and the release on unsubmit. */
class BgmSubmitOpTest {

	@Test
	void submitRefusesRowsInFlightUntilUnsubmitted() throws Exception {
		String out = TestScenario.run(TestScenario.read("adjust-bill-submit.json"));
		String[] steps = out.split("== step ");
		// Splitting leaves the text before the first step at index 0, so four steps give five
		// parts.
		assertEquals(5, steps.length, out);
		assertTrue(TestScenario.changedTo(steps[1], "to: bgm_adjustbill{", "id=8001,", "billstatus=B,", "submitvalue=30,"), out);
		// ADJ-005 adjusts the same members as ADJ-004, which is still submitted.
		assertTrue(steps[2].contains("单据ADJ-005第1行的维度成员已在在途单据ADJ-004中调整。"), out);
		assertTrue(TestScenario.changedTo(steps[3], "to: bgm_adjustbill{", "id=8001,", "billstatus=A,", "submitvalue=0,"), out);
		// Once the unsubmit has released ADJ-004, the second bill can be submitted.
		assertTrue(TestScenario.changedTo(steps[4], "to: bgm_adjustbill{", "id=8002,", "billstatus=B,", "submitvalue=30,"), out);
	}
}
