/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

/** A text field. */
public class TextField extends Field<TextField> {
	private static final long serialVersionUID = 1L;

	public void setEditStyle(int editStyle) {
		props.put("editStyle", editStyle);
	}

	public void setEmptyText(LocaleString emptyText) {
		props.put("emptyText", emptyText == null ? null : emptyText.toString());
	}

	public void setTextBtnIcon(String icon) {
		props.put("textBtnIcon", icon);
	}
}
