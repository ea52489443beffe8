package kd.epm.eb.common.formula;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * Node of an arithmetic expression tree over row values: an operator ("+", "-", "*", "/") with a
 * left and a right operand, or a leaf (operator "self", such as VariateExpression) that overrides
 * getResult. The context is set on the root and reaches every node through getContext.
 */
public class Expression {

    private Expression left;
    private Expression right;
    private String operator;
    private Expression parent;
    private ExpressionContext context;

    public Expression(Expression left, Expression right, String operator) {
        this.left = left;
        this.right = right;
        this.operator = operator;
        if (left != null) {
            left.parent = this;
        }
        if (right != null) {
            right.parent = this;
        }
    }

    /** Evaluates the tree against the given context. */
    public BigDecimal calculate(ExpressionContext context) {
        this.context = context;
        return getResult();
    }

    /**
     * Applies the operator to both operands. Division by zero gives zero; quotients keep scale 10,
     * rounded half up, like the leaf values.
     */
    protected BigDecimal getResult() {
        // A missing operand counts as zero, so a "-" node with only a left operand returns the
        // left value.
        BigDecimal l = left == null ? BigDecimal.ZERO : left.getResult();
        BigDecimal r = right == null ? BigDecimal.ZERO : right.getResult();
        // Both operands are evaluated before the operator is checked, so errors raised in the
        // leaves surface first.
        if (operator == null) {
            throw new KDBizException(ResManager.loadKDString("公式运算符为空。", "Expression_0", "epm-eb-common", new Object[0]));
        }
        switch (operator) {
            case "+":
                return l.add(r);
            case "-":
                return l.subtract(r);
            case "*":
                return l.multiply(r);
            case "/":
                // signum treats 0, 0.0 and 0.00 alike, which equals would not. Example: 1 / 3
                // gives 0.3333333333.
                if (r.signum() == 0) {
                    return BigDecimal.ZERO;
                }
                return l.divide(r, 10, RoundingMode.HALF_UP);
            default:
                throw new KDBizException(ResManager.loadResFormat("不支持的公式运算符：%1", "Expression_1", "epm-eb-common", new Object[]{operator}));
        }
    }

    /** The context of the root of this tree. */
    public ExpressionContext getContext() {
        Expression node = this;
        // Only the node passed to calculate receives a context, so leaves walk up to the root's
        // context. Returns null if no node has one.
        while (node.context == null && node.parent != null) {
            node = node.parent;
        }
        return node.context;
    }

    public void setContext(ExpressionContext context) {
        this.context = context;
    }

    public Expression getLeft() {
        return left;
    }

    public Expression getRight() {
        return right;
    }

    public String getOperator() {
        return operator;
    }

    @Override
    public String toString() {
        // A null operand prints as "null". Leaves print themselves, so a tree over a, b and c
        // reads "((a+b)*c)".
        return "(" + left + operator + right + ")";
    }
}
