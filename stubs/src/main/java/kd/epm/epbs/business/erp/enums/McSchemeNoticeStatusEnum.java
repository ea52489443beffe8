package kd.epm.epbs.business.erp.enums;

/**
 * Stand-in for the other application (epbs, which can't be had): where the receiver of a
 * scheme notice stands.
 */
public enum McSchemeNoticeStatusEnum {
	FINISH_CONFIRM("finish_confirm");

	private final String value;

	McSchemeNoticeStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
