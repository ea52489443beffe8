// Stand-in for the host platform's service dispatch: calls a public method of a named service of an
// application. Services are found in the "services" lists of every eb-registry.json on the classpath
// ({"cloud": "epm", "app": "eb", "service": "RuleCacheService", "class": "kd.epm..."}) or registered by
// the runner; a service of another application that nobody registered cannot be called.
package kd.bos.servicehelper;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

	private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();
	private static final Map<String, String> CLASSES = new ConcurrentHashMap<>();
	private static volatile boolean loaded;

	private static String key(String cloud, String app, String service) {
		return (cloud + "/" + app + "/" + service).toLowerCase();
	}

	/** Makes service answer calls of cloud/app/serviceName. */
	public static void register(String cloud, String app, String serviceName, Object service) {
		SERVICES.put(key(cloud, app, serviceName), service);
	}

	private static synchronized void load() {
		if (loaded) {
			return;
		}
		try {
			Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources("eb-registry.json");
			while (urls.hasMoreElements()) {
				try (InputStream in = urls.nextElement().openStream()) {
					JSONObject json = JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
					JSONArray list = json == null ? null : json.getJSONArray("services");
					for (int i = 0; list != null && i < list.size(); i++) {
						JSONObject s = list.getJSONObject(i);
						CLASSES.put(key(s.getString("cloud"), s.getString("app"), s.getString("service")), s.getString("class"));
					}
				}
			}
		} catch (java.io.IOException e) {
			throw new IllegalStateException("cannot read eb-registry.json: " + e.getMessage(), e);
		}
		loaded = true;
	}

	private static Object service(String cloud, String app, String serviceName) {
		load();
		String k = key(cloud, app, serviceName);
		Object s = SERVICES.get(k);
		if (s != null) {
			return s;
		}
		String className = CLASSES.get(k);
		if (className == null) {
			throw new KDBizException("service not available: " + cloud + "/" + app + "/" + serviceName);
		}
		try {
			Class<?> c = Class.forName(className);
			java.lang.reflect.Constructor<?> ctor = c.getDeclaredConstructor();
			ctor.setAccessible(true);
			s = ctor.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create service " + className + ": " + e, e);
		}
		Object old = SERVICES.putIfAbsent(k, s);
		return old == null ? s : old;
	}

	@SuppressWarnings("unchecked")
	public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
		Object service = service(cloudId, appId, serviceName);
		Object[] params = args == null ? new Object[0] : args;
		Method m = find(service.getClass(), methodName, params);
		try {
			m.setAccessible(true);
			return (T) m.invoke(Modifier.isStatic(m.getModifiers()) ? null : service, params);
		} catch (InvocationTargetException e) {
			Throwable t = e.getTargetException();
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			}
			if (t instanceof Error) {
				throw (Error) t;
			}
			throw new IllegalStateException(t.getMessage(), t);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private static Method find(Class<?> type, String name, Object[] args) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length && fits(m.getParameterTypes(), args)) {
					return m;
				}
			}
		}
		throw new KDBizException("service " + type.getName() + " has no method " + name + " for " + args.length + " arguments");
	}

	private static boolean fits(Class<?>[] types, Object[] args) {
		for (int i = 0; i < types.length; i++) {
			Object a = args[i];
			Class<?> t = types[i];
			if (a == null) {
				if (t.isPrimitive()) {
					return false;
				}
				continue;
			}
			if (t.isPrimitive()) {
				t = java.lang.invoke.MethodType.methodType(t).wrap().returnType();
			}
			if (!t.isInstance(a)) {
				return false;
			}
		}
		return true;
	}
}
