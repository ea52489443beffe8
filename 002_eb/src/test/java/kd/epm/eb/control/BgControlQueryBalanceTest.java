package kd.epm.eb.control;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IBudgetBalance;

/**
 * Balance of a bill, as its form asks before submit: the budget of the bill's account and period
 * less what submitted bills occupy. Asking occupies nothing.
 */
public class BgControlQueryBalanceTest extends BgControlTestData {

	@Test
	public void balanceIsBudgetLessOccupation() {
		BgControlCallerImpl caller = new BgControlCallerImpl();
		caller.requestBudget(bill("B1", "60"), "submit");
		DynamicObject next = bill("B2", "40");
		// The bill is not submitted yet; one balance covers its account and period.
		IBudgetBalance balance = caller.queryBalance(next).iterator().next();
		assertEquals(100, balance.getBudget().intValueExact());
		assertEquals(60, balance.getOccupation().intValueExact());
		// 100 budget less 60 occupied is 40.
		assertEquals(40, balance.getBalance().intValueExact());
		// Exactly 40 passes, so asking for the balance occupied nothing.
		assertEquals(ControlResultEnum.PASS, caller.requestBudget(next, "submit").getResult());
	}
}
