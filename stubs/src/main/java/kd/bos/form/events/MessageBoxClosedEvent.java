/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.MessageBoxResult;

/** A confirm box was answered: its callback id and the answer. */
public class MessageBoxClosedEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final String callBackId;
	private final MessageBoxResult result;

	public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result) {
		super(source);
		this.callBackId = callBackId;
		this.result = result;
	}

	public String getCallBackId() {
		return callBackId;
	}

	public MessageBoxResult getResult() {
		return result;
	}

	public String getResultValue() {
		return String.valueOf(result.getValue());
	}
}
