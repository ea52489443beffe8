/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.field;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/** An item of a drop-down list: its caption and value. */
public class ComboItem implements Serializable {
	private static final long serialVersionUID = 1L;
	private LocaleString caption;
	private String value;

	public ComboItem() {
	}

	public ComboItem(LocaleString caption, String value) {
		this.caption = caption;
		this.value = value;
	}

	public LocaleString getCaption() {
		return caption;
	}

	public void setCaption(LocaleString caption) {
		this.caption = caption;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value + "=" + caption;
	}
}
