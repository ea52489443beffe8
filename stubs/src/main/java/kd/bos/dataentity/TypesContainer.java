// Stand-in for the host platform: makes instances of classes through their no-argument constructor.
package kd.bos.dataentity;

public class TypesContainer {

	public static <T> T createInstance(Class<T> type) {
		try {
			java.lang.reflect.Constructor<T> c = type.getDeclaredConstructor();
			c.setAccessible(true);
			return c.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create " + type.getName() + ": " + e, e);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T createInstance(String className) {
		try {
			return (T) createInstance(Class.forName(className));
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("class not found: " + className, e);
		}
	}
}
