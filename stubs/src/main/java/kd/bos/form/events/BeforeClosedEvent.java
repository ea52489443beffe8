/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.events;

import java.util.EventObject;

/** A form is about to close; a plug-in may cancel, or skip the check of changed data. */
public class BeforeClosedEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private boolean cancel;
	private boolean checkDataChange = true;

	public BeforeClosedEvent(Object source) {
		super(source);
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public boolean isCheckDataChange() {
		return checkDataChange;
	}

	public void setCheckDataChange(boolean checkDataChange) {
		this.checkDataChange = checkDataChange;
	}
}
