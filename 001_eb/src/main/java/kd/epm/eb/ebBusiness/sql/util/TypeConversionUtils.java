package kd.epm.eb.ebBusiness.sql.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.epm.eb.ebSpread.common.variant.Variant;

/**
 * Turns cell values into the types the code needs.
 */
public class TypeConversionUtils {

	/**
	 * Longest form first: parse(String) may stop before the end of the text, so "yyyy-MM-dd" tried
	 * first would read "2020-01-02 10:00:00" and drop the time.
	 */
	private static final String[] DATE_PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd" };

	/**
	 * A date value as it is; a number as milliseconds; text in one of the usual date forms.
	 * Anything else gives null.
	 */
	public static Date objToDate(Variant value) {
		if (value == null || value.isNull())
			return null;
		Object v = value.getValue();
		if (v instanceof Date)
			return (Date) v;
		if (v instanceof Number)
			return new Date(((Number) v).longValue());
		String text = v.toString().trim();
		for (String pattern : DATE_PATTERNS) {
			try {
				// A new format each time, since SimpleDateFormat is not thread-safe.
				return new SimpleDateFormat(pattern).parse(text);
			} catch (ParseException e) {
				// try the next form
			}
		}
		return null;
	}
}
