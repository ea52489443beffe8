/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.events;

import java.util.EventObject;

/** An operation is about to run from a form; a plug-in may cancel it. Its source is the FormOperate. */
public class BeforeDoOperationEventArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	private boolean cancel;

	public BeforeDoOperationEventArgs(Object source) {
		super(source);
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
