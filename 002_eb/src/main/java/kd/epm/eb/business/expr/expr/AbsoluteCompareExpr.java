/*
 * Evaluates a comparison with an absolute tolerance. calc takes the operator and both operands
 * from the BinaryExpr in args[0] and the tolerance from args[1]. It then compares left minus right
 * against the allowance from getAllowance, which subclasses can override. Display and panels show
 * the comparison alone.
 */
package kd.epm.eb.business.expr.expr;

import java.math.BigDecimal;
import java.util.List;

import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.calc.FunCalcFactory;
import kd.epm.eb.business.expr.face.IExpress;

/**
 * 带绝对容差的比较：args[0] 为数值比较的二元表达式，args[1] 为容差；两边之差在容差内视为相等
 */
public class AbsoluteCompareExpr implements IExpress {
    private final IExpress[] args;

    public AbsoluteCompareExpr(IExpress[] args) {
        this.args = args;
    }

    public IExpress[] getArgs() {
        return args;
    }

    @Override
    public void init(Evaluator evaluator) {
        for (IExpress arg : args) {
            arg.init(evaluator);
        }
    }

    /**
     * 本次比较允许的差额
     */
    protected BigDecimal getAllowance(BigDecimal left, BigDecimal right, BigDecimal tolerance) {
        // A negative tolerance acts like its magnitude, e.g. -0.5 allows 0.5.
        return tolerance.abs();
    }

    @Override
    public Object calc(Evaluator evaluator) {
        // args[0] must be a BinaryExpr, or the cast throws ClassCastException.
        BinaryExpr compare = (BinaryExpr) args[0];
        BigDecimal left = FunCalcFactory.toNumber(compare.getLeft().calc(evaluator));
        BigDecimal right = FunCalcFactory.toNumber(compare.getRight().calc(evaluator));
        BigDecimal allowance = getAllowance(left, right, FunCalcFactory.toNumber(args[1].calc(evaluator)));
        BigDecimal diff = left.subtract(right);
        switch (compare.getOperType()) {
            case EQ:
                // E.g. left 100.4, right 100, tolerance 0.5: the difference 0.4 is within 0.5, so
                // the sides count as equal.
                return diff.abs().compareTo(allowance) <= 0;
            case NE:
                return diff.abs().compareTo(allowance) > 0;
            case GT:
                // True only when left exceeds right by more than the allowance, so 100.4 > 100 is
                // false with tolerance 0.5.
                return diff.compareTo(allowance) > 0;
            case GE:
                // True unless left is below right by more than the allowance, so 99.6 >= 100 is
                // true with tolerance 0.5.
                return diff.compareTo(allowance.negate()) >= 0;
            case LT:
                return diff.compareTo(allowance.negate()) < 0;
            case LE:
                return diff.compareTo(allowance) <= 0;
            default:
                // Arithmetic operators fall back to the wrapped expression, which computes both
                // sides again.
                return compare.calc(evaluator);
        }
    }

    @Override
    public Type getReturnType() {
        return Type.Boolean;
    }

    @Override
    public String getShowString(Evaluator evaluator) {
        return args[0].getShowString(evaluator);
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        return args[0].toPanel(env);
    }

    @Override
    public String toString() {
        return String.valueOf(args[0]);
    }
}
