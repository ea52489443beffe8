/*
 * Constant text node. calc ignores the evaluator and returns the held string, typed as String.
 */
package kd.epm.eb.business.expr.expr;

import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.face.IExpress;

/**
 * 文本常量
 */
public class StringExpr implements IExpress {
    private final String value;

    public StringExpr(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public Object calc(Evaluator evaluator) {
        return value;
    }

    @Override
    public Type getReturnType() {
        return Type.String;
    }

    @Override
    public String toString() {
        // The quotes mark the text as a literal. Concatenation turns a null value into "null"
        // inside the quotes.
        return "\"" + value + "\"";
    }
}
