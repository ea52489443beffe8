/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.IFormView;

/** A form opened with a close callback was closed: the action id and the data it returned. */
public class ClosedCallBackEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final String actionId;
	private final Object returnData;
	private final transient IFormView view;

	public ClosedCallBackEvent(IFormView view, String actionId, Object returnData) {
		super(view);
		this.view = view;
		this.actionId = actionId;
		this.returnData = returnData;
	}

	public String getActionId() {
		return actionId;
	}

	public Object getReturnData() {
		return returnData;
	}

	/** The view being called back (the one that opened the closed form). */
	public IFormView getView() {
		return view;
	}
}
