package kd.epm.eb.spread.report.excel.util;

/**
 * Names for exported files and sheets.
 */
public class FileUtil {

	/** Characters that a file name or an Excel sheet name may not hold. */
	private static final String SPECIAL = "[\\\\/:*?\"<>|\\[\\]]";

	/**
	 * The name with each character a file or sheet name may not hold replaced; null stays null.
	 */
	public static String filterSpecialCharacter(String name, String replacement) {
		if (name == null)
			return null;
		// quoteReplacement keeps '$' and '\' in the replacement literal; a null replacement
		// removes the characters. E.g. "a/b:c" with "_" gives "a_b_c".
		return name.replaceAll(SPECIAL, replacement == null ? "" : java.util.regex.Matcher.quoteReplacement(replacement));
	}
}
