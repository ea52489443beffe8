package kd.epm.eb.control.utils;

/**
 * Numbers of period members.
 * <ul>
 * <li>budget period dimension (BudgetPeriod): year "FY2024", month "FY2024.M01", quarter
 * "FY2024.Q1", half year "FY2024.HF1";</li>
 * <li>period dimension of a model with a separate year dimension (Period): month "M_M01",
 * quarter "Q_Q1", half year "HF_HF1".</li>
 * </ul>
 */
public class BgPeriodUtils {

	private static final String YEAR_PREFIX = "FY";

	private BgPeriodUtils() {
	}

	/**
	 * The year part of a budget period number: "FY2024.M01" gives "FY2024"; a number without a
	 * period part is returned as it is.
	 */
	public static String getYear(String periodNumber) {
		if (periodNumber == null) {
			return null;
		}
		int dot = periodNumber.indexOf('.');
		return dot < 0 ? periodNumber : periodNumber.substring(0, dot);
	}

	public static String getPeriodYear(int year) {
		return YEAR_PREFIX + year;
	}

	public static String getPeriodMonth(int month) {
		// Months are padded to two digits, so 3 gives "M_M03".
		return "M_M" + twoDigits(month);
	}

	public static String getBgPeriodMonth(int year, int month) {
		return getPeriodYear(year) + ".M" + twoDigits(month);
	}

	public static String getPeriodQuarter(int quarter) {
		// Quarters are not padded, so 2 gives "Q_Q2".
		return "Q_Q" + quarter;
	}

	public static String getBgPeriodQuarter(int year, int quarter) {
		return getPeriodYear(year) + ".Q" + quarter;
	}

	public static String getPeriodHalfYear(int halfYear) {
		return "HF_HF" + halfYear;
	}

	/**
	 * The half year of a quarter: quarters 1 and 2 lie in HF1, 3 and 4 in HF2.
	 */
	public static String getBgPeriodHalfYear(int year, int quarter) {
		// Any quarter above 2 maps to HF2: (2024, 3) gives "FY2024.HF2".
		return getPeriodYear(year) + ".HF" + (quarter <= 2 ? 1 : 2);
	}

	private static String twoDigits(int value) {
		// Only values below 10 get a leading zero, so 3 gives "03" and 12 gives "12".
		return value < 10 ? "0" + value : String.valueOf(value);
	}
}
