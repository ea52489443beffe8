/*
 * Reflection helpers that look up a method by class name or object plus a method name, either to
 * test that it exists or to invoke it. hasMethod can remember positive answers in the shared Cache
 * for 600 units of Cache.defaultTimeUnit. Both executeMethod overloads log any failure and return
 * null instead of throwing.
 */
package kd.epm.eb.common.utils;

import java.lang.reflect.Method;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.cache.Cache;

public class ClassUtil {

    public static final Log log = LogFactory.getLog(ClassUtil.class);

    /**
     * 所有Class在同一个classloader中，否则考虑其他方式读取classpath
     */
    public static boolean hasMethod(String className, String methodName, Class<?>[] paramTypes, boolean hasCache) {

        if (StringUtils.isEmpty(className) || StringUtils.isEmpty(methodName)) return false;

        // The key holds only the class and method names, so a cached true answers for every
        // parameter list under that method name.
        String _cacheKey = "cache_hasMethod_" + className + '.' + methodName;
        if (hasCache) {
            String _cache = Cache.get().get(_cacheKey);
            // Only true is ever cached; a false or missing entry falls through to a fresh
            // reflective check.
            if (Boolean.parseBoolean(_cache)) return true;
        }

        try {
            Class<?> clazz = Class.forName(className);
            // getDeclaredMethod finds only methods declared on this class itself, including
            // non-public ones but not inherited ones; a miss throws and yields false.
            clazz.getDeclaredMethod(methodName, paramTypes);
            if (hasCache) Cache.get().set(_cacheKey, "true", 600, Cache.defaultTimeUnit);
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * 执行方法
     */
    public static Object executeMethod(String className, String methodName, Object instance, Object[] parameter) {

        if (StringUtils.isEmpty(className) || StringUtils.isEmpty(methodName)) return null;
        Object _result = null;

        // A null parameter array leaves paramTypes null, which reflection treats as a lookup for a
        // method with no arguments.
        Class<?>[] paramTypes = null;
        if (parameter != null) {
            paramTypes = new Class[parameter.length];
            for (int i = 0; i < parameter.length; i++) {
                // Types come from the runtime classes of the arguments, so a null argument gives
                // a null type that matches no method. An exact-type lookup also misses
                // methods declared with supertypes or primitive parameters.
                paramTypes[i] = parameter[i] == null ? null : parameter[i].getClass();
            }
        }

        try {
            Class<?> clazz = Class.forName(className);
            Method method = clazz.getDeclaredMethod(methodName, paramTypes);
            // A null instance works only for static methods; invoking a non-public method throws
            // IllegalAccessException, which is caught and logged.
            _result = method.invoke(instance, parameter);
        } catch (Exception ex) {
            log.error("executeMethod-error", CommonServiceHelper.getStackTraceStr(ex));
        }
        return _result;
    }

    /**
     * 根据方法名、参数等 反射获取并执行方法
     * @param object 被反射的对象
     * @param methodName 方法名称
     * @param parameterTypes 参数类型
     * @param parameter 参数值
     */
    public static Object executeMethod(Object object,String methodName,Class<?>[] parameterTypes,Object[] parameter) {
        if (object == null || StringUtils.isEmpty(methodName)) return null;
        Object _result = null;
        try {
            // getMethod searches public methods on the object's runtime class, including inherited
            // ones, unlike the declared-only lookup in the other overload.
            Method method = object.getClass().getMethod( methodName, parameterTypes);
            _result = method.invoke(object, parameter);
        } catch (Throwable ex) {
            log.error("executeMethod-error", CommonServiceHelper.getStackTraceStr(ex));
        }
        return _result;
    }
}
