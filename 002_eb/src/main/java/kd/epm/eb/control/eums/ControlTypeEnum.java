package kd.epm.eb.control.eums;

/**
 * 控制类型（控制基准）：what a control line takes from the budget, occupation (the default) or
 * execution; NOTCONTROL lines are calculated but never beyond.
 */
public enum ControlTypeEnum {
	NOTCONTROL("NOTCONTROL", "don`t control", 0),
	OCCUPATION("OCCUPATION", "occupation", 1),
	EXECUTE("EXECUTE", "execute", 2);

	private final String number;
	private final String alias;
	/**
	 * 0, 1 and 2 in declaration order.
	 */
	private final int index;

	ControlTypeEnum(String number, String alias, int index) {
		this.number = number;
		this.alias = alias;
		this.index = index;
	}

	public String getNumber() {
		return this.number;
	}

	public String getAlias() {
		return this.alias;
	}

	public int getIndex() {
		return this.index;
	}

	/**
	 * Exact, case-sensitive match on the upper-case number: "occupation" gives null, as does null.
	 */
	public static ControlTypeEnum valueOfNumber(String number) {
		for (ControlTypeEnum _enum : values()) {
			if (_enum.getNumber().equals(number)) {
				return _enum;
			}
		}
		return null;
	}
}
