/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form;

import java.io.Serializable;

/**
 * Names who is called back when an opened form closes: a plug-in (by its instance or class name)
 * and an action id that the plug-in's closedCallBack tells apart.
 */
public class CloseCallBack implements Serializable {
	private static final long serialVersionUID = 1L;
	private String className;
	private String actionId;
	private transient Object plugin;

	public CloseCallBack() {
	}

	public CloseCallBack(Object plugin, String actionId) {
		this.plugin = plugin;
		this.className = plugin == null ? null : plugin.getClass().getName();
		this.actionId = actionId;
	}

	public CloseCallBack(String className, String actionId) {
		this.className = className;
		this.actionId = actionId;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getActionId() {
		return actionId;
	}

	public void setActionId(String actionId) {
		this.actionId = actionId;
	}

	public Object getPlugin() {
		return plugin;
	}

	@Override
	public String toString() {
		return className + "#" + actionId;
	}
}
