package kd.epm.eb.common.utils.base;

import java.lang.reflect.InvocationTargetException;

import kd.bos.exception.KDBizException;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Copies bean properties between objects.
 */
public final class BeanCopyUtils {

    /**
     * No instances; static use only.
     */
    private BeanCopyUtils() {
    }

    /**
     * Copies every readable property of orig that dest can write into dest, values as they are (no
     * conversion; references are shared, not cloned).
     */
    public static void copyProperties(Object dest, Object orig) {
        try {
            PropertyUtils.copyProperties(dest, orig);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            // Reflection failures become a KDBizException that carries the message only.
            throw new KDBizException(e.getMessage());
        }
    }
}
