package kd.epm.eb.control.calc.face;

import kd.epm.eb.control.calc.eums.CalculatorTypeEnum;
import kd.epm.eb.control.face.IBudgetBalance;

/**
 * Reads one amount of a budget balance by the number of a {@link CalculatorTypeEnum}.
 */
public interface Calculator {

	/**
	 * @return the amount, or null when the balance holds none of that kind (or the type is unknown)
	 */
	static Object calc(IBudgetBalance balance, String type) {
		// An unknown type is looked up before the balance is checked; either missing gives null.
		CalculatorTypeEnum calcType = CalculatorTypeEnum.valueOfNumber(type);
		if (balance == null || calcType == null) {
			return null;
		}
		switch (calcType) {
			case BUDGET:
				return balance.getBudget();
			case ACTUAL:
				return balance.getActual();
			case OCCUPATION:
				return balance.getOccupation();
			case EXECUTE:
				return balance.getExecute();
			// Reached only if a constant is added without a case of its own.
			default:
				return null;
		}
	}
}
