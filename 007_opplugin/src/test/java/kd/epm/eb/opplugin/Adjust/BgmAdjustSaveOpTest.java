package kd.epm.eb.opplugin.Adjust;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.epm.eb.opplugin.TestScenario;

/** Adjustment bill save run as the host runs it: rows with the same members are refused; a submitted bill with reduce bills on takes its adjustments as submit values, a saved one does not. */
class BgmAdjustSaveOpTest {

	@Test
	void sameRowsRefusedAndSubmitValuesOfSubmittedBill() throws Exception {
		String out = TestScenario.run(TestScenario.read("adjust-bill-save.json"));
		assertTrue(out.contains("单据ADJ-001第1行与第2行的维度成员相同。"), out);
		assertTrue(hasRow(out, "adjustdata=100,", "submitvalue=100,"), out);
		assertTrue(hasRow(out, "adjustdata=-100,", "submitvalue=-100,"), out);
		assertTrue(hasRow(out, "adjustdata=50,", "submitvalue=0,"), out);
	}

	/** Whether a printed detail row holds both values (the runner prints fields in no fixed order). */
	private static boolean hasRow(String out, String a, String b) {
		Matcher m = Pattern.compile("adjdetailentity\\{[^}]*\\}").matcher(out);
		while (m.find()) {
			if (m.group().contains(a) && m.group().contains(b)) {
				return true;
			}
		}
		return false;
	}
}
