/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.list;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/** A column of a list. */
public class ListColumn implements Serializable {
	private static final long serialVersionUID = 1L;
	private String key;
	private String fieldName;
	private String listFieldKey;
	private LocaleString caption;
	private String textAlign;
	private int visible;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getListFieldKey() {
		return listFieldKey;
	}

	public void setListFieldKey(String listFieldKey) {
		this.listFieldKey = listFieldKey;
	}

	public LocaleString getCaption() {
		return caption;
	}

	public void setCaption(LocaleString caption) {
		this.caption = caption;
	}

	public String getTextAlign() {
		return textAlign;
	}

	public void setTextAlign(String textAlign) {
		this.textAlign = textAlign;
	}

	/** Where the column shows, as bits (1 list, 2 look-up list, 8 ...). */
	public int getVisible() {
		return visible;
	}

	public void setVisible(int visible) {
		this.visible = visible;
	}

	@Override
	public String toString() {
		return "ListColumn(" + key + ")";
	}
}
