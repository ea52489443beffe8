/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.field.events;

import java.util.EventObject;

/** Rows were picked in an F7 list. */
public class AfterF7SelectEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final Object inputValues;

	public AfterF7SelectEvent(Object source, Object inputValues) {
		super(source);
		this.inputValues = inputValues;
	}

	public Object getInputValues() {
		return inputValues;
	}
}
