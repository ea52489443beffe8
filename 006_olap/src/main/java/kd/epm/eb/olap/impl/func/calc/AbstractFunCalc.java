/*
 * Base for custom function calculations. It holds the call expression and its argument
 * calculations, both fixed at construction and returned as given.
 */
package kd.epm.eb.olap.impl.func.calc;

import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;

/**
 * 自定义函数计算的基类：函数调用表达式与参数的计算
 */
public abstract class AbstractFunCalc implements Calc {

	private final Exp exp;

	private final Calc[] calcs;

	protected AbstractFunCalc(Exp exp, Calc[] calcs) {
		this.exp = exp;
		this.calcs = calcs;
	}

	public Exp getExp() {
		return exp;
	}

	@Override
	public Calc[] getCalcs() {
		return calcs;
	}
}
