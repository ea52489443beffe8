/*
 * Names the four amounts a calculator reads from a budget balance; Calculator.calc maps each
 * number to one IBudgetBalance getter.
 */
package kd.epm.eb.control.calc.eums;

/**
 * The amounts of a budget balance that {@link kd.epm.eb.control.calc.face.Calculator} reads.
 */
public enum CalculatorTypeEnum {
	BUDGET("budget"),
	ACTUAL("actual"),
	OCCUPATION("occupation"),
	EXECUTE("execute");

	private final String number;

	CalculatorTypeEnum(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}

	/**
	 * Exact, case-sensitive match on the number; unknown or null input gives null.
	 */
	public static CalculatorTypeEnum valueOfNumber(String number) {
		for (CalculatorTypeEnum type : values()) {
			if (type.number.equals(number)) {
				return type;
			}
		}
		return null;
	}
}
