package kd.epm.eb.control;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Undoing a submitted bill's occupation on a model with every base dimension: closing the bill frees
 * it, reopening takes it again, and returning the bill frees it for good.
 */
public class BgControlUndoTest extends BgControlTestData {

	@Test
	public void closeReopenAndReturnUndoTheRequest() {
		BgControlCallerImpl caller = new BgControlCallerImpl();
		DynamicObject submitted = bill("B1", "60");
		caller.requestBudget(submitted, "submit");
		// The close, reopen and return calls name the bill by its entity and this id, not by the
		// bill object.
		String id = String.valueOf(submitted.getLong("id"));
		assertEquals(40, balance(caller));
		caller.closeBudget(BILL, id, "close");
		assertEquals(100, balance(caller));
		caller.reopenBudget(BILL, id, "reopen");
		assertEquals(40, balance(caller));
		caller.returnBudget(BILL, id, "unsubmit");
		assertEquals(100, balance(caller));
	}

	/**
	 * A zero-amount bill only reads the balance; exactly one balance line is expected, and
	 * intValueExact throws if the balance has a fraction.
	 */
	private static int balance(BgControlCallerImpl caller) {
		return caller.queryBalance(bill("Q", "0")).iterator().next().getBalance().intValueExact();
	}
}
