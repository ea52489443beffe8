package kd.bos.entity.plugin;

import java.io.Serializable;

/** Stand-in for the host platform's plug-in entry of a form or entity: the class and whether it is on. */
public class Plugin implements Serializable {

	private static final long serialVersionUID = 1L;

	private String className;
	private boolean enabled = true;

	public Plugin() {
	}

	public Plugin(String className, boolean enabled) {
		this.className = className;
		this.enabled = enabled;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
