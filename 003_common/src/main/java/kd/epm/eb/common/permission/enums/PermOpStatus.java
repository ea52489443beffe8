/*
 * Maps the progress states of a permission operation to the one-letter codes A to E and parses
 * stored codes back into constants.
 */
package kd.epm.eb.common.permission.enums;

import kd.bos.exception.KDBizException;

public enum PermOpStatus {

	PRE("A"), ING("B"), FAILED("C"), FAILED_PART("D"), SUSS("E");

	private String value;

	PermOpStatus(String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}

	/**
	 * FAILED, FAILED_PART and SUSS count as finished while PRE and ING do not; an unknown code
	 * throws from getPermOpStatus instead of returning false.
	 */
	public static boolean isFinish(String value) {
		PermOpStatus permOpStatus = getPermOpStatus(value);

		return permOpStatus == FAILED_PART || permOpStatus == FAILED || permOpStatus == SUSS;
	}

	public static PermOpStatus getPermOpStatus(String value) {
		for (PermOpStatus opStatus : values()) {
			if (opStatus.getValue().equals(value)) {
				return opStatus;
			}
		}

		throw new KDBizException("Invalid PermOpStatus value: " + value);
	}
}
