/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;

/** An F7 list is about to open for a field: the field, row, list parameter and current value. */
public class BeforeF7SelectEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final transient IDataEntityProperty property;
	private final int row;
	private FormShowParameter formShowParameter;
	private final Object originalValue;
	private final String sourceMethod;
	private boolean cancel;

	public BeforeF7SelectEvent(Object source, IDataEntityProperty property, int row, FormShowParameter formShowParameter,
			Object originalValue, String sourceMethod) {
		super(source);
		this.property = property;
		this.row = row;
		this.formShowParameter = formShowParameter;
		this.originalValue = originalValue;
		this.sourceMethod = sourceMethod;
	}

	public IDataEntityProperty getProperty() {
		return property;
	}

	public int getRow() {
		return row;
	}

	public FormShowParameter getFormShowParameter() {
		return formShowParameter;
	}

	public void setFormShowParameter(FormShowParameter formShowParameter) {
		this.formShowParameter = formShowParameter;
	}

	public Object getOriginalValue() {
		return originalValue;
	}

	/** How the F7 was started: the list button (null) or a look-up from typing or setting a value. */
	public String getSourceMethod() {
		return sourceMethod;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
