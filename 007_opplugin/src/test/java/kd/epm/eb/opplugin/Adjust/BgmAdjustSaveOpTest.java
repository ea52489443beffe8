package kd.epm.eb.opplugin.Adjust;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.epm.eb.opplugin.TestScenario;

/** Adjustment bill save run as the host runs it: rows with the same members are refused; a submitted bill with reduce bills on takes its adjustments as submit values, also as the second bill of a batch, a saved one does not. */
class BgmAdjustSaveOpTest {

	/**
	 * The replace matches the exact closing text of the JSON file's last step. If that text
	 * differs, nothing is replaced and only the ADJ-004 assertion fails.
	 */
	@Test
	void sameRowsRefusedAndSubmitValuesOfSubmittedBill() throws Exception {
		// the last step saves the saved bill ADJ-003 and a submitted ADJ-004 in one operation
		String out = TestScenario.run(TestScenario.read("adjust-bill-save.json").replace("\"submitvalue\": {\"$decimal\": \"0\"}}]}]}\n  ]",
				"\"submitvalue\": {\"$decimal\": \"0\"}}]},\n"
						+ "{\"billno\": \"ADJ-004\", \"billtype\": \"1\", \"billstatus\": \"B\", \"model\": {\"$ref\": \"epm_model\", \"id\": 1},"
						+ " \"adjdetailentity\": [{\"entity\": {\"$ref\": \"epm_entitymembertree\", \"id\": 101},"
						+ " \"account\": {\"$ref\": \"epm_accountmembertree\", \"id\": 201}, \"budgetperiod\": {\"$ref\": \"epm_bperiodmembertree\", \"id\": 301},"
						+ " \"adjustdata\": {\"$decimal\": \"70\"}, \"submitvalue\": {\"$decimal\": \"0\"}}]}]}\n  ]"));
		// The message names both rows of ADJ-001 whose members are the same.
		assertTrue(out.contains("单据ADJ-001第1行与第2行的维度成员相同。"), out);
		// Positive and negative adjustments of the submitted bill are both copied as submit
		// values.
		assertTrue(hasRow(out, "adjustdata=100,", "submitvalue=100,"), out);
		assertTrue(hasRow(out, "adjustdata=-100,", "submitvalue=-100,"), out);
		// The saved bill keeps submit value 0 for its 50.
		assertTrue(hasRow(out, "adjustdata=50,", "submitvalue=0,"), out);
		// the second bill of a batch is read too
		assertTrue(hasRow(out, "adjustdata=70,", "submitvalue=70,"), out);
	}

	/** Whether a printed detail row holds both values (the runner prints fields in no fixed order). */
	private static boolean hasRow(String out, String a, String b) {
		// One printed detail row. [^}]* stops at the row's closing brace, so values from two rows
		// are never joined.
		Matcher m = Pattern.compile("adjdetailentity\\{[^}]*\\}").matcher(out);
		while (m.find()) {
			if (m.group().contains(a) && m.group().contains(b)) {
				return true;
			}
		}
		return false;
	}
}
