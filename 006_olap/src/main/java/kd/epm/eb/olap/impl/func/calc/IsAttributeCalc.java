/*
 * Turns a comparison into a strict boolean: only Boolean.TRUE counts as true, so null, false or
 * any non-Boolean result yields false.
 */
package kd.epm.eb.olap.impl.func.calc;

import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;

/**
 * 属性比较是否成立；比较结果为空（成员没有该属性）时不成立
 */
public class IsAttributeCalc extends AbstractFunCalc {

	private final Calc condition;

	public IsAttributeCalc(Exp exp, Calc condition) {
		super(exp, new Calc[] { condition });
		this.condition = condition;
	}

	@Override
	public Object evaluate(Evaluator evaluator) {
		return Boolean.TRUE.equals(condition.evaluate(evaluator));
	}
}
