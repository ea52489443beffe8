/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form;

import java.util.List;

/** What a view sends to its client: actions and control method calls, kept in order. */
public interface IClientViewProxy {
	void addAction(String actionName, Object param);

	void invokeControlMethod(String key, String methodName, Object... args);

	void executeCommand(String command, Object... args);

	List<Object> getActionResult();
}
