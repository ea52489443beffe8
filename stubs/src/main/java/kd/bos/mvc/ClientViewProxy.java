/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

/** Keeps, in order, what a view would send to its client: each an action name with its parameters. */
public class ClientViewProxy implements IClientViewProxy {
	private final List<Object> actions = new ArrayList<>();

	@Override
	public void addAction(String actionName, Object param) {
		actions.add(action(actionName, param));
	}

	@Override
	public void invokeControlMethod(String key, String methodName, Object... args) {
		Map<String, Object> call = new LinkedHashMap<>();
		call.put("key", key);
		call.put("method", methodName);
		call.put("args", args == null ? new ArrayList<>() : Arrays.asList(args));
		actions.add(action("InvokeControlMethod", call));
	}

	@Override
	public void executeCommand(String command, Object... args) {
		actions.add(action(command, args == null ? new ArrayList<>() : Arrays.asList(args)));
	}

	/** The actions sent since the last call, and forgets them. */
	@Override
	public List<Object> getActionResult() {
		List<Object> result = new ArrayList<>(actions);
		actions.clear();
		return result;
	}

	/** The actions sent so far, kept. */
	public List<Object> getActions() {
		return new ArrayList<>(actions);
	}

	private static Map<String, Object> action(String name, Object param) {
		Map<String, Object> a = new LinkedHashMap<>();
		a.put("a", name);
		a.put("p", param);
		return a;
	}
}
