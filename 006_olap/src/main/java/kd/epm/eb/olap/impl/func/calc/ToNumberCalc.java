/*
 * Converts whatever the wrapped calc returns into a BigDecimal. A BigDecimal passes through; any
 * other Number goes through its decimal string; trimmed text is parsed. Blank text, unparsable
 * text and every other type become null.
 */
package kd.epm.eb.olap.impl.func.calc;

import java.math.BigDecimal;

import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;

/**
 * 把取到的值转为数值：数值原样返回，文本按数值解析，不能解析或为空时为 null
 */
public class ToNumberCalc extends AbstractFunCalc {

	private final Calc calc;

	public ToNumberCalc(Exp exp, Calc calc) {
		super(exp, new Calc[] { calc });
		this.calc = calc;
	}

	@Override
	public Object evaluate(Evaluator evaluator) {
		Object value = calc.evaluate(evaluator);
		if (value instanceof BigDecimal) {
			return value;
		}
		if (value instanceof Number) {
			// Going through toString keeps the printed digits, e.g. Double 0.1 becomes 0.1 rather
			// than its exact binary expansion.
			return new BigDecimal(value.toString());
		}
		if (value instanceof String) {
			String text = ((String) value).trim();
			if (text.isEmpty()) {
				return null;
			}
			try {
				return new BigDecimal(text);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}
}
