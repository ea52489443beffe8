/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.control.Control;

/** A view asks its plug-ins for the control of a key; a plug-in may supply one. */
public class OnGetControlArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	private final String key;
	private transient Control control;

	public OnGetControlArgs(Object source, String key) {
		super(source);
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public Control getControl() {
		return control;
	}

	public void setControl(Control control) {
		this.control = control;
	}
}
