/*
 * Guards that throw KDBizException with the given message when a condition fails. notNull returns
 * its argument, so a check can sit inside an assignment.
 */
package kd.epm.eb.common.utils;

import kd.bos.exception.KDBizException;

/**
 * 业务前置条件：不满足时以给定消息抛出业务异常
 */
public class BizRequire {

    public static void isTrue(boolean condition, String message) {
        if (!condition) {
            throw new KDBizException(message);
        }
    }

    public static void isFalse(boolean condition, String message) {
        isTrue(!condition, message);
    }

    public static <T> T notNull(T value, String message) {
        isTrue(value != null, message);
        return value;
    }
}
