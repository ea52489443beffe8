/*
 * Guard checks that throw KDBizException: one rejects a blank string with a formatted or fixed
 * message, the other rejects any string longer than a limit with a localized message.
 */
package kd.epm.eb.common.utils.base;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class AssertUtils {

    /** 判断字符串非空 否则抛出异常 调用方法同format() **/
    public static void isBlank(String string, String patternString, Object... argObjectArray) {
        if (StringUtils.isNotBlank(string)) {
            return;
        }
        // Without a pattern, a fixed English message is thrown instead of formatting a blank
        // template.
        if (StringUtils.isBlank(patternString)) {
            throw new KDBizException("The value should not be blank.");
        }
        throw new KDBizException(StrUtils.format(patternString, argObjectArray));
    }

    /** 获取字符长度时不可大于某个值 **/
    public static void maxLength(String errorStartString, Integer maxLengthInteger, String... stringArray) {
        if (ArrayUtils.isEmpty(stringArray)) {
            return;
        }
        for (String s : stringArray) {
            // Blank entries and a null limit pass unchecked; the first string over the limit
            // throws, naming errorStartString and the limit.
            if (StringUtils.isBlank(s)) {
                continue;
            }
            if (maxLengthInteger == null) {
                continue;
            }
            // Example: with a limit of 5, "abcdef" (length 6) throws, while "abcde" passes.
            if (s.length() > maxLengthInteger) {
                // %1的长度不可超过%2。
                throw new KDBizException(
                                ResManager.loadResFormat("%1的长度不可超过%2。", "AssertUtils_1", "epm-eb-common", errorStartString,
                                                maxLengthInteger));
            }
        }
    }

}
