/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.formula.excel;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** A function call: IF, SUM, MIN, MAX, AVERAGE, ABS, ROUND. */
public class FunctionExpr extends Expr {
	private final String name;
	private final List<Expr> args;

	public FunctionExpr(String name, List<Expr> args) {
		this.name = name.toUpperCase(Locale.ENGLISH);
		this.args = args;
	}

	@Override
	public Object eval(Map<String, Object> variables) {
		switch (name) {
		case "IF": {
			if (args.size() < 2 || args.size() > 3) {
				throw new FormulaException("IF takes 2 or 3 arguments");
			}
			Object cond = args.get(0).eval(variables);
			boolean yes = cond instanceof Boolean ? (Boolean) cond : BinaryExpr.number(cond).signum() != 0;
			return yes ? args.get(1).eval(variables) : args.size() == 3 ? args.get(2).eval(variables) : Boolean.FALSE;
		}
		case "SUM":
		case "AVERAGE": {
			BigDecimal sum = BigDecimal.ZERO;
			for (Expr a : args) {
				sum = sum.add(BinaryExpr.number(a.eval(variables)));
			}
			if ("SUM".equals(name)) {
				return sum;
			}
			if (args.isEmpty()) {
				throw new FormulaException("AVERAGE needs arguments");
			}
			return sum.divide(BigDecimal.valueOf(args.size()), MathContext.DECIMAL128);
		}
		case "MIN":
		case "MAX": {
			if (args.isEmpty()) {
				throw new FormulaException(name + " needs arguments");
			}
			BigDecimal best = null;
			for (Expr a : args) {
				BigDecimal v = BinaryExpr.number(a.eval(variables));
				if (best == null || ("MIN".equals(name) ? v.compareTo(best) < 0 : v.compareTo(best) > 0)) {
					best = v;
				}
			}
			return best;
		}
		case "ABS":
			requireOneArgument();
			return BinaryExpr.number(args.get(0).eval(variables)).abs();
		case "ROUND": {
			if (args.size() != 2) {
				throw new FormulaException("ROUND takes 2 arguments");
			}
			int scale = BinaryExpr.number(args.get(1).eval(variables)).intValue();
			return BinaryExpr.number(args.get(0).eval(variables)).setScale(scale, RoundingMode.HALF_UP);
		}
		default:
			throw new FormulaException("unknown function " + name);
		}
	}

	private void requireOneArgument() {
		if (args.size() != 1) {
			throw new FormulaException(name + " takes 1 argument");
		}
	}

	@Override
	public String toString() {
		return name + args;
	}
}
