/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

/** A form is about to open; a plug-in may cancel with a message. Its source is the show parameter. */
public class PreOpenFormEventArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	private boolean cancel;
	private String cancelMessage;

	public PreOpenFormEventArgs(FormShowParameter source) {
		super(source);
	}

	public FormShowParameter getFormShowParameter() {
		return (FormShowParameter) getSource();
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public String getCancelMessage() {
		return cancelMessage;
	}

	public void setCancelMessage(String cancelMessage) {
		this.cancelMessage = cancelMessage;
	}
}
