/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.formula.excel.BinaryExpr;
import kd.bos.formula.excel.CompoundId;
import kd.bos.formula.excel.ConstantExpr;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;
import kd.bos.formula.excel.FunctionExpr;
import kd.bos.formula.excel.UnaryExpr;

/**
 * Parses and evaluates Excel-style formulas: numbers, "text", names (variables), + - * / ^ &amp;,
 * comparisons, unary minus, percent, parentheses and function calls. A leading "=" is allowed.
 */
public class FormulaEngine {

	private FormulaEngine() {
	}

	public static Expr parseFormula(String formula) {
		if (formula == null) {
			throw new FormulaException("no formula");
		}
		Parser p = new Parser(formula.trim().startsWith("=") ? formula.trim().substring(1) : formula);
		Expr e = p.comparison();
		p.skip();
		if (p.pos < p.text.length()) {
			throw new FormulaException("unexpected '" + p.text.charAt(p.pos) + "' at " + p.pos + " in " + formula);
		}
		return e;
	}

	/** The value of the formula with these variables; a name with no variable is a FormulaException. */
	public static Object execExcelFormula(Expr expr, Map<String, Object> variables) {
		return expr.eval(variables);
	}

	private static final class Parser {
		final String text;
		int pos;

		Parser(String text) {
			this.text = text;
		}

		void skip() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
		}

		boolean eat(String op) {
			skip();
			if (text.startsWith(op, pos)) {
				pos += op.length();
				return true;
			}
			return false;
		}

		Expr comparison() {
			Expr e = concat();
			while (true) {
				String op = eat("<=") ? "<=" : eat(">=") ? ">=" : eat("<>") ? "<>" : eat("<") ? "<" : eat(">") ? ">" : eat("=") ? "=" : null;
				if (op == null) {
					return e;
				}
				e = new BinaryExpr(e, op, concat());
			}
		}

		Expr concat() {
			Expr e = additive();
			while (eat("&")) {
				e = new BinaryExpr(e, "&", additive());
			}
			return e;
		}

		Expr additive() {
			Expr e = term();
			while (true) {
				String op = eat("+") ? "+" : eat("-") ? "-" : null;
				if (op == null) {
					return e;
				}
				e = new BinaryExpr(e, op, term());
			}
		}

		Expr term() {
			Expr e = power();
			while (true) {
				String op = eat("*") ? "*" : eat("/") ? "/" : null;
				if (op == null) {
					return e;
				}
				e = new BinaryExpr(e, op, power());
			}
		}

		Expr power() {
			Expr e = unary();
			while (eat("^")) {
				e = new BinaryExpr(e, "^", unary());
			}
			return e;
		}

		Expr unary() {
			if (eat("-")) {
				return new UnaryExpr("-", unary());
			}
			if (eat("+")) {
				return new UnaryExpr("+", unary());
			}
			Expr e = primary();
			while (eat("%")) {
				e = new UnaryExpr("%", e);
			}
			return e;
		}

		Expr primary() {
			skip();
			if (pos >= text.length()) {
				throw new FormulaException("formula ends too soon: " + text);
			}
			char ch = text.charAt(pos);
			if (ch == '(') {
				pos++;
				Expr e = comparison();
				if (!eat(")")) {
					throw new FormulaException("missing ) in " + text);
				}
				return e;
			}
			if (ch == '"') {
				int end = text.indexOf('"', pos + 1);
				if (end < 0) {
					throw new FormulaException("unclosed text in " + text);
				}
				String s = text.substring(pos + 1, end);
				pos = end + 1;
				return new ConstantExpr(s);
			}
			if (Character.isDigit(ch) || ch == '.') {
				int start = pos;
				while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
					pos++;
				}
				try {
					return new ConstantExpr(new BigDecimal(text.substring(start, pos)));
				} catch (NumberFormatException e) {
					throw new FormulaException("bad number " + text.substring(start, pos));
				}
			}
			if (Character.isLetter(ch) || ch == '_' || ch == '$') {
				int start = pos;
				while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "_.$".indexOf(text.charAt(pos)) >= 0)) {
					pos++;
				}
				String name = text.substring(start, pos);
				if (eat("(")) {
					List<Expr> args = new ArrayList<>();
					if (!eat(")")) {
						do {
							args.add(comparison());
						} while (eat(","));
						if (!eat(")")) {
							throw new FormulaException("missing ) after arguments of " + name);
						}
					}
					return new FunctionExpr(name, args);
				}
				return new CompoundId(name);
			}
			throw new FormulaException("unexpected '" + ch + "' at " + pos + " in " + text);
		}
	}
}
