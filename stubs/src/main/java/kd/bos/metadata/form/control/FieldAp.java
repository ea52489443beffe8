/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;

/** A field's control on a form: the field it edits and how it is shown. */
public class FieldAp extends ControlAp<FieldAp> {
	private static final long serialVersionUID = 1L;
	private Field<?> field;

	public Field<?> getField() {
		return field;
	}

	public void setField(Field<?> field) {
		this.field = field;
	}

	public void setFireUpdEvt(boolean fireUpdEvt) {
		props.put("fireUpdEvt", fireUpdEvt);
	}

	public void setShowTitle(boolean showTitle) {
		props.put("showTitle", showTitle);
	}

	public void setFieldStyle(int fieldStyle) {
		props.put("fieldStyle", fieldStyle);
	}

	public void setFieldBackColor(String fieldBackColor) {
		props.put("fieldBackColor", fieldBackColor);
	}

	@Override
	public Map<String, Object> createControl() {
		Map<String, Object> meta = super.createControl();
		if (field != null) {
			meta.put("field", field.createField());
		}
		return meta;
	}

	/** The run-time edit control of this field. */
	public Control buildRuntimeControl() {
		FieldEdit edit = field instanceof TextField ? new TextEdit() : new FieldEdit();
		edit.setKey(getKey());
		return edit;
	}
}
