// Stand-in for the host platform: a text held in several languages (language name -> text).
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {

	String getLocaleValue();

	void setLocaleValue(String value);

	String getItem(String lang);

	void setItem(String lang, String value);
}
