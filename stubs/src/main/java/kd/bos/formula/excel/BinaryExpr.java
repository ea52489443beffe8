/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.formula.excel;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Map;

/** Two operands and an operator: + - * / ^ &amp; = &lt;&gt; &lt; &gt; &lt;= &gt;=. */
public class BinaryExpr extends Expr {
	private final Expr left;
	private final String operator;
	private final Expr right;

	public BinaryExpr(Expr left, String operator, Expr right) {
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	public Expr getLeft() {
		return left;
	}

	public String getOperator() {
		return operator;
	}

	public Expr getRight() {
		return right;
	}

	@Override
	public Object eval(Map<String, Object> variables) {
		Object l = left.eval(variables);
		Object r = right.eval(variables);
		if ("&".equals(operator)) {
			return text(l) + text(r);
		}
		if ("=".equals(operator) || "<>".equals(operator)) {
			boolean eq = l instanceof String || r instanceof String ? text(l).equals(text(r)) : number(l).compareTo(number(r)) == 0;
			return "=".equals(operator) == eq;
		}
		BigDecimal a = number(l);
		BigDecimal b = number(r);
		switch (operator) {
		case "+":
			return a.add(b);
		case "-":
			return a.subtract(b);
		case "*":
			return a.multiply(b);
		case "/":
			return a.divide(b, MathContext.DECIMAL128);
		case "^":
			return BigDecimal.valueOf(Math.pow(a.doubleValue(), b.doubleValue()));
		case "<":
			return a.compareTo(b) < 0;
		case ">":
			return a.compareTo(b) > 0;
		case "<=":
			return a.compareTo(b) <= 0;
		case ">=":
			return a.compareTo(b) >= 0;
		default:
			throw new FormulaException("unknown operator " + operator);
		}
	}

	static String text(Object v) {
		return v == null ? "" : v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v.toString();
	}

	/** A value as a number: empty is 0, true is 1, text must be a number. */
	static BigDecimal number(Object v) {
		if (v == null) {
			return BigDecimal.ZERO;
		}
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		String s = v.toString().trim();
		if (s.isEmpty()) {
			return BigDecimal.ZERO;
		}
		try {
			return new BigDecimal(s);
		} catch (NumberFormatException e) {
			throw new FormulaException("not a number: " + s);
		}
	}

	@Override
	public String toString() {
		return "(" + left + operator + right + ")";
	}
}
