package kd.epm.eb.ebSpread.common.util;

/**
 * Text checks of the spreadsheet code.
 */
public class StringUtil {

	/**
	 * True for null, "" and text of blanks only.
	 */
	public static boolean isEmptyString(String text) {
		// trim drops only characters up to U+0020, so a non-breaking space counts as text.
		return text == null || text.trim().isEmpty();
	}
}
