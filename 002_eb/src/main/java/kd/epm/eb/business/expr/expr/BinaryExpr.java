/*
 * Combines two operand expressions with one operator. calc computes both sides, then either
 * compares them to a Boolean or does BigDecimal arithmetic, as the operator's compare flag
 * decides. getReturnType, getShowString, toPanel and toString follow the same operator.
 * AbsoluteCompareExpr reads the operator and operands from it.
 */
package kd.epm.eb.business.expr.expr;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.examinev2.vo.ExprPanelTypeEnum;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.calc.FunCalcFactory;
import kd.epm.eb.business.expr.face.IExpress;

/**
 * 二元运算：四则运算得数值（空值按 0，除数为 0 时为空），比较得布尔（两边都是数值或空时按数值比较，
 * 否则按文本比较）
 */
public class BinaryExpr implements IExpress {

    /**
     * Each operator carries its symbol, used for display and lookup, and whether it compares.
     */
    public enum OperType {
        ADD("+", false),
        SUB("-", false),
        MUL("*", false),
        DIV("/", false),
        EQ("=", true),
        NE("<>", true),
        GT(">", true),
        GE(">=", true),
        LT("<", true),
        LE("<=", true);

        private final String oper;
        private final boolean compare;

        OperType(String oper, boolean compare) {
            this.oper = oper;
            this.compare = compare;
        }

        public String getOper() {
            return oper;
        }

        public boolean isCompare() {
            return compare;
        }

        /**
         * Declared symbols are tried first, then the aliases "==" and "!="; anything else, null
         * included, throws IllegalArgumentException.
         */
        public static OperType getByOper(String oper) {
            for (OperType type : values()) {
                if (type.oper.equals(oper)) {
                    return type;
                }
            }
            if ("==".equals(oper)) {
                return EQ;
            }
            if ("!=".equals(oper)) {
                return NE;
            }
            throw new IllegalArgumentException(oper);
        }
    }

    private final OperType operType;
    /**
     * The operands can be replaced through the setters; the operator cannot.
     */
    private IExpress left;
    private IExpress right;

    public BinaryExpr(OperType operType, IExpress left, IExpress right) {
        this.operType = operType;
        this.left = left;
        this.right = right;
    }

    public OperType getOperType() {
        return operType;
    }

    public IExpress getLeft() {
        return left;
    }

    public void setLeft(IExpress left) {
        this.left = left;
    }

    public IExpress getRight() {
        return right;
    }

    public void setRight(IExpress right) {
        this.right = right;
    }

    @Override
    public void init(Evaluator evaluator) {
        left.init(evaluator);
        right.init(evaluator);
    }

    @Override
    public Object calc(Evaluator evaluator) {
        // Both sides are always computed, before the operator is looked at.
        Object l = left.calc(evaluator);
        Object r = right.calc(evaluator);
        if (operType.isCompare()) {
            return compare(l, r);
        }
        // Nulls and non-numeric text count as 0, e.g. null + 5 gives 5.
        BigDecimal a = FunCalcFactory.toNumber(l);
        BigDecimal b = FunCalcFactory.toNumber(r);
        switch (operType) {
            case ADD:
                return a.add(b);
            case SUB:
                return a.subtract(b);
            case MUL:
                return a.multiply(b);
            default:
                // Only DIV reaches here. A zero or null divisor gives null, and DECIMAL128 keeps
                // 34 significant digits with HALF_EVEN rounding, so 1 / 3 gives 0. followed by 34
                // threes.
                return b.signum() == 0 ? null : a.divide(b, MathContext.DECIMAL128);
        }
    }

    private boolean compare(Object l, Object r) {
        int result;
        if (isNumeric(l) && isNumeric(r)) {
            // BigDecimal compareTo ignores scale, so 1.0 = 1 is true; the text "10" against 9
            // compares as numbers, so "10" > 9 is true.
            result = FunCalcFactory.toNumber(l).compareTo(FunCalcFactory.toNumber(r));
        } else {
            // Reached when either side is non-numeric text; null reads as empty text, so null = ""
            // is true.
            String a = l == null ? "" : l.toString();
            String b = r == null ? "" : r.toString();
            if (operType == OperType.EQ || operType == OperType.NE) {
                boolean equals = Objects.equals(a, b);
                return operType == OperType.EQ ? equals : !equals;
            }
            // Ordering follows String.compareTo, which is case-sensitive, so "B" < "a" is true.
            result = a.compareTo(b);
        }
        switch (operType) {
            case EQ:
                return result == 0;
            case NE:
                return result != 0;
            case GT:
                return result > 0;
            case GE:
                return result >= 0;
            case LT:
                return result < 0;
            // LE is the only operator left.
            default:
                return result <= 0;
        }
    }

    private static boolean isNumeric(Object value) {
        // Null counts as numeric, so two nulls compare as 0 = 0 and are equal.
        if (value == null || value instanceof Number) {
            return true;
        }
        try {
            // The text is trimmed as in toNumber, so " 7 " is numeric.
            new BigDecimal(value.toString().trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public Type getReturnType() {
        return operType.isCompare() ? Type.Boolean : Type.Number;
    }

    @Override
    public String getShowString(Evaluator evaluator) {
        // No spaces are put around the operator, e.g. a>=b.
        return left.getShowString(evaluator) + operType.getOper() + right.getShowString(evaluator);
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        // The operator panel sits between the left and right panels and takes its own key from
        // env.
        List<ExprPanel> panels = new ArrayList<>(left.toPanel(env));
        panels.add(new ExprPanel(env.createKey(), ExprPanelTypeEnum.String, operType.getOper(), null));
        panels.addAll(right.toPanel(env));
        return panels;
    }

    @Override
    public String toString() {
        return left + operType.getOper() + right;
    }
}
