/*
 * Evaluates a member expression to text. With the name flag set it returns the member's "name"
 * property when present, otherwise Member.getName(); with the flag cleared it returns
 * Member.getName() directly. A null member yields null.
 */
package kd.epm.eb.olap.impl.func.calc;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.MemberCalc;
import kd.epm.eb.algo.olap.mdx.calc.StringCalc;

/**
 * 成员的编码（GetNumber）或名称（GetName，取成员的 name 属性，没有时用编码）
 */
public class MemberTextCalc extends AbstractFunCalc implements StringCalc {

	private final MemberCalc memberCalc;

	private final boolean name;

	public MemberTextCalc(Exp exp, MemberCalc memberCalc, boolean name) {
		super(exp, new Calc[] { memberCalc });
		this.memberCalc = memberCalc;
		this.name = name;
	}

	@Override
	public Object evaluate(Evaluator evaluator) {
		Member member;
		try {
			member = memberCalc.evaluateMember(evaluator);
		} catch (OlapException e) {
			// evaluate declares no checked exception, so an OlapException from the member calc is
			// rethrown unchecked with the same message and cause.
			throw new IllegalStateException(e.getMessage(), e);
		}
		if (member == null) {
			return null;
		}
		if (name) {
			Object memberName = member.getProperty("name");
			if (memberName != null) {
				return memberName.toString();
			}
		}
		return member.getName();
	}
}
