// Stand-in for the host platform's string helpers: the commons-lang3 ones, with the few the platform adds.
package kd.bos.dataentity.utils;

public class StringUtils extends org.apache.commons.lang3.StringUtils {

	public static boolean notEquals(String a, String b) {
		return !equals(a, b);
	}

	/** The value as text, "" for null. */
	public static String toNoEmptyString(Object value) {
		return value == null ? "" : value.toString();
	}
}
