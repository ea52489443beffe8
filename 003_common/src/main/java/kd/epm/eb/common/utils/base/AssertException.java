/*
 * Business exception whose message comes from a template: with no arguments the template is used
 * verbatim, otherwise StrUtils.format fills it in.
 */
package kd.epm.eb.common.utils.base;

import kd.bos.exception.KDBizException;

public class AssertException extends KDBizException {

    public AssertException(String templateString, Object... paramObjectArray) {
        super(getMessageString(templateString, paramObjectArray));
    }

    public static String getMessageString(String templateString, Object... paramObjectArray) {
        // A null or empty argument array skips formatting, so placeholders stay literal in the
        // message.
        if (paramObjectArray == null || paramObjectArray.length == 0) {
            return templateString;
        }
        return StrUtils.format(templateString, paramObjectArray);
    }
}
