// Stand-in for the host platform: the multi-language value of a data entity's text property.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

	private static final long serialVersionUID = 1L;

	public OrmLocaleValue() {
	}

	public OrmLocaleValue(String value) {
		super(value);
	}
}
