/*
 * Lists the outcomes of a budget control check. Each outcome has a code, an alias and an integer
 * index, and the enum can resolve a constant back from either the index or the code.
 */
package kd.epm.eb.control.eums;

import kd.sdk.annotation.SdkDeprecated;

public enum ControlResultEnum {
	DONTCONTROL("DONTCONTROL", "don`t control", 0),
	PASS("PASS", "has budget", 1),
	/**
	 * The indexes are 0, 1 and 3, and no constant has index 2.
	 */
	BEYOND("BEYOND", "beyond budget", 3);

	private String number = null;
	private String alias = null;
	private int index = 0;

	private ControlResultEnum(String number, String alias, int index) {
		this.number = number;
		this.alias = alias;
		this.index = index;
	}

	public String getNumber() {
		return this.number;
	}

	@SdkDeprecated
	public String getAlias() {
		return this.alias;
	}

	public int getIndex() {
		return this.index;
	}

	/**
	 * Scans values() in declaration order. An index with no constant, such as 2 or -1, gives null
	 * rather than an exception, unlike the inherited valueOf(String).
	 */
	public static ControlResultEnum valueOf(int value) {
		for (ControlResultEnum _enum :values()) {
			if ( _enum.getIndex() == value) {
				return _enum;
			}
		}

		return null;
	}
	
	public static ControlResultEnum valueOfNumber(String number) {
		for (ControlResultEnum _enum :values()) {
			// Matching is exact and case-sensitive. A null argument never equals a code, so it
			// falls through to null.
			if ( _enum.getNumber().equals(number) ) {
				return _enum;
			}
		}

		return null;
	}
}
