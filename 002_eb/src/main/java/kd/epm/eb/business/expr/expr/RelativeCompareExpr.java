/*
 * Comparison whose permitted difference scales with the right operand. All other comparison logic
 * is inherited.
 */
package kd.epm.eb.business.expr.expr;

import java.math.BigDecimal;

import kd.epm.eb.business.expr.face.IExpress;

/**
 * 带相对容差的比较：允许的差额为右边值的绝对值乘以容差（比例）
 */
public class RelativeCompareExpr extends AbsoluteCompareExpr {

    public RelativeCompareExpr(IExpress[] args) {
        super(args);
    }

    @Override
    protected BigDecimal getAllowance(BigDecimal left, BigDecimal right, BigDecimal tolerance) {
        // Example: right -200 and tolerance 0.05 give an allowance of 10; the tolerance's sign is
        // ignored.
        return right.abs().multiply(tolerance.abs());
    }
}
