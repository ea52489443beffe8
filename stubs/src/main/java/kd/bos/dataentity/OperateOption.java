// Stand-in for the host platform's OperateOption: named options (text values) handed to an operation.
package kd.bos.dataentity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class OperateOption implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<String, String> variables = new HashMap<>();

	public static OperateOption create() {
		return new OperateOption();
	}

	public void setVariableValue(String name, String value) {
		variables.put(name, value);
	}

	public String getVariableValue(String name) {
		return variables.get(name);
	}

	public String getVariableValue(String name, String defaultValue) {
		String v = variables.get(name);
		return v == null ? defaultValue : v;
	}

	public boolean containsVariable(String name) {
		return variables.containsKey(name);
	}

	public Map<String, String> getVariables() {
		return variables;
	}
}
