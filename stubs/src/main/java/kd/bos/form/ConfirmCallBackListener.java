/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form;

import java.io.Serializable;

/** Names the plug-in and the callback id a confirm box answers to. */
public class ConfirmCallBackListener implements Serializable {
	private static final long serialVersionUID = 1L;
	private String callBackId;
	private transient Object plugin;
	private String className;

	public ConfirmCallBackListener(String callBackId) {
		this.callBackId = callBackId;
	}

	public ConfirmCallBackListener(String callBackId, Object plugin) {
		this.callBackId = callBackId;
		this.plugin = plugin;
		this.className = plugin == null ? null : plugin.getClass().getName();
	}

	public String getCallBackId() {
		return callBackId;
	}

	public Object getPlugin() {
		return plugin;
	}

	public String getClassName() {
		return className;
	}

	@Override
	public String toString() {
		return className + "#" + callBackId;
	}
}
