/*
 * Pre-deducts a bill of 150 against the seeded budget of 100 and reads back the single result row.
 * It then submits 100 to show that the whole budget is still free.
 */
package kd.epm.eb.control;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.epm.eb.control.eums.ControlResultEnum;

/**
 * Pre-deduction of a bill: what its submit would take from the budget, one row per control item,
 * without occupying anything.
 */
public class BgControlPreDeductTest extends BgControlTestData {

	@Test
	public void preDeductShowsOverrunAndOccupiesNothing() {
		BgControlCallerImpl caller = new BgControlCallerImpl();
		List<Map<String, Object>> rows = caller.preDeductBudget(bill("B1", "150"), "submit");
		assertEquals(1, rows.size(), rows.toString());
		Map<String, Object> row = rows.get(0);
		assertEquals(100, ((BigDecimal) row.get("balance")).intValueExact(), row.toString());
		assertEquals(150, ((BigDecimal) row.get("amount")).intValueExact());
		assertEquals(Boolean.TRUE, row.get("isbeyond"));
		// The overrun is 150 asked less the 100 balance, which is 50.
		assertEquals(50, ((BigDecimal) row.get("beyondbalancevalue")).intValueExact());
		// Exactly 100 passing proves the 150 pre-deduction left nothing occupied.
		assertEquals(ControlResultEnum.PASS, caller.requestBudget(bill("B2", "100"), "submit").getResult());
	}
}
