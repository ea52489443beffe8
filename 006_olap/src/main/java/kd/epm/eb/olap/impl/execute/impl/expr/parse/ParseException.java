/*
 * Business exception that carries only a message, for a rule formula that fails parsing or
 * validation.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.parse;

import kd.bos.exception.KDBizException;

/**
 * 规则公式解析或校验出错
 */
public class ParseException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }
}
