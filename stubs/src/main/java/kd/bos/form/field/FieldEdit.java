/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

/** A field's edit control: bound to the model field of the same key (in an entry, when it has one). */
public class FieldEdit extends Control {
	protected String entryKey;

	@Override
	public String getEntryKey() {
		return entryKey;
	}

	public void setEntryKey(String entryKey) {
		this.entryKey = entryKey;
	}

	public void setCaption(LocaleString caption) {
		setState("caption", caption == null ? null : caption.toString());
	}

	public void setMustInput(boolean mustInput) {
		setState("mustInput", mustInput);
	}

	/** Sets the visibility of this field (in the given rows of its entry, or everywhere). */
	public void setVisible(String ctrlKey, boolean visible) {
		setState("visible", visible);
	}
}
