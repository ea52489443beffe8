package kd.epm.eb.algo.olap.mdx.calc.impl;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.MemberCalc;

/**
 * Stand-in for the platform's MDX calculation engine (kd.epm.eb.algo.olap, which can't be had): the base of a
 * compiled expression whose value is a member; its value is the member it evaluates to.
 */
public abstract class AbstractMemberCalc implements MemberCalc {

	private final Exp exp;
	private final Calc[] calcs;

	protected AbstractMemberCalc(Exp exp, Calc[] calcs) {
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

	@Override
	public Object evaluate(Evaluator evaluator) {
		try {
			return evaluateMember(evaluator);
		} catch (OlapException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
