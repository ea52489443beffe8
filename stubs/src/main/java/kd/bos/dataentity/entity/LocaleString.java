// Stand-in for the host platform's LocaleString: texts by language; the current language's text, else the
// default language's, else any, is its value.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

	private static final long serialVersionUID = 1L;

	public LocaleString() {
	}

	public LocaleString(String value) {
		if (value != null) {
			setLocaleValue(value);
		}
	}

	public LocaleString(String lang, String value) {
		setItem(lang, value);
	}

	public static LocaleString fromMap(Map<String, String> map) {
		LocaleString ls = new LocaleString();
		if (map != null) {
			ls.putAll(map);
		}
		return ls;
	}

	private static String current() {
		return Lang.get().name();
	}

	@Override
	public String getLocaleValue() {
		String v = get(current());
		if (v == null) {
			v = get(Lang.defaultLang().name());
		}
		if (v == null && !isEmpty()) {
			for (String s : values()) {
				if (s != null) {
					return s;
				}
			}
		}
		return v;
	}

	@Override
	public void setLocaleValue(String value) {
		put(current(), value);
	}

	@Override
	public String getItem(String lang) {
		return get(lang);
	}

	@Override
	public void setItem(String lang, String value) {
		put(lang, value);
	}

	@Override
	public String toString() {
		String v = getLocaleValue();
		return v == null ? "" : v;
	}
}
