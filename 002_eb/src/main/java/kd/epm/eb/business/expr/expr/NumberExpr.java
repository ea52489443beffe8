/*
 * Constant numeric node in an expression tree. calc ignores the evaluator and returns the held
 * BigDecimal, and the declared return type is always Number.
 */
package kd.epm.eb.business.expr.expr;

import java.math.BigDecimal;

import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.face.IExpress;

/**
 * 数值常量
 */
public class NumberExpr implements IExpress {
    private final BigDecimal value;

    public NumberExpr(BigDecimal value) {
        this.value = value;
    }

    public BigDecimal getValue() {
        return value;
    }

    @Override
    public Object calc(Evaluator evaluator) {
        return value;
    }

    @Override
    public Type getReturnType() {
        return Type.Number;
    }

    @Override
    public String toString() {
        // A null value prints as an empty string. toPlainString avoids exponent form, so 1E+3
        // prints as 1000.
        return value == null ? "" : value.toPlainString();
    }
}
