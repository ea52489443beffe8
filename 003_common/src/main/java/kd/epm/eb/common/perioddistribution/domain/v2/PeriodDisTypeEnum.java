/*
 * Lists the two distribution types, each tied to the lowercase string it is stored and matched as.
 */
package kd.epm.eb.common.perioddistribution.domain.v2;

/**
 * 分配类型：均分、比率；未匹配时默认均分
 */
public enum PeriodDisTypeEnum {

	average("average"), rate("rate");
	private final String valueString;

	public String getValueString() {
		return valueString;
	}

	PeriodDisTypeEnum(String valueString) {
		this.valueString = valueString;
	}

	/**
	 * Matching is exact and case-sensitive: "rate" gives rate, while "Rate" or null gives average.
	 */
	public static PeriodDisTypeEnum getByValueString(String valueString) {
		for (PeriodDisTypeEnum statusEnum : PeriodDisTypeEnum.values()) {
			if (statusEnum.getValueString().equals(valueString)) {
				return statusEnum;
			}
		}
		return average;
	}
}
