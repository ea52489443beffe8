/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.control.events;

import java.util.EventObject;

/** Files uploaded to a control: their URLs. */
public class UploadEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final Object[] urls;
	private final String callbackKey;

	public UploadEvent(Object source, Object[] urls, String callbackKey) {
		super(source);
		this.urls = urls;
		this.callbackKey = callbackKey;
	}

	public Object[] getUrls() {
		return urls;
	}

	public String getCallbackKey() {
		return callbackKey;
	}
}
