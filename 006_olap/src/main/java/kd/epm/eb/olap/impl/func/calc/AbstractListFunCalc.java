/*
 * Base for custom functions that yield a member list; evaluate delegates to evaluateList.
 */
package kd.epm.eb.olap.impl.func.calc;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ListCalc;

/**
 * 返回成员集合的自定义函数计算
 */
public abstract class AbstractListFunCalc extends AbstractFunCalc implements ListCalc {

	protected AbstractListFunCalc(Exp exp, Calc[] calcs) {
		super(exp, calcs);
	}

	@Override
	public Object evaluate(Evaluator evaluator) {
		try {
			return evaluateList(evaluator);
		} catch (OlapException e) {
			// The failure is rethrown as an IllegalStateException that keeps the message and
			// cause, since evaluate has no throws clause.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
