package kd.epm.eb.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IControlResult;

/**
 * Budget control of a bill on submit: the control process of the bill's organisation occupies the
 * bill's amount on the budget of its account and period; the budget (100 in the cube) less what
 * earlier bills occupied is the balance, and a bill asking for more than it is refused.
 */
public class BgControlCallerImplTest extends BgControlTestData {

	@Test
	public void overBalanceIsRefusedUnderItPasses() {
		BgControlCallerImpl caller = new BgControlCallerImpl();
		// The first bill takes 60 of the 100; the code is shown if it fails.
		IControlResult first = caller.requestBudget(bill("B1", "60"), "submit");
		assertEquals(ControlResultEnum.PASS, first.getResult(), first.getCode());
		// 100 budget, 60 occupied: 50 more is beyond the balance of 40
		KDBizException refused = assertThrows(KDBizException.class,
				() -> caller.requestBudget(bill("B2", "50"), "submit"));
		// A refusal is thrown, not returned as a result.
		assertTrue(refused.getMessage().contains("余额不足"), refused.getMessage());
		// the refused bill occupied nothing: exactly the 40 left still pass
		IControlResult third = caller.requestBudget(bill("B3", "40"), "submit");
		// Asking exactly the balance passes. This relies on the class starting from the whole 100.
		assertEquals(ControlResultEnum.PASS, third.getResult());
	}
}
