/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.formula.excel;

import java.util.Map;

/** A negated or percent operand. */
public class UnaryExpr extends Expr {
	private final String operator;
	private final Expr operand;

	public UnaryExpr(String operator, Expr operand) {
		this.operator = operator;
		this.operand = operand;
	}

	@Override
	public Object eval(Map<String, Object> variables) {
		switch (operator) {
		case "-":
			return BinaryExpr.number(operand.eval(variables)).negate();
		case "+":
			return BinaryExpr.number(operand.eval(variables));
		case "%":
			return BinaryExpr.number(operand.eval(variables)).movePointLeft(2);
		default:
			throw new FormulaException("unknown operator " + operator);
		}
	}

	@Override
	public String toString() {
		return "%".equals(operator) ? operand + "%" : operator + operand;
	}
}
