// Stand-in for the host platform's broadcast to every node of an application: this process is the only node,
// so the message is handed to a new instance of the consumer class here, at once.
package kd.bos.mq.broadcast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BroadcastService {

	public static void broadcastMessageContainSelfWithApp(String appId, String className, String methodName, Object[] args) {
		try {
			Class<?> c = Class.forName(className);
			Object target = c.getDeclaredConstructor().newInstance();
			Object[] params = args == null ? new Object[0] : args;
			for (Method m : c.getMethods()) {
				if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
					m.invoke(target, params);
					return;
				}
			}
			throw new IllegalStateException(className + " has no method " + methodName);
		} catch (InvocationTargetException e) {
			Throwable t = e.getTargetException();
			throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t.getMessage(), t);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot broadcast to " + className + ": " + e, e);
		}
	}
}
