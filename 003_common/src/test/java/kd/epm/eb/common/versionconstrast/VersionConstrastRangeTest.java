package kd.epm.eb.common.versionconstrast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class VersionConstrastRangeTest {

	/**
	 * A cell of the contrast range is found by its page (view) members, its row member and its
	 * column members; a cell of another page is not.
	 */
	@Test
	void cellIsIndexedByItsRowAndColumnOnlyOnItsPage() {
		VersionConstrastRange range = new VersionConstrastRange();
		range.setSeq(3);
		range.getViewMembers().put("Entity", "E01");
		range.setRowDimNumbers(new String[] {"Account"});
		range.setColDimNumbers(new String[] {"BudgetPeriod", "Version"});
		// The second argument is the index: A100 is row 0, A200 row 1; the column M01/V1 is index
		// 4.
		range.getRow().checkAndAdd(new String[] {"A100"}, "0");
		range.getRow().checkAndAdd(new String[] {"A200"}, "1");
		range.getCol().checkAndAdd(new String[] {"M01", "V1"}, "4");

		Map<String, String> cell = new HashMap<>();
		cell.put("Entity", "E01");
		cell.put("Account", "A200");
		cell.put("BudgetPeriod", "M01");
		cell.put("Version", "V1");
		// The page member Entity=E01 must match before row and column are looked up; seq comes
		// from the range.
		List<VersionConstrastIndex> indexes = range.indexOf(cell);
		assertEquals(1, indexes.size());
		assertEquals(3, indexes.get(0).getSeq());
		assertEquals(1, indexes.get(0).getRow());
		assertEquals(4, indexes.get(0).getCol());

		// Changing only the page member is enough for no cell to be found.
		cell.put("Entity", "E02");
		assertTrue(range.indexOf(cell).isEmpty());
	}
}
