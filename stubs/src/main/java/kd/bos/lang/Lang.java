// Stand-in for the host platform's language enum; the current one comes from the RequestContext.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
	zh_CN, en_US, zh_TW;

	public static Lang get() {
		Lang lang = RequestContext.get().getLang();
		return lang == null ? defaultLang() : lang;
	}

	public static Lang defaultLang() {
		return zh_CN;
	}

	public static Lang from(String name) {
		for (Lang l : values()) {
			if (l.name().equalsIgnoreCase(name)) {
				return l;
			}
		}
		return null;
	}

	public String getNumber() {
		return name();
	}

	public java.util.Locale getLocale() {
		return java.util.Locale.forLanguageTag(name().replace('_', '-'));
	}
}
