// Stand-in for the host platform's internationalisation service: the enabled languages (those of kd.bos.lang.Lang)
// and each user's formats (the default ones; the stand-in keeps no per-user formats).
package kd.bos.servicehelper.inte;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.format.FormatObject;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;

public class InteServiceHelper {

	public static List<EnabledLang> getMultiLangEnabledLang() {
		List<EnabledLang> list = new ArrayList<>();
		for (Lang l : Lang.values()) {
			list.add(new EnabledLang(l.name(), l.name()));
		}
		return list;
	}

	public static FormatObject getUserFormat(long userId) {
		return new FormatObject();
	}

	public static String getDateFormat(long userId) {
		return getUserFormat(userId).getDatePattern();
	}
}
