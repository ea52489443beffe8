// Stand-in for the host platform's resource manager: it gives back the text it is handed (with %s ...
// filled from the arguments for loadKDString, and %1, %2 ... or %s in turn for loadResFormat).
package kd.bos.dataentity.resource;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;

public class ResManager {

	private static final Pattern PLACE = Pattern.compile("%(\\d+)(\\$s)?|%s");

	/**
	 * Ignores key and resource; the platform looks the text up by them.
	 */
	public static String loadKDString(String text, String key, String resource, Object... args) {
		if (text == null || args == null || args.length == 0) {
			return text;
		}
		try {
			return String.format(text, args);
		} catch (java.util.IllegalFormatException e) {
			return text;
		}
	}

	public static String loadResFormat(String text, String key, String resource, Object... args) {
		if (text == null || args == null || args.length == 0) {
			return text;
		}
		Matcher m = PLACE.matcher(text);
		StringBuffer sb = new StringBuffer();
		int next = 0;
		while (m.find()) {
			int i = m.group(1) == null ? next++ : Integer.parseInt(m.group(1)) - 1;
			String value = i >= 0 && i < args.length ? String.valueOf(args[i]) : m.group();
			m.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public static LocaleString getLocaleString(String text, String key, String resource) {
		return new LocaleString(text);
	}

	public static String getLanguage() {
		return Lang.get().name();
	}
}
